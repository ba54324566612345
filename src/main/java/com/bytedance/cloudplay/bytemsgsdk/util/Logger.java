package com.bytedance.cloudplay.bytemsgsdk.util;

import android.util.Log;

/**
 * Log calls of the message service, under one tag.
 */
public class Logger {
    /**
     * Every call logs under this one tag.
     */
    private static final String TAG = "ByteMsgSdk";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
