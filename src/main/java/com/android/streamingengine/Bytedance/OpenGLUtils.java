/*
 * Owns one EGL display, context and 1x1 pbuffer surface, set up once in the constructor for a GLES
 * version such as 2 or 3. makeCurrent binds them on the calling thread, and each GL call here, the
 * texture helpers included, needs that binding on its thread first. A failed setup step leaves the
 * later fields at their EGL_NO_* values, so makeCurrent does nothing without a context and release
 * tears down only what was made.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * An EGL context of the given GLES version on a 1x1 pbuffer, for a capture's GL thread, plus the
 * texture calls the captures share. Where EGL gives no display or context, it is logged and the
 * calls do nothing.
 */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    public OpenGLUtils(int version) {
        // eglInitialize writes the EGL major and minor versions into versions[0] and versions[1];
        // on failure the display is not kept, so release later returns at once.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] versions = new int[2];
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            ALogUtil.e(TAG, "no EGL display: " + EGL14.eglGetError());
            return;
        }
        mEGLDisplay = display;
        // RGBA 8888 on a pbuffer; the renderable bit follows the requested version, so 3 and up
        // asks for ES3 and anything lower for ES2.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one config is asked for; a false return or a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            ALogUtil.e(TAG, "no EGL config: " + EGL14.eglGetError());
            return;
        }
        // The client version attribute picks the GLES major version, and EGL_NO_CONTEXT as share
        // context means the new context shares no objects.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            ALogUtil.e(TAG, "no EGL context: " + EGL14.eglGetError());
            return;
        }
        mEGLContext = context;
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        // The 1x1 pbuffer gives the context a surface to be made current on.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        if (surface != null) {
            mEGLSurface = surface;
        }
    }

    public void makeCurrent() {
        // Binding is per thread, so this must run on the thread that will issue the GL calls; with
        // no context it is skipped without a log.
        if (mEGLContext != EGL14.EGL_NO_CONTEXT
                && !EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            ALogUtil.e(TAG, "eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    /**
     * The native handle of the EGL display, for native code that works in this context.
     */
    public long getNativeDisplay() {
        return mEGLDisplay == null ? 0 : mEGLDisplay.getNativeHandle();
    }

    public void release() {
        if (mEGLDisplay == null || mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // Unbinding first lets the destroy calls below free the surface and context at once rather
        // than when they stop being current.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        }
        if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        }
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mEGLDisplay);
        // Resetting the fields makes a second release return at the display check.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * A texture for a SurfaceTexture to stream into (GL_TEXTURE_EXTERNAL_OES); 0 if none was made.
     */
    public static int createTextureOES() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // External OES textures accept only clamp-to-edge wrapping and nearest or linear
        // filtering, which setParameters sets.
        setParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        return ids[0];
    }

    /**
     * Fills ids with new 2D textures, sampled linearly and clamped at the edges.
     */
    public static void glGenTextures(int[] ids) {
        GLES20.glGenTextures(ids.length, ids, 0);
        for (int id : ids) {
            setParameters(GLES20.GL_TEXTURE_2D, id);
        }
    }

    public static void deleteTexture(int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
    }

    private static void setParameters(int target, int id) {
        GLES20.glBindTexture(target, id);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Leaves texture 0 bound on the target rather than the new texture.
        GLES20.glBindTexture(target, 0);
    }
}
