package com.android.streamingengine;

/**
 * App-wide settings of the SDK. Only what the engines read is here yet.
 */
public class AppConfigManager {
    /** The JP environment: the native RTC engine then uses that environment's access hosts. */
    public static boolean mIsJPEnv = false;
}
