package com.ss.bytertc.engine.data;

/**
 * Stand-in for the RTC SDK's pixel format. UNKNOWN marks a frame the stand-in hands on without
 * pixels it knows, such as an encoded frame (it has no decoder).
 */
public enum VideoPixelFormat {
    UNKNOWN,
    I420,
    NV12,
    NV21,
    RGBA,
    TEXTURE_2D,
    TEXTURE_OES
}
