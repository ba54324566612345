/*
 * Builds device identifiers and build/version strings from Android system properties, `Build`
 * fields and package info, all through static methods that share process-wide static state.
 * `getPodid` hashes the model, a caller-supplied vendor id, the Android ID and the serial from
 * `getSn` into a numeric id, and falls back to a persisted random id if that fails. `gContext`
 * must be set before `getPodid` or `getVersionName` can read the Android ID or package info.
 * Version name and software version are cached after the first non-empty result.
 */
package com.volcengine.cloudgame.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.utils.SystemUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

public class DeviceInfo {
    public static Context gContext = null;
    private static String gVersionName = null;
    private static int gVersionCode = -1;
    private static String gDeviceModel =null;
    private static  String gIncremental = null;
    /**
     * The MD5 digest is read as a positive BigInteger and cut to its first 18 decimal digits. A
     * digest below 10^17 has fewer than 18 digits, so `substring` throws and control goes to the
     * fallback, as it does for any other exception, such as one thrown by `getSerial`. A null
     * Android ID is joined in as the text "null".
     */
    public static  String getPodid(String vendorId){
        try {
            String model = android.os.Build.MODEL;
            String androidId = getAndroidId();
            String sn = getSn();
            String str = model + vendorId+ androidId + sn;
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Generate a 128-bit (16-byte) MD5 hash
            byte[] encodedBytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));

            // Convert the MD5 bytes to a BigInteger
            BigInteger bigInteger = new BigInteger(1, encodedBytes);

            // Take the first 18 digits of the decimal representation
            return bigInteger.toString().substring(0, 18);
        }catch (Exception e){
            e.printStackTrace();
        }
        String DeviceID = SystemUtils.getProperty("persist.sys.deviceid", "");
        // The stored id is created only when the property reads back empty: 10 random digits are
        // written to `persist.sys.deviceid`, so later fallbacks return the same id. A null read is
        // returned as is.
        if (DeviceID != null && DeviceID.isEmpty()) {
            DeviceID = randomString(10);
            SystemUtils.setProperty("persist.sys.deviceid", DeviceID);
        }
        return DeviceID;
    }
    /**
     * Each character is drawn uniformly from 0–9, so `len` 10 gives something like "4096218375";
     * `len` 0 gives "".
     */
    public static String randomString(int len){
        StringBuilder sb=new StringBuilder(len);
        final String DATA = "0123456789";
        final Random RANDOM = new Random();
        for(int i=0;i<len;i++){
            sb.append(DATA.charAt(RANDOM.nextInt(DATA.length())));
        }
        return sb.toString();
    }
    /**
     * Properties are tried in a fixed order and the first non-empty value wins. Only when all
     * three are empty is the platform serial used: `Build.getSerial` on API 26 and above,
     * `ro.serialno` below that.
     */
    public static String getSn() {
        String sn = SystemUtils.getProperty("persist.sys.avd.name", "");
        if (!sn.isEmpty()) {
            return sn;
        }

        sn = SystemUtils.getProperty("ro.boot.avd.name", "");
        if (!sn.isEmpty()) {
            return sn;
        }

        sn = SystemUtils.getProperty("ro.bd.serialno", "");
        if (!sn.isEmpty()) {
            return sn;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Build.getSerial();
        } else {
            return SystemUtils.getProperty("ro.serialno", "");
        }
    }
    /**
     * Returns "" when `gContext` has not been set yet, so ids hashed before that lack the Android
     * ID.
     */
    private static String getAndroidId() {
        if (gContext != null) {
            return android.provider.Settings.Secure.getString(
                    gContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
        }
        return "";
    }
    public static String getVersionName() {
        // Only a non-empty name is cached, so with `gContext` unset this returns null and retries
        // on the next call; `gVersionCode` is filled in by the same lookup.
        if (!TextUtils.isEmpty(gVersionName))
            return gVersionName;

        if (gContext != null) {
            try {
                PackageManager manager = gContext.getPackageManager();
                PackageInfo info = manager.getPackageInfo(gContext.getPackageName(), 0);
                gVersionName = info.versionName;
                gVersionCode = info.versionCode;
                Logger.d("VersionInfo", "Version Name: " + gVersionName);
                Logger.d("VersionInfo", "Version Code: " + gVersionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return gVersionName;
    }
    public static  String getDeviceModel(){
        // Not cached: every call re-reads the properties, with `debug.device.model` taking
        // precedence over `ro.bd.product.model` and then `Build.MODEL`.
        gDeviceModel = SystemUtils.getProperty("debug.device.model", "");
        if (!TextUtils.isEmpty(gDeviceModel))
            return gDeviceModel;

        gDeviceModel = SystemUtils.getProperty("ro.bd.product.model", "");
        if (!TextUtils.isEmpty(gDeviceModel))
            return gDeviceModel;

        gDeviceModel= android.os.Build.MODEL;
        return gDeviceModel;
    }
    public static String getSoftwareVersion() {
        if (!TextUtils.isEmpty(gIncremental))
            return gIncremental;

        // Build time is in milliseconds and is returned as whole seconds, so 1700000000123 gives
        // "1700000000"; the property fallbacks below are reached only when `Build.TIME` is 0 or
        // less.
        if (Build.TIME > 0) {
            gIncremental = Build.TIME /1000 + "";
            return gIncremental;
        }

        String str = SystemUtils.getProperty("debug.runtime.incremental", "");
        if (!TextUtils.isEmpty(str)) {
            gIncremental = str;
            return gIncremental;
        }

        str = SystemUtils.getProperty("ro.bd.build.version.incremental", "");
        if (!TextUtils.isEmpty(str)) {
            gIncremental = str;
            return gIncremental;
        }

        gIncremental = Build.VERSION.INCREMENTAL;
        return gIncremental;

    }
}
