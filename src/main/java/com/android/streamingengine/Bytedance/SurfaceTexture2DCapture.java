/*
 * Mirrors the screen into a virtual display whose output goes to a SurfaceTexture backed by an
 * external OES texture. While capture is started, each new image is drawn through ScreenFilter
 * into a 2D texture attached to a framebuffer, and a GameVideoFrame describing that texture and
 * the EGL context is handed to the registered listener. GL setup and teardown run as blocking
 * tasks posted to one handler thread, which also receives the SurfaceTexture callbacks and the
 * refresh runnable. init, changeOversize and updateResolution tear the pipeline down with
 * releaseInner and rebuild it with initInner, start and stop gate delivery, and release frees GL,
 * ends the thread and clears the singleton.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(21)
public class SurfaceTexture2DCapture implements IFrameCapture {
    private static final String TAG = "SurfaceTexture2DCapture";
    /**
     * Set by getInstance and cleared by release; volatile so the unsynchronized first check in
     * getInstance sees a fully built object.
     */
    private static volatile SurfaceTexture2DCapture instance;
    /**
     * Runs the GL setup and teardown tasks, the SurfaceTexture frame callback and the refresh
     * runnable, so those never run concurrently with each other.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("Texture2DCaptureThread", -10);
    private RtcHandler mRtcHandler;
    private Context context;
    private IFrameAvailableListener frameAvailableListener;
    /**
     * Written by start and stop on the caller's thread and read on the handler thread, hence
     * volatile.
     */
    private volatile boolean mIsRecordStarted = false;
    private IBinder mDisplay;
    private Surface mInputSurface = null;
    private boolean mIsEnableRotation = true;
    private boolean mIsFixedRotation = false;
    /**
     * Replaced by a new instance on every successful initInner and null before the first one.
     */
    private FrameInfoManager.FrameStatistics rtcFrameStatistics;
    private final int i420BufferSize = 6;
    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<FrameInfoManager.FrameInfo>(i420BufferSize);
    private OpenGLUtils mOpenGLUtils;
    private ScreenFilter screenFilter;
    /**
     * GL object names; zero means not created, and the > 0 checks in the frame callback, refresh
     * runnable and releaseInner rely on that.
     */
    private int mTextureIDOES = 0;
    private int mTextureID2D = 0;
    private int frameBufferId = 0;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Refilled from the SurfaceTexture on every delivered frame; frames receive a reference to
     * this same array.
     */
    private float[] mMatrix = new float[16];
    private int mRealTimeFps;
    /**
     * Override size, used for the producer buffer when mCropMode is 1 and as the projected video
     * size in getDisplayProjectionArea.
     */
    private int mOversizeWidth = ScreenUtils.getOverrideSize().x;
    private int mOversizeHeight = ScreenUtils.getOverrideSize().y;
    /**
     * Size of the 2D texture and of every frame sent out; init resets it to the physical size and
     * updateTargetWH recomputes it.
     */
    private int mTargetWidth = ScreenUtils.getOverrideSize().x;
    private int mTargetHeight = ScreenUtils.getOverrideSize().y;
    /**
     * Last resolution requested through updateResolution, reapplied by changeOversize under a new
     * crop mode.
     */
    private int mSetTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mSetTargetHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * updateTargetWH and getDisplayProjectionArea treat any nonzero value as cropping, while
     * initInner uses the override size for the buffer only when the value is 1.
     */
    private int mCropMode = 0;
    private boolean mLockOrientation = true;
    /**
     * Time of the last real frame, zero until one arrives after initInner; pushVideoFrame compares
     * against it to trigger forced repaints.
     */
    private long mLastavailableFrameTimestamp = 0;
    private long mFlushCount = 0;
    /**
     * Delay in milliseconds before the last texture is resent, so at most about 20 resends per
     * second without new frames.
     */
    private static long UPDATE_SCREEN_PERIOD = 50;
    private boolean mEnableSharpen = false;
    private float mSharpness = 0.f;
    /**
     * Set by initInner so the first drawn frame after each rebuild is discarded.
     */
    private volatile boolean mFirstFrame = true;
    private StreamStatistics mStreamStatistics = null;
    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (surfaceTexture.isReleased()) {
                return;
            }
            // Taken before the texture update so captureElapse covers latching and drawing.
            long currentCaptureTimeMs = System.currentTimeMillis();
            try {
                // updateTexImage runs before the started check so queued buffers are latched and
                // freed even while capture is stopped.
                if (mOpenGLUtils != null) {
                    mOpenGLUtils.makeCurrent();
                } else {
                    ALogUtil.i(TAG, "makeCurrent failed");
                }
                BaseFilter.checkEglError("updateTexImage before");
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIDOES);
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                ALogUtil.e(TAG, "updateTexImage:" + e.toString());
            }

            // When stopped, nothing is drawn and the refresh runnable is not rescheduled.
            if (!mIsRecordStarted) {
                return;
            }

            surfaceTexture.getTransformMatrix(mMatrix);
            // With any GL object missing nothing is drawn or pushed, but the refresh timer below
            // is still restarted.
            if (frameBufferId > 0 && mTextureID2D > 0 && mTextureIDOES > 0 && screenFilter != null) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
                BaseFilter.checkEglError("glBindFramebuffer");
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTextureID2D, 0);
                BaseFilter.checkEglError("glFramebufferTexture2D");
                int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                // An incomplete framebuffer returns before the refresh timer is restarted.
                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    ALogUtil.e(TAG, "bind FBO failed！");
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    BaseFilter.checkEglError("glBindFramebuffer");
                    return;
                }
                // The filter samples the OES texture into the attached 2D texture; sharpness 0 is
                // passed when sharpening is disabled.
                screenFilter.onDrawFrame(mTextureIDOES, mEnableSharpen ? mSharpness : 0.f);
                // The 2D texture is detached right after drawing so the consumer can read
                // mTextureID2D through the shared EGL context without it still being a render
                // target here.
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
                BaseFilter.checkEglError("glFramebufferTexture2D");
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                BaseFilter.checkEglError("glBindFramebuffer");
                // This return also skips the timestamp and refresh rescheduling below, so the
                // first frame after a rebuild leaves no trace.
                if (mFirstFrame) {
                    ALogUtil.e(TAG, "drop a frame");
                    mFirstFrame = false;
                    return;
                }

                pushVideoFrame(currentCaptureTimeMs/*startCaptureTimeMs*/, System.currentTimeMillis() - currentCaptureTimeMs/*captureElapse*/);
            }
            // Removing then re-posting means the refresh runnable fires only after
            // UPDATE_SCREEN_PERIOD passes with no new frame.
            mLastavailableFrameTimestamp = System.currentTimeMillis();
            mRtcHandler.removeCallbacks(mRefreshRunnable);
            mRtcHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
        }
    };

    /**
     * mStreamStatistics is dereferenced unchecked, so setStreamStatistics must be called before
     * any frame is drawn or refreshed.
     */
    private void pushVideoFrame(final long startCaptureTimeMs, long captureElapse) {
        // Statistics are recorded even when no listener is set or capture is stopped; only
        // delivery below is gated.
        mStreamStatistics.onCaptureFrame(captureElapse, mTargetWidth, mTargetHeight);

        if (frameAvailableListener != null && mIsRecordStarted && mTargetWidth > 0 && mTargetHeight > 0) {
            GameVideoFrame frame = new GameVideoFrame();
            HWDeviceContext hwCtx = new HWDeviceContext();

            // Width is set equal to stride, so the frame describes a tightly packed texture of
            // mTargetWidth x mTargetHeight, matching the size allocated for mTextureID2D in
            // initInner.
            frame.stride = mTargetWidth;
            frame.width = frame.stride;
            frame.height = mTargetHeight;
            frame.format = GameVideoFrame.PixelFormat.TEXTURE_2D;
            frame.textureId = mTextureID2D;
            // Fixed rotation gives 270 or 0 from the enable flag alone; otherwise the display
            // rotation is sent only when orientation is locked and rotation is enabled.
            if (mIsFixedRotation) {
                // 横屏/竖屏固定取向
                frame.rotation = mIsEnableRotation ? 270 : 0;
            } else {
                // 是否将旋转信息填入视频帧
                frame.rotation = mLockOrientation ? (mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0) : 0;
            }
            getHwContext(hwCtx);
            frame.eglContext14 = hwCtx.eglCtx; /*EGLContext*/
            // Milliseconds to nanoseconds; a start of 1500 ms gives 1,500,000,000 ns.
            frame.timestamp = startCaptureTimeMs * TimeUnit.MILLISECONDS.toNanos(1);
            frame.captureElapse = captureElapse;
            frame.convertElapse = 0;
            frame.transform = mMatrix;

            // The listener runs synchronously on the handler thread, so a slow listener delays the
            // next frame callback.
            frameAvailableListener.onFrameAvailable(frame);
            rtcFrameStatistics.onFrame();

            // 长时间没有新帧时强制刷新画面
            long currentTimestamp = System.currentTimeMillis();
            // Example: last stamp 1000 ms, a refresh push at 1550 ms gives 550 > 500, so a repaint
            // is forced, the stamp becomes 1550 and the count 1. At most 10 repaints happen
            // between rebuilds, since only initInner resets the count, and none before the first
            // real frame because initInner zeroes the stamp.
            if (mLastavailableFrameTimestamp > 0 && (currentTimestamp - mLastavailableFrameTimestamp) > 500 && mFlushCount < 10) {
                SurfaceHelper.repaintEverything();
                ALogUtil.i(TAG, "long time " + (currentTimestamp - mLastavailableFrameTimestamp) + " flush surface  count " + mFlushCount);
                mLastavailableFrameTimestamp = currentTimestamp;
                mFlushCount++;
            }
        }
    }

    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself, so once started it repeats every UPDATE_SCREEN_PERIOD until a new
            // real frame or stop() removes it. Between releaseInner and the next initInner there
            // is no texture to resend.
            if (mTextureID2D > 0) {
                // A resend carries the current time and a zero capture time, since nothing new was
                // captured.
                pushVideoFrame(System.currentTimeMillis(), 0);
            }
            mRtcHandler.postDelayed(this, UPDATE_SCREEN_PERIOD);
        }
    };

    /**
     * The handler thread must be running before initGL, because initGL blocks on a task posted to
     * it.
     */
    private SurfaceTexture2DCapture() {
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        initGL();
        ALogUtil.i(TAG, "SurfaceTexture2DCapture " + mRtcHandlerThread.isAlive());
    }

    /**
     * Double-checked creation on a volatile field; after release() clears instance, the next call
     * builds a new object with a new handler thread.
     */
    public static SurfaceTexture2DCapture getInstance() {
        if (instance == null) {
            synchronized (SurfaceTexture2DCapture.class) {
                if (instance == null) {
                    instance = new SurfaceTexture2DCapture();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the EGL context on the handler thread and makes it current there, then makes a first
     * set of textures and a framebuffer; postAndWait blocks the caller until the task finishes,
     * and init later frees and recreates these objects.
     */
    private void initGL() {
        BlockingRunnable glInitTask = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                // 初始化openGL ES
                mOpenGLUtils = new OpenGLUtils(2);
                mOpenGLUtils.makeCurrent();
                mTextureIDOES = OpenGLUtils.createTextureOES();
                int[] textureIDs = new int[1];
                OpenGLUtils.glGenTextures(textureIDs);
                mTextureID2D = textureIDs[0];
                int[] fb = new int[1];
                GLES20.glGenFramebuffers(1, fb, 0);
                BaseFilter.checkEglError("glGenFramebuffers");
                frameBufferId = fb[0];
                ALogUtil.i(TAG, "init opengl textureid " + mTextureIDOES + " mTxtureID2D " + mTextureID2D + " frameBufferId : " + frameBufferId);
            }
        });
        glInitTask.postAndWait(mRtcHandler, 0L);
    }

    /**
     * True for 90 and 270 degrees, where width and height swap; 0 and 180 give false.
     */
    private static boolean isDeviceRotated(final int rotation) {
        return rotation == 90
                || rotation == 270;
    }

    /**
     * A null ctx is ignored; mOpenGLUtils is set by the constructor, so the context is available
     * from then on.
     */
    @Override
    public void getHwContext(HWDeviceContext ctx) {
        if (ctx != null) {
            ctx.eglCtx = mOpenGLUtils.getEGLContext();
        }
    }

    /**
     * Null arguments keep the previous context or listener. The target is reset to the physical
     * size, the existing pipeline is freed on the handler thread, and the result is that of
     * initInner.
     */
    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        if (context != null) {
            this.context = context;
        }
        if (listener != null) {
            this.frameAvailableListener = listener;
        }
        mOversizeWidth = ScreenUtils.getOverrideSize().x;
        mOversizeHeight = ScreenUtils.getOverrideSize().y;
        mTargetWidth = ScreenUtils.getPhysicalSize().x;
        mTargetHeight = ScreenUtils.getPhysicalSize().y;

        mSetTargetWidth = ScreenUtils.getPhysicalSize().x;
        mSetTargetHeight = ScreenUtils.getPhysicalSize().y;
        // initInner creates the textures and framebuffer again, so those of initGL or of an
        // earlier init are freed first.
        BlockingRunnable releaseTask = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                releaseInner();
            }
        });
        releaseTask.postAndWait(mRtcHandler, 0L);
        return initInner();
    }

    /**
     * On an exception it calls stop(), logs and returns false, leaving capture stopped with
     * whatever objects were already created.
     */
    private boolean initInner() {
        // Runs as two blocking tasks on the handler thread: the first makes GL objects, the second
        // sizes them and connects the virtual display.
        try {
            int phy_w = ScreenUtils.getPhysicalSize().x;
            int phy_h = ScreenUtils.getPhysicalSize().y;
            BlockingRunnable textureInitTask = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    // Reset here so the first frame of every rebuild is dropped by the frame
                    // callback.
                    mFirstFrame = true;
                    ALogUtil.i(TAG, "initInner start init");
                    mOpenGLUtils.makeCurrent();
                    BaseFilter.checkEglError("makeCurrent");
                    mTextureIDOES = OpenGLUtils.createTextureOES();
                    int[] textureIDs = new int[1];
                    OpenGLUtils.glGenTextures(textureIDs);
                    mTextureID2D = textureIDs[0];
                    int[] fb = new int[1];
                    GLES20.glGenFramebuffers(1, fb, 0);
                    BaseFilter.checkEglError("glBindFramebuffer");
                    frameBufferId = fb[0];
                    ALogUtil.i(TAG, "initInner end mTxtureIDOES " + mTextureIDOES + " mTxtureID2D " + mTextureID2D + " frameBufferId " + frameBufferId);
                }
            });
            textureInitTask.postAndWait(mRtcHandler, 0L);

            BlockingRunnable displayInitTask = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    mOpenGLUtils.makeCurrent();
                    // Example: physical 1080x2400, crop mode 0, orientation unlocked and rotation
                    // 90 gives a 2400x1080 buffer.
                    int texture_w = (mCropMode == 1 ? mOversizeWidth : phy_w);
                    int texture_h = (mCropMode == 1 ? mOversizeHeight : phy_h);
                    // 未锁定方向且设备旋转时将宽、高颠倒
                    if (!mLockOrientation && isDeviceRotated(ScreenUtils.getRotation())) {
                        int temp = texture_w;
                        texture_w = texture_h;
                        texture_h = temp;
                    }

                    ALogUtil.i(TAG, "initInner texture_w:" + texture_w + " texture_h:" + texture_h + " mCropMode " + mCropMode);
                    Rect layerStackRect = new Rect();
                    Rect displayRect = new Rect();
                    // Fills the source rectangle and its centered position from the current crop
                    // mode and rotation.
                    getDisplayProjectionArea(layerStackRect, displayRect, mCropMode);

                    // Target dimensions are swapped like the producer buffer's, before the filter
                    // and 2D texture are sized, so frames declare the size the texture has.
                    if (!mLockOrientation && isDeviceRotated(ScreenUtils.getRotation())) {
                        int temp = mTargetWidth;
                        mTargetWidth = mTargetHeight;
                        mTargetHeight = temp;
                    }

                    ALogUtil.i(TAG, "new ScreenFilter w : " + mTargetWidth + " h : " + mTargetHeight + " rotation : " + ScreenUtils.getRotation());
                    screenFilter = new ScreenFilter();
                    // The filter renders at the target size, which may differ from the producer
                    // buffer size.
                    screenFilter.prepare(mTargetWidth, mTargetHeight, 0, 0);

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    BaseFilter.checkEglError("glActiveTexture");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID2D);
                    BaseFilter.checkEglError("glBindTexture");
                    // Allocates uninitialized RGBA storage of the target size for the framebuffer
                    // to draw into.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mTargetWidth, mTargetHeight,
                            0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                    BaseFilter.checkEglError("glTexImage2D");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    BaseFilter.checkEglError("glBindTexture");

                    //设置显示的模式
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIDOES);
                    mDisplay = SurfaceHelper.createDisplay("2d_capture");
                    mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
                    // The virtual display renders at texture_w x texture_h, which may differ from
                    // the target size.
                    mSurfaceTexture.setDefaultBufferSize(texture_w, texture_h);
                    mInputSurface = new Surface(mSurfaceTexture);
                    // Callbacks are delivered on the handler thread, serializing them with the GL
                    // tasks.
                    mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);

                    // Locked orientation passes 1 when the device is at 90 or 270 degrees and 0
                    // otherwise; unlocked always passes 0, as the buffer was swapped instead.
                    int orientation = mLockOrientation ? (isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0) : 0;
                    Log.i(TAG, "mDisplay " + mDisplay + "input surface " + mInputSurface + " surfacetexture " + mSurfaceTexture + " orientaion " + orientation);
                    SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, orientation, layerStackRect, displayRect);
                }
            });
            displayInitTask.postAndWait(mRtcHandler, 0L);

            // Asks for a redraw so the new display gets a first frame without waiting for screen
            // changes.
            SurfaceHelper.repaintEverything();
            mLastavailableFrameTimestamp = 0;
            mFlushCount = 0;
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
            rtcFrameStatistics.setBufferType("texture");
        } catch (Exception e) {
            // stop also removes any pending refresh runnable.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        // Only sets the flag; the refresh cycle starts with the first real frame after this.
        mIsRecordStarted = true;
    }

    @Override
    public void stop() {
        // Removing the pending refresh keeps the last texture from being resent after stop.
        mIsRecordStarted = false;
        if (mRtcHandler != null) {
            mRtcHandler.removeCallbacks(mRefreshRunnable);
        }
    }

    @Override
    public void changeOversize(int w, int h, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, String.format("Change oversize to [%dx%d] cropmode %d lockOrientation %b", w, h, cropMode, lockOrientation));

        w = ScreenUtils.getOverrideSize().x;
        h = ScreenUtils.getOverrideSize().y;
        mCropMode = cropMode;
        mLockOrientation = lockOrientation;
        mOversizeWidth = w;
        mOversizeHeight = h;
        BlockingRunnable releaseTask = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                releaseInner();
            }
        });
        releaseTask.postAndWait(mRtcHandler, 0);
        // Its return value is not needed here, as the rebuild follows regardless.
        updateTargetWH(mSetTargetWidth, mSetTargetHeight);
        initInner();
    }

    /**
     * Returns true when mTarget changes and a rebuild is needed. Mode 0 takes the request as is;
     * other modes fit the override aspect into it and round both sides down to even. Example:
     * request 1280x1024, override 1920x1080: 1280*1080 < 1920*1024, so height becomes
     * 1280*1080/1920 = 720, giving 1280x720.
     */
    private boolean updateTargetWH(int width, int height) {
        mSetTargetWidth = width;
        mSetTargetHeight = height;
        int targetWidth = width;
        int targetHeight = height;

        boolean reInitTexToYUV = false;
        int cropWidth = ScreenUtils.getOverrideSize().x;
        int cropHeight = ScreenUtils.getOverrideSize().y;
        if (0 == mCropMode) {
            if (mTargetWidth != targetWidth || mTargetHeight != targetHeight) {
                mTargetWidth = targetWidth;
                mTargetHeight = targetHeight;
                reInitTexToYUV = true;
            }
        } else {
            // Request wider than the override aspect, so height is kept and width derived; request
            // 1280x1024 with override 1080x1920 gives 1024*1080/1920 = 576, so 576x1024.
            if (targetWidth * cropHeight > cropWidth * targetHeight) {
                cropWidth = targetHeight * cropWidth / cropHeight;
                cropHeight = targetHeight;
            } else if (targetWidth * cropHeight < cropWidth * targetHeight) {
                cropHeight = targetWidth * cropHeight / cropWidth;
                cropWidth = targetWidth;
            } else {
                cropWidth = targetWidth;
                cropHeight = targetHeight;
            }

            int align = 2;
            // Clearing the low bit rounds down to even, so 563 becomes 562.
            cropWidth &= ~(align - 1);
            cropHeight &= ~(align - 1);
            if (mTargetWidth != cropWidth || mTargetHeight != cropHeight) {
                mTargetWidth = cropWidth;
                mTargetHeight = cropHeight;
                reInitTexToYUV = true;
            }
        }
        return reInitTexToYUV;
    }

    @Override
    public boolean updateResolution(int width, int height) {
        ALogUtil.i(TAG, "updateResolution  width " + width + " height " + height + " mCropMode " + mCropMode);
        // A zero side is rejected with false; other sizes are accepted as given.
        if (width == 0 || height == 0) {
            return false;
        }

        boolean reInitTexToYUV = updateTargetWH(width, height);

        // Rebuilds only when the computed target changed; otherwise the running pipeline is kept.
        if (reInitTexToYUV) {
            BlockingRunnable releaseTask = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    releaseInner();
                }
            });
            releaseTask.postAndWait(mRtcHandler, 0);
            initInner();
            ALogUtil.i(TAG, "SurfaceTexture2DCapture foramt  oversizeWidth " + ScreenUtils.getOverrideSize().x + " oversizeHeight " + ScreenUtils.getOverrideSize().y + " targetWidth " + mTargetWidth + " targetHeight " + mTargetHeight + " cropmode " + mCropMode);
        } else {
            ALogUtil.i(TAG, "updateResolution same parameter  width " + width + " height " + height + " tw " + mTargetWidth + " th " + mTargetHeight);
        }
        // Returns true once the size is accepted, whatever initInner returned.
        return true;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableSharpen(boolean enable, String parm) {
        mEnableSharpen = enable;
        if (parm != null) {
            try {
                JSONObject jsonObject = new JSONObject(parm);
                if (jsonObject != null && jsonObject.has("sharpness") && !jsonObject.isNull("sharpness")) {
                    mSharpness = (float) jsonObject.getDouble("sharpness");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mSharpness = 0;
        }
        ALogUtil.i(TAG, "enableSharpen " + mEnableSharpen + " sharpness:" + mSharpness + " parm : " + parm);
    }

    @Override
    public void setEncoderParameter(EncoderSetting e) {

    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
        ALogUtil.i(TAG, "enableRotation " + enable);
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "release start");
        BlockingRunnable releaseTask = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                releaseInner();
            }
        });
        releaseTask.postAndWait(mRtcHandler, 0L);

        BlockingRunnable glReleaseTask = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "release opengl oes : " + mTextureIDOES + " 2d :" + mTextureID2D);
                if (mOpenGLUtils != null) {
                    mOpenGLUtils.release();
                }
            }
        });
        glReleaseTask.postAndWait(mRtcHandler, 0L);

        if (mRtcHandlerThread != null) {
            try {
                // quitSafely lets already due tasks finish before the looper stops, and join waits
                // for the thread to end.
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = null;
        ALogUtil.i(TAG, "release end");
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        if (videoFrame == null) {
            return false;
        }
        //download YUV
        if (videoFrame.textureId == mTextureID2D && mTextureID2D > 0) {
            mOpenGLUtils.makeCurrent();
            final long start = SystemClock.uptimeMillis();
            TextureToYUV textureToYUV = new TextureToYUV();
            // The returned stride is the row pitch of the converted image; a value below the width
            // means it cannot hold a row.
            int stride = textureToYUV.InitContext(mOpenGLUtils.getNativeDisplay(), videoFrame.width, videoFrame.height, 1);
            if (stride < videoFrame.width) {
                textureToYUV.UninitContext();
                return false;
            }
            // Full luma plane plus half again for chroma; stride 1088 and height 1920 give
            // 3,133,440 bytes, the first 2,088,960 of them luma.
            int yuvBufferSize = stride * videoFrame.height * 3 / 2;
            ByteBuffer buf = ByteBuffer.allocateDirect(yuvBufferSize);
            // The result code is only logged; the buffer is checked either way.
            int success = textureToYUV.TextureToYUV(mTextureIDOES, buf, 0);
            textureToYUV.UninitContext();
            final long yuvtime = SystemClock.uptimeMillis();
            // The buffer is direct and has no backing array, so the luma plane is copied out.
            byte[] luma = new byte[stride * videoFrame.height];
            buf.duplicate().get(luma);
            // Only the luma plane is passed, with 0.95 as the threshold argument.
            boolean isblack = YuvUtils.isGrayFullBlack(luma, stride, videoFrame.height, 0.95f);
            final long endtime = SystemClock.uptimeMillis();
            ALogUtil.i(TAG, "isBlackFrame toyuv eleasp " + (yuvtime - start) + " black:" + (endtime - start) + " is back : " + isblack + " success " + success);
            return isblack;
        }
        return false;
    }

    /**
     * Must run on the handler thread. The display is destroyed before its surface, the callback is
     * detached before the SurfaceTexture is released, and every name is zeroed, so repeated calls
     * do nothing more and the > 0 checks elsewhere see the objects as gone.
     */
    private void releaseInner() {
        ALogUtil.i(TAG, "releaseInner display:" + mDisplay + " mInputSurface:" + mInputSurface + " frameBufferId:" + frameBufferId + " mTxtureID2D:" + mTextureID2D + " mTxtureIDOES:" + mTextureIDOES);
        if (mOpenGLUtils != null) {
            mOpenGLUtils.makeCurrent();
        }
        if (mDisplay != null) {
            SurfaceHelper.destroyDisplay(mDisplay);
            mDisplay = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null, null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (frameBufferId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            BaseFilter.checkEglError("glDeleteFramebuffers");
            frameBufferId = 0;
        }

        if (screenFilter != null) {
            screenFilter.release();
            screenFilter = null;
        }
        if (mTextureID2D > 0) {
            OpenGLUtils.deleteTexture(mTextureID2D);
            BaseFilter.checkEglError("deleteTexture");
            mTextureID2D = 0;
        }
        if (mTextureIDOES > 0) {
            OpenGLUtils.deleteTexture(mTextureIDOES);
            BaseFilter.checkEglError("deleteTexture");
            mTextureIDOES = 0;
        }
        ALogUtil.i(TAG, "releaseInner end");
    }

    /**
     * Centers the video rectangle inside the full area, swapping both when the device is rotated.
     * Example: crop mode 0, physical 1080x2400, override 1080x1920, not rotated: offsets 0 and
     * 240, so displayRect is (0,240,1080,2160) and layerStackRect (0,0,1080,1920).
     */
    private void getDisplayProjectionArea(final Rect layerStackRect, final Rect displayRect, final int cropmode) {
        int fullWidth, fullHeight;
        if (0 == cropmode) {
            fullWidth = ScreenUtils.getPhysicalSize().x;
            fullHeight = ScreenUtils.getPhysicalSize().y;
        } else {
            fullWidth = mOversizeWidth;
            fullHeight = mOversizeHeight;
        }
        int videoWidth = mOversizeWidth;
        int videoHeight = mOversizeHeight;

        // Uses the device rotation directly, regardless of mLockOrientation.
        if (ScreenUtils.isDeviceRotated()) {
            int tempWidth = fullWidth;
            fullWidth = fullHeight;
            fullHeight = tempWidth;

            tempWidth = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tempWidth;
        }
        // A video area larger than the full area gives negative offsets, which are kept as is.
        int offX = (fullWidth - videoWidth) / 2;
        int offY = (fullHeight - videoHeight) / 2;
        layerStackRect.set(new Rect(0, 0, videoWidth, videoHeight));
        displayRect.set(new Rect(offX, offY, offX + videoWidth, offY + videoHeight));
        ALogUtil.i(TAG, "getDisplayProjectionArea layerStackRect:" + layerStackRect.toString() + "displayRect:" + displayRect.toString() + " cropmode " + cropmode);
    }

    @Override
    public void fixedRotation(boolean fixed) {
        // Takes effect on the next pushed frame; see the rotation choice in pushVideoFrame.
        mIsFixedRotation = fixed;
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        // Must be set before frames flow; pushVideoFrame uses it unchecked.
        mStreamStatistics = streamStatistics;
    }

    /**
     * A plain Handler bound to the capture thread's looper, used for posting tasks and timed
     * refreshes.
     */
    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }
}
