/*
 * Bridges to a native converter loaded from render_yuv when the class initialises. InitContext
 * prepares it for a crop size and input buffer type, TextureToYUV fills the caller's ByteBuffer
 * from a texture id, and UninitContext releases it; each returns the native status unchanged.
 */
package com.android.cloudgame.utils;

import java.nio.ByteBuffer;

public class TextureToYUV {

    private long mCppObject;

    static {
        System.loadLibrary("render_yuv");
    }

    public int InitContext(long sharedContext, int cropWidth, int cropHeight, int inputBufferType) {
        return nativeInit(sharedContext, cropWidth, cropHeight, inputBufferType);
    }

    public int UninitContext() {
        int ret = nativeUninit();
        // Reset to 0 after the native release, whatever status that release returned.
        mCppObject = 0L;
        return ret;
    }

    public int TextureToYUV(int textureid, ByteBuffer yuv, float sharpness) {
        return nativeTextureToYUV(textureid, yuv, sharpness);
    }

    private native int nativeInit(long sharedContext, int cropWidth, int cropHeight, int inputBufferType);

    private native int nativeUninit();

    private native int nativeTextureToYUV(int textureid, ByteBuffer yuv,  float sharpness);
}
