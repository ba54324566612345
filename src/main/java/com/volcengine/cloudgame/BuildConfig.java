package com.volcengine.cloudgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.volcengine.cloudgame";
    public static final String BUILD_TYPE = "release";
    public static final long VERSION_CODE = 84010L;
    public static final String VERSION_NAME = "0.8.4.4010";
}
