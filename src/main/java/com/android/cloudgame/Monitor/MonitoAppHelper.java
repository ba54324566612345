/*
 * Builds one monitoring event per app or platform milestone and sends it through the MonitorEvent
 * builder chain, which always ends in flush(). All methods are static and share three fields: the
 * init start time, a common-extras map merged into most events, and the app start time. initAppSDK
 * sets the init time and extras. reportAppStart records the app start time, which
 * reportAppLaunched and reportAppBlackFrame later subtract from. reset returns all three fields to
 * their empty state. Some reports are skipped until init has run; the rest are always sent.
 */
package com.android.cloudgame.Monitor;

import static com.android.cloudgame.Monitor.MonitorConstant.*;

import java.util.HashMap;
import java.util.Map;

public class MonitoAppHelper {
    private static final String TAG = "MonitoAppHelper";

    /**
     * Epoch milliseconds of SDK init; 0 means not initialised or reset. The gated reports test it
     * against 0. The ungated reports that add KEY_TOTOL_ELAESPED still compute now minus this
     * value, so before init that field holds the current epoch time itself.
     */
    private static long sInitStartTime;
    /**
     * Extras added to most events. It only grows through initAppSDK and addExtraParams, and only
     * reset empties it.
     */
    private static final Map<String, Object> sCommonExtra = new HashMap<>();
    /**
     * Epoch milliseconds recorded by the last reportAppStart; 0 until then or after reset.
     */
    private static long sAppStartTime;
    /**
     * A starttime of 0 or below falls back to the current time, so a caller without its own
     * timestamp can pass 0. A null extra map throws on entrySet before any extra is copied, though
     * the start time is already set.
     */
    public static void initAppSDK(Map<String, Object> extra,long starttime)
    {
        if (starttime > 0) {
            sInitStartTime = starttime;
        }else {
            sInitStartTime = System.currentTimeMillis();
        }
        // Merges into the existing map rather than replacing it: keys from an earlier call
        // survive, and a repeated key takes the newer value.
        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            sCommonExtra.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds or overwrites one common extra. It works before init as well, and the value is picked
     * up by every later report.
     */
    public static void addExtraParams(String key,String value)
    {
        sCommonExtra.put(key,value);
    }

    /**
     * Clears the extras and zeroes both timestamps, so the gated reports stop until initAppSDK
     * runs again.
     */
    public static void reset()
    {
        sCommonExtra.clear();
        sInitStartTime = 0;
        sAppStartTime = 0;
    }

    /**
     * Not gated on init. The caller's string goes under KEY_PAAS_EXTRA through putMetric, while
     * elapsed time and common extras go through putExtra.
     */
    public static void reportPaasStart(String extra)
    {
        long datetime = System.currentTimeMillis();
        MonitorEvent.create(EVENT_PAAS_START)
                .putExtra(KEY_TOTOL_ELAESPED, (datetime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(KEY_PAAS_EXTRA, extra)
                .flush();
    }

    /**
     * Mirrors reportPaasStart, with the stop event.
     */
    public static void reportPaasStop(String extra) {
        long datetime = System.currentTimeMillis();
        MonitorEvent.create(EVENT_PAAS_STOP)
                .putExtra(KEY_TOTOL_ELAESPED, (datetime - sInitStartTime))
                .putExtra(sCommonExtra)
                .putMetric(KEY_PAAS_EXTRA, extra)
                .flush();
    }

    /**
     * Sent only after init. elapsed is the caller's own app-level duration, kept apart from the
     * total elapsed.
     */
    public static void reportAppPreInstall(long elapsed)
    {
        if (sInitStartTime > 0) {
            long datetime = System.currentTimeMillis();
            MonitorEvent.create(EVENT_APP_PREINSTALL)
                    .putExtra(KEY_TOTOL_ELAESPED, (datetime - sInitStartTime))
                    .putExtra(sCommonExtra)
                    .putExtra(KEY_APP_ELAPSED, elapsed)
                    .flush();
        }
    }

    /**
     * Besides reporting, this stores the current time as the app start. Later launched and
     * black-frame reports measure their own elapsed value from that time.
     */
    public static void reportAppStart(long elapsed)
    {
        if (sInitStartTime > 0) {
            long datetime = System.currentTimeMillis();
            sAppStartTime = datetime;
            MonitorEvent.create(EVENT_APP_START)
                    .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                    .putExtra(sCommonExtra)
                    .putExtra(KEY_APP_ELAPSED, elapsed)
                    .flush();
        }
    }

    /**
     * Elapsed is derived here rather than passed in. For example, init at 1000, reportAppStart at
     * 4000 and this call at 6500 give a total of 5500 and an elapsed of 2500.
     */
    public static void reportAppLaunched()
    {
        if (sInitStartTime > 0) {
            long datetime = System.currentTimeMillis();
            long elapsed = 0;
            // Without an earlier reportAppStart, elapsed stays 0 instead of becoming a full epoch
            // value.
            if (sAppStartTime > 0) {
                elapsed = datetime - sAppStartTime;
            }
            MonitorEvent.create(EVENT_APP_LAUNCHED)
                    .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                    .putExtra(sCommonExtra)
                    .putExtra(KEY_APP_ELAPSED, elapsed)
                    .flush();
        }
    }

    /**
     * Unlike launched, this and the restore and backup reports below are sent even before init.
     */
    public static void reportAppLaunchFailed(long elapsed)
    {
        long datetime = System.currentTimeMillis();
        MonitorEvent.create(EVENT_APP_LAUNCH_FAILED)
                .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                .putExtra(sCommonExtra)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .flush();
    }

    public static void reportAppRestoreSuccess(long elapsed)
    {
        long datetime = System.currentTimeMillis();
        MonitorEvent.create(EVENT_RESTORE_SUCCESS)
                .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                .putExtra(sCommonExtra)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .flush();
    }

    /**
     * Carries the caller's elapsed value plus the url and error code of the failed restore.
     */
    public static void reportAppRestoreFailed(long elapsed,String url,int error)
    {
        long datetime = System.currentTimeMillis();
        MonitorEvent.create(EVENT_RESTORE_FAILED)
                .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                .putExtra(sCommonExtra)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .putMetric(KEY_URL, url)
                .putMetric(KEY_ERROR, error)
                .flush();
    }

    public static void reportAppBackUpStatus(boolean isSuccess,long elapsed,String clientuserid,String app_package_name,String app_instance_id,String app_path,String url)
    {
        long datetime = System.currentTimeMillis();
        // One method serves both outcomes. isSuccess picks the event name, and the payload is the
        // same either way.
        String event = isSuccess ? EVENT_BACKUP_SUCCESS : EVENT_BACKUP_FAILED;
        MonitorEvent.create(event)
                .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                .putExtra(sCommonExtra)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .putMetric(KEY_CLIENT_USER_ID, clientuserid)
                .putMetric(KEY_APP_PACKAGE_NAME, app_package_name)
                .putMetric(KEY_APP_INSTANCE_ID, app_instance_id)
                .putMetric(KEY_APP_PATH, app_path)
                .putMetric(KEY_URL, url)
                .flush();
    }

    public static void reportAppRestoreBackUpCheck(boolean isRestore, boolean isSuccess,String app_md5) {
        long datetime = System.currentTimeMillis();
        // isRestore picks between the restore-check and backup-check events. isSuccess travels as
        // a separate boolean field.
        String event = isRestore ? EVENT_APP_RESTORE_CHECK : EVENT_APP_BACKUP_CHECK;
        MonitorEvent.create(event)
                .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                .putExtra(sCommonExtra)
                .putExtra(KEY_APP_CHECK_SUCCESS, isSuccess)
                .putMetric(KEY_APP_MD5, app_md5)
                .flush();
    }

    /**
     * Ungated on init, but elapsed follows the same rule as reportAppLaunched: time since the last
     * reportAppStart, or 0 if there was none.
     */
    public static void reportAppBlackFrame()
    {
        long datetime = System.currentTimeMillis();
        long elapsed = 0;
        if (sAppStartTime > 0) {
            elapsed = datetime - sAppStartTime;
        }
        MonitorEvent.create(EVENT_APP_BLACKFRAME)
                .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                .putExtra(sCommonExtra)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .flush();
    }

    /**
     * Sent only after init. timestamp_ms is the caller's crash time and is kept apart from the
     * computed total elapsed.
     */
    public static void reportAppCrash(String appPackageName, int pid, long timestamp_ms,String message,String longMessage) {
        if (sInitStartTime > 0) {
            long datetime = System.currentTimeMillis();
            MonitorEvent.create(EVENT_APP_CRASH)
                    .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                    .putExtra(sCommonExtra)
                    .putExtra(KEY_TIME_STAMP, timestamp_ms)
                    .putMetric(KEY_APP_PACKAGE_NAME, appPackageName)
                    .putMetric(KEY_APP_PID, pid)
                    .putMetric(KEY_MESSAGE, message)
                    .putMetric(KEY_LONG_MSG, longMessage)
                    .flush();
        }
    }

    /**
     * Sent only after init, with package name and pid only.
     */
    public static void reportAppNoResponding(String appPackageName, int pid) {
        if (sInitStartTime > 0) {
            long datetime = System.currentTimeMillis();
            MonitorEvent.create(EVENT_APP_NOT_RESPONDING)
                    .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                    .putExtra(sCommonExtra)
                    .putMetric(KEY_APP_PACKAGE_NAME, appPackageName)
                    .putMetric(KEY_APP_PID, pid)
                    .flush();
        }
    }

    /**
     * Carries no KEY_TOTOL_ELAESPED and is not gated, so it does not depend on init time. The
     * common extras are added last in the chain.
     */
    public static void reportAppPreheat(final String imageid, final String message, final String longMessage,final long elapsed) {
        MonitorEvent.create(EVENT_APP_PREHEAT)
                .putExtra(KEY_GAME_IMAGEID,imageid)
                .putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_LONG_MSG, longMessage)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .putExtra(sCommonExtra)
                .flush();
    }

    public static void reportAppPrelaunch(final String message, final String longMessage) {
        MonitorEvent.create(EVENT_APP_PRELAUNCH)
                .putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_LONG_MSG, longMessage)
                .putExtra(sCommonExtra)
                .flush();
    }

    /**
     * Like preheat and prelaunch, this reports only the caller's elapsed value and the common
     * extras.
     */
    public static void reportAppSessionTimeout(long elapsed)
    {
        MonitorEvent.create(EVENT_APP_SESSION_TIMEOUT)
                .putExtra(KEY_APP_ELAPSED, elapsed)
                .putExtra(sCommonExtra)
                .flush();
    }

    /**
     * The longMessage argument is stored under KEY_MESSAGE, not KEY_LONG_MSG, and the error code
     * goes under KEY_ERROR.
     */
    public static void reportAppError(int error,String longMessage)
    {
        MonitorEvent.create(EVENT_APP_ERROR)
                .putExtra(KEY_ERROR, error)
                .putExtra(KEY_MESSAGE, longMessage)
                .putExtra(sCommonExtra)
                .flush();
    }
}
