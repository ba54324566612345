/*
 * Static pass-throughs to android.os.SystemProperties: getProperty returns the key's value or the
 * given default, and setProperty writes one.
 */
package com.volcengine.cloudgame.utils;

import android.os.SystemProperties;

/**
 * Reads and writes system properties.
 */
public class SystemUtils {

    public static String getProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        SystemProperties.set(key, value);
    }
}
