/*
 * Mirrors the screen into a SurfaceTexture bound to an OES texture and hands each captured frame
 * to a listener as a GPU texture rather than as pixel bytes. The constructor starts one handler
 * thread and creates the GL context and texture on it; init then creates a display, and
 * changeOversize flags a rebuild that recreates the display, SurfaceTexture and Surface on that
 * thread, sized from the device's screen info. Each new image arrives on the handler thread, is
 * latched into the texture and, while started, is pushed as a GameVideoFrame with the EGL context,
 * texture id, transform matrix, rotation and optional SEI data. A 50 ms refresh runnable re-pushes
 * the last texture when the screen stops producing frames. release tears down the display objects
 * under mDisplayLock, then the GL objects on the handler thread, then ends the thread.
 */
package com.android.streamingengine.Bytedance;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.DeviceUtils.Device;
import com.android.cloudgame.utils.DeviceUtils.ScreenInfo;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.StreamManager.DelayTest;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamingSDKTextureCapture implements IFrameCapture {

    private static String TAG = "StreamingSDKTextureCapture";

    /**
     * The GL context is created, made current and released on this thread, and the frame listener,
     * rotation rebuild and refresh runnable all run on it through mRtcHandler.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("StreamingSDKTextureCapture", -10);

    private final GameVideoFrame frame = new GameVideoFrame();
    private final int i420BufferSize = 6;
    /**
     * Bounded to i420BufferSize entries (6), the same count given to frameInfoManager.
     */
    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);

    /**
     * Volatile because start and stop write it on the caller's thread while the handler thread
     * reads it for every frame.
     */
    private volatile boolean mIsRecordStarted = false;
    private volatile boolean mIsImageProcessStarted = false;
    private Surface mInputSurface = null;
    private boolean mIsEnableRotation = true;
    private boolean mIsFixedRotation = false;
    private Thread mImageProcessThread = null;

    private FrameInfoManager.FrameStatistics imageReaderFrameStatistics;
    private FrameInfoManager.FrameStatistics rtcFrameStatistics;
    private FrameInfoManager.FrameInfo lastVideoFrame = null;
    private OpenGLUtils mOpenGLUtils;
    private int mTextureIDOES;
    private SurfaceTexture mSurfaceTexture;

    private IBinder mDisplay;
    private Object mDisplayLock = new Object();
    private TextureToYUV mTextureToYUV;

    private int mStride = 0;
    private int mRotation = 0;
    private int mFormat = PixelFormat.RGBA_8888;
    private long updateTime = System.currentTimeMillis() + 10 * 1000;

    private boolean mInited = false;
    private StreamNode mStreamNode;
    private RtcHandler mRtcHandler;
    private long captureStart = System.currentTimeMillis();
    private int mRealTimeFps;
    private ByteBuffer mSeiBuffer;
    private Context context;
    private int mCropMode = 0;

    /**
     * Set by changeOversize and cleared by the rebuild with getAndSet, so several posts before the
     * runnable runs cause one rebuild.
     */
    private final AtomicBoolean mRotationChanged = new AtomicBoolean();
    private IFrameAvailableListener frameAvailableListener;
    private Device mDevice;
    /**
     * 4x4 texture transform filled by getTransformMatrix for each latched image; the same array is
     * handed to every pushed frame.
     */
    private float[] mMatrix = new float[16];

    /**
     * Initial target size is the physical screen size; changeOversize and each rotation rebuild
     * replace it.
     */
    private int mTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mTargetHeight = ScreenUtils.getPhysicalSize().y;
    private int mOversizeWidth = ScreenUtils.getOverrideSize().x;
    private int mOversizeHeight = ScreenUtils.getOverrideSize().y;

    private StreamStatistics mStreamStatistics;

    /**
     * Idle interval in milliseconds before the last texture is pushed again.
     */
    private static long UPDATE_SCREEN_PERIOD = 50;

    private Object mLock = new Object();

    /**
     * Builds a fresh GameVideoFrame per call and does nothing until both a listener is set and
     * start has been called.
     */
    private void pushVideoFrame(long captureElapse) {
        if(frameAvailableListener == null || mIsRecordStarted == false) {
            return;
        }
        GameVideoFrame videoFrame = new GameVideoFrame();

        HWDeviceContext hwCtx = new HWDeviceContext();

        // Generates SEI delay-test data only when a StreamNode was supplied, stamping the frame
        // with the check id and timing in nanoseconds.
        if(mStreamNode != null) {
            DelayTest test = new DelayTest();
            DelayTest.TestCheckCmd checkCmd = test.new TestCheckCmd();
            mSeiBuffer = mStreamNode.generateSei(checkCmd);

            videoFrame.mSeiDetectId = checkCmd.getCheckId();
            videoFrame.mPodRecvDetectNano = checkCmd.getOfferTimeNano();
            videoFrame.mPodCapFrameNano = System.nanoTime();
        }

        // Texture frames carry no row padding, so stride is set to the width in pixels.
        videoFrame.stride = mTargetWidth;
        videoFrame.width = mTargetWidth;
        videoFrame.height = mTargetHeight;
        // OES texture format
        videoFrame.format = GameVideoFrame.PixelFormat.TEXTURE_OES;
        // Fixed rotation always maps as value 3, giving 270; otherwise the display's rotation is
        // mapped, so 1 or 3 gives 270 and 0 or 2 gives 0, and disabled rotation forces 0.
        if(mIsFixedRotation) {
            if(mIsEnableRotation) {
                videoFrame.rotation = getRtcRotation(3);
            }else {
                videoFrame.rotation = 0;
            }

        }else {
            if(mIsEnableRotation) {
                videoFrame.rotation = getRtcRotation(mRotation);
            }else {
                videoFrame.rotation = 0;
            }
        }


        getHwContext(hwCtx);
        videoFrame.eglContext14 = hwCtx.eglCtx;

        // Wall-clock milliseconds times 1,000,000, so 1,500 ms becomes 1,500,000,000 ns.
        videoFrame.timestamp = System.currentTimeMillis()* TimeUnit.MILLISECONDS.toNanos(1);
        videoFrame.captureElapse = captureElapse;
        videoFrame.convertElapse = 0;
        videoFrame.transform = mMatrix;
        videoFrame.textureId = mTextureIDOES;

        // The SEI buffer is attached to one frame only and then cleared, so later frames carry
        // none until the next generateSei.
        if(mSeiBuffer != null) {
            videoFrame.extentData = mSeiBuffer;
            mSeiBuffer = null;
        }

        frameAvailableListener.onFrameAvailable(videoFrame);

        // rtcFrameStatistics is created in init, so this count covers frames pushed after a
        // successful init.
        rtcFrameStatistics.onFrame();
    }

    /**
     * The handler thread is started and the GL context plus OES texture are created on it
     * synchronously, so mTextureIDOES is valid before init or any runnable uses it.
     */
    public StreamingSDKTextureCapture(StreamNode streamNode) {
        this.mStreamNode = streamNode;
        // Always true here because mRtcHandler starts null; the handler must exist before initGL
        // posts to it.
        if(mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        initGL();
    }

    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }


    /**
     * postAndWait blocks the caller until the GL context and OES texture exist on the handler
     * thread.
     */
    private void initGL() {
        BlockingRunnable createGLBlockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                mOpenGLUtils = new OpenGLUtils(3);
                mOpenGLUtils.makeCurrent();
                mTextureIDOES = OpenGLUtils.createTextureOES();

                ALogUtil.i(TAG, "init opengl textureid " + mTextureIDOES);

            }
        });
        createGLBlockingRunnable.postAndWait(mRtcHandler, 0);
    }

    private static IBinder createDisplay() {
        return SurfaceControl.createDisplay("streamingsdk", true);
    }

    /**
     * The transaction is closed in finally, so it is closed even if setting the surface,
     * projection or layer stack throws.
     */
    private static void setDisplaySurface(IBinder display, Surface surface, int contentRotation,
                                          Rect contentRect, Rect displayRect) {
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayProjection(display, contentRotation, contentRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, 0);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    private static void destroyDisplay(IBinder display) {
        if(display != null) {
            SurfaceControl.destroyDisplay(display);
        }
    }

    /**
     * Must follow construction and precede start; without a listener pushVideoFrame returns at
     * once.
     */
    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {

        this.context = context;
        frameAvailableListener = listener;

        // Falls back to a default Device so the rebuild can always read screen info.
        mDevice = AppConfigManager.getInstance().mDevice;
        if(mDevice == null) {
            mDevice = new Device();
        }

        try {
            mDisplay = createDisplay();

            // The posted rebuild only runs if mRotationChanged is set; the flag starts false, so
            // this post rebuilds nothing unless changeOversize has already flagged it.
            mRtcHandler.post(mChangeRotationRunnable);

            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
            rtcFrameStatistics.setBufferType("texture");
        }catch(Exception ex) {
            stop();
            ALogUtil.i(TAG, "Exception: " + ex.toString());
            ex.printStackTrace();
            // A failed setup is reported to the caller after stop() is called.
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, "start");
        // Only gates pushing; frames keep being latched into the texture before start and after
        // stop.
        mIsRecordStarted = true;
    }

    @Override
    public void getHwContext(HWDeviceContext hwContext) {
        if(hwContext != null) {
            // Fills the caller's holder with the EGL context made on the handler thread; a null
            // holder is ignored.
            hwContext.eglCtx = mOpenGLUtils.getEGLContext();
        }
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "end");
        mIsRecordStarted = false;
    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    /**
     * The given size becomes the target at once, but the rebuild it posts later replaces the
     * target with the screen info's video size.
     */
    @Override
    public void changeOversize(int width, int height, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, "changeOversize " + lockOrientation);
        mOversizeWidth = width;
        mOversizeHeight = height;
        mTargetWidth = width;
        mTargetHeight = height;

        mRotationChanged.set(true);
        mRtcHandler.post(mChangeRotationRunnable);
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return false;
    }

    @Override
    public void enableSharpen(boolean enableSharpen, String parm) {

    }

    @Override
    public void setEncoderParameter(EncoderSetting encParm) {

    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "SurfaceTextureToYUVCapture destory display:" + mDisplay + " surface:" + mInputSurface);
        // Torn down and cleared under mDisplayLock, so a rotation rebuild running now finishes
        // first, and one still pending finds no display and builds nothing after release.
        synchronized (mDisplayLock) {
            if(mDisplay != null) {
                destroyDisplay(mDisplay);
                mDisplay = null;
            }
            if(mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }

            if (mImageProcessThread != null) {
                mImageProcessThread.interrupt();
            }

            if(mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }

        // GL objects are deleted on the handler thread that made the context current, and
        // postAndWait blocks until that is done.
        if(mTextureIDOES > 0) {
            BlockingRunnable releaseRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    ALogUtil.i(TAG, "release opengl " + mTextureIDOES);
                    OpenGLUtils.deleteTexture(mTextureIDOES);
                    mOpenGLUtils.release();
                    if(mTextureToYUV != null) {
                        mTextureToYUV.UninitContext();
                        mTextureToYUV = null;
                    }
                }
            });
            releaseRunnable.postAndWait(mRtcHandler, 0);
        }
        // The thread quits only after the GL release has run; quitSafely lets already-due messages
        // finish and join waits for the thread to end.
        if(mRtcHandlerThread != null) {
            mRtcHandlerThread.quitSafely();
            try {
                mRtcHandlerThread.join();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        return false;
    }

    @Override
    public void fixedRotation(boolean isFixed) {
        mIsFixedRotation = isFixed;
    }


    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }

    /**
     * Maps display rotation values to degrees: 0 and 2 give 0, 1 and 3 give 360 - 90 = 270.
     */
    public int getRtcRotation(int targetRotation) {
        switch (targetRotation) {
            case 0:                              // 竖屏
            case 2:  return 0;                   // 倒转竖屏
            case 1:                              // 向左
            case 3:  return 360 - 90;            // 向右
            default: return 0;                   // Surface rotation is integer 0, 1, 2 or 3. Setting to 0.
        }
    }

    private Runnable mChangeRotationRunnable = new Runnable() {

        @Override
        public void run() {

            // Returns at once if no change was flagged since the last rebuild.
            if (mRotationChanged.getAndSet(false)) {
                int waitCount = 0;
                if(mDisplay == null) {
                    // Waits at most three 5 ms sleeps, about 15 ms, for init to create the
                    // display.
                    while(mDisplay == null && waitCount < 3) {
                        waitCount++;
                        try {
                            Thread.sleep(5);
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
                synchronized (mDisplayLock) {
                    if(mDisplay == null) {
                        ALogUtil.e(TAG, "invalid display");
                        return;
                    }
                    // The old display is destroyed before a new one is created, so only one
                    // display exists at a time.
                    destroyDisplay(mDisplay);
                    ScreenInfo screenInfo = mDevice.getScreenInfo();
                    Rect contentRect = screenInfo.getContentRect();
                    Rect videoRect = screenInfo.getVideoSize().toRect();
                    Rect unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
                    int videoRotation = screenInfo.getVideoRotation();

                    mDisplay = createDisplay();
                    if(mInputSurface != null) {
                        mInputSurface.release();
                    }
                    if(mSurfaceTexture != null) {
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }
                    // The target size follows the screen info's video size, for example a 1280x720
                    // video rect gives 1280 by 720 frames.
                    mTargetWidth = videoRect.width();
                    mTargetHeight = videoRect.height();
                    mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
                    // Frame callbacks are delivered on the handler thread, where the GL context is
                    // made current before updateTexImage.
                    mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
                    mSurfaceTexture.setDefaultBufferSize(videoRect.width(), videoRect.height());

                    mInputSurface = new Surface(mSurfaceTexture);

                    // Projects the content rect into the unlocked video rect with the screen
                    // info's rotation, and mRotation records that rotation for pushVideoFrame.
                    setDisplaySurface(mDisplay, mInputSurface, videoRotation, contentRect, unlockedVideoRect);
                    mRotation = videoRotation;
                    SurfaceControl.repaintEverything();
                }
                ALogUtil.i(TAG, "mRotation " + mRotation);
            }
        }
    };


    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Marks the start of the latch so captureElapse measures makeCurrent plus
            // updateTexImage.
            captureStart = System.currentTimeMillis();

            // updateTexImage must run with the GL context current that owns mTextureIDOES.
            mOpenGLUtils.makeCurrent();
            try {
                surfaceTexture.updateTexImage();
            }catch (Exception ex){
                ALogUtil.e(TAG, "updateTexImage:" + ex.toString());
            }

            // The image is latched even when stopped, so the producer's buffers keep being
            // consumed.
            if(!mIsRecordStarted) return;

            surfaceTexture.getTransformMatrix(mMatrix);

            long captureElapse = System.currentTimeMillis() - captureStart;

            mStreamStatistics.onCaptureFrame(captureElapse, mTargetWidth, mTargetHeight);
            pushVideoFrame(captureElapse);
            // Each real frame cancels the pending refresh and restarts the 50 ms wait, so
            // duplicates appear only after 50 ms with no new image.
            mRtcHandler.removeCallbacks(mRefreshRunnable);
            mRtcHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
        }

    };

    /**
     * Reschedules itself every 50 ms, about 20 duplicate frames per second on a static screen. It
     * keeps running while recording is stopped, so duplicates resume on start(), but counts a
     * duplicate only while recording, when pushVideoFrame pushes one.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {

            // Re-pushes the texture and mMatrix from the last latched image with a capture time of
            // 0.
            pushVideoFrame(0);

            if (mIsRecordStarted) {
                mStreamStatistics.onDuplicateFrame();
            }
            mRtcHandler.postDelayed(this, UPDATE_SCREEN_PERIOD);
        }
    };
}
