/*
 * Forwards each log call unchanged to the android.util.Log method of the same level, with the
 * caller's tag and message.
 */
package com.android.cloudgame.utils.log;

import android.util.Log;

/**
 * The SDK's log calls, written through android.util.Log.
 */
public class ALogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
