package com.android.streamingengine.Bytedance;

import android.opengl.EGLContext;

/**
 * The capture's device context given to the engine: the EGL context its textures live in, or the
 * CUDA context of a native capture.
 */
public class HWDeviceContext {
    /**
     * null and 0 mean unset; a capture fills only the one it uses.
     */
    public EGLContext eglCtx = null;
    public long cuCtx = 0;
}
