package com.android.streamingengine.Bytedance;

import android.opengl.GLES20;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * Shared by the GL filters: reports a GL error left by the named call.
 */
public class BaseFilter {
    private static final String TAG = "BaseFilter";

    public static void checkEglError(String op) {
        // glGetError returns and clears one recorded error, and needs a GL context current on this
        // thread.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            ALogUtil.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
