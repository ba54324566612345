package com.volcengine.cloudgame.cgengine;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * Log calls of the engine's public layer; they share the SDK's log.
 */
public class Logger {

    /**
     * Each call goes straight to ALogUtil; no level is filtered here.
     */
    public static void d(String tag, String msg) {
        ALogUtil.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        ALogUtil.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        ALogUtil.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        ALogUtil.e(tag, msg);
    }
}
