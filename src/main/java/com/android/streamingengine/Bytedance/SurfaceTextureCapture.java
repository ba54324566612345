/*
 * Captures screen content into an OES GL texture and hands each frame to a listener as a texture
 * frame rather than pixel data. The constructor starts a handler thread and, blocking, creates a
 * GL context and OES texture on it. init() then creates a display whose output surface is a
 * SurfaceTexture on that texture, with frame callbacks delivered on the same thread. Once start()
 * sets the started flag, each new frame is pushed with the texture id, transform matrix and EGL
 * context, and a delayed runnable re-pushes the unchanged texture every 50 ms while no new frame
 * arrives. changeOversize() rebuilds the display under a lock, and release() tears everything
 * down, deleting the texture on the GL thread before the thread quits.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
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
import com.android.streamingengine.StreamManager.DelayTest;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SurfaceTextureCapture implements IFrameCapture {
    private static final String TAG = "SurfaceTextureCapture";

    private Context context;
    /**
     * Written by start()/stop() on the caller's thread and read on the handler thread, hence
     * volatile; it gates frame pushing but not texture updates.
     */
    private volatile boolean mIsRecordStarted = false;
    private volatile boolean mIsImageProcessStarted = false;
    private IFrameAvailableListener frameAvailableListener;
    /**
     * Priority -10 is a Linux thread priority more favorable than the default of 0; all GL work
     * and frame callbacks run on this thread.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("RenderTextureCaptureThread", -10);
    private RtcHandler mRtcHandler;

    private IBinder mDisplay;
    private Surface mInputSurface = null;
    private boolean mIsEnableRotation = true;

    private final int i420BufferSize = 6;

    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);
    private FrameInfoManager.FrameInfo lastVideoFrame = null;
    private FrameInfoManager.FrameStatistics rtcFrameStatistics;
    private long captureStart = System.currentTimeMillis();
    private OpenGLUtils mOpenGLUtils;
    private int mTextureIDOES;
    private SurfaceTexture mSurfaceTexture;
    /**
     * 4x4 transform filled by getTransformMatrix; every pushed frame references this same array,
     * so each new frame's values overwrite what earlier frames hold.
     */
    private float[] mMatrix = new float[16];
    private int mRealTimeFps;
    private int mOversizeWidth = ScreenUtils.getOverrideSize().x;
    private int mOversizeHeight = ScreenUtils.getOverrideSize().y;
    private int mTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mTargetHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * 0 selects full mode, where output uses the physical size; any other value crops to the
     * override size.
     */
    private int mCropMode = 0;
    private ByteBuffer mSeiBuffer;
    private StreamNode mStreamNode;
    private StreamStatistics mStreamStatistics = null;

    /**
     * Period in milliseconds between duplicate pushes while the screen is static, about 20 frames
     * per second.
     */
    private static long UPDATE_SCREEN_PERIOD = 50;
    /**
     * Serializes surface teardown and recreation between changeOversize() and release().
     */
    private Object mLock = new Object();

    public SurfaceTextureCapture(StreamNode node){
        mStreamNode = node;
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }

        // Must follow handler creation, since initGL posts to mRtcHandler.
        initGL();

        ALogUtil.i(TAG, "SurfaceTextureCapture");
    }

    /**
     * Runs the GL setup on the handler thread and blocks until it is done, so mTextureIDOES is
     * valid before init() builds a SurfaceTexture on it.
     */
    private void initGL() {
        // Runs the GL setup on the handler thread and blocks until it is done, so mTextureIDOES is
        // valid before init() builds a SurfaceTexture on it.
        BlockingRunnable br = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                mOpenGLUtils = new OpenGLUtils(3);
                mOpenGLUtils.makeCurrent();
                mTextureIDOES = OpenGLUtils.createTextureOES();
                ALogUtil.i(TAG, "init opengl textureid " + mTextureIDOES);
            }
        });
        br.postAndWait(mRtcHandler, 0);
    }

    /**
     * Rotations of 90 or 270 degrees swap width and height; init() and changeOversize() pass this
     * to setDisplaySurface as 1, otherwise 0.
     */
    private static boolean isDeviceRotated(int rotation) {
        return (rotation == 90) || (rotation == 270);
    }

    /**
     * Runs on the handler thread because it is registered with mRtcHandler, the thread that owns
     * the GL context.
     */
    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener(){

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {


            captureStart = System.currentTimeMillis();
            // updateTexImage writes into the texture of the current context, so that context is
            // made current first.
            mOpenGLUtils.makeCurrent();
            try {
                // The buffer is latched even while stopped, so the texture always holds the newest
                // screen content when capture starts.
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                ALogUtil.e(TAG, "updateTexImage:" +e.toString());
            }

            if (!mIsRecordStarted) {
                return;
            }

            surfaceTexture.getTransformMatrix(mMatrix);

            // Covers makeCurrent, updateTexImage and the matrix read; for example, captureStart
            // 1000 and now 1003 gives 3 ms.
            long capture_elapsed = System.currentTimeMillis() - captureStart;
            // mStreamStatistics must be set through setStreamStatistics before start(), since it
            // is dereferenced here once started.
            mStreamStatistics.onCaptureFrame(capture_elapsed, mTargetWidth, mTargetHeight);
            pushVideoFrame(capture_elapsed);
            // Each real frame cancels the pending refresh and arms a new one 50 ms later, so
            // duplicates appear only after 50 ms without a new frame.
            mRtcHandler.removeCallbacks(mRefreshRunnable);
            mRtcHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
        }
    };
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The texture has not been updated since the last real frame, so this pushes a
            // duplicate with a capture time of 0.
            pushVideoFrame(0);
            mStreamStatistics.onDuplicateFrame();
            mRtcHandler.postDelayed(this, UPDATE_SCREEN_PERIOD);
        }
    };

    /**
     * Builds a frame that refers to the shared texture and matrix instead of copying pixels; it
     * does nothing before init() sets the listener or while stopped.
     */
    private void pushVideoFrame(long captureElapse) {

        if (frameAvailableListener != null && mIsRecordStarted) {
            GameVideoFrame yuvFrame = new GameVideoFrame();
            HWDeviceContext hwDContext = new HWDeviceContext();

            // A fresh check command is turned into SEI data, and its id and offer time are
            // recorded on the frame for delay measurement.
            if (mStreamNode != null) {
                DelayTest delay = new DelayTest();
                DelayTest.TestCheckCmd cmd = delay.new TestCheckCmd();
                mSeiBuffer = mStreamNode.generateSei(cmd);
                yuvFrame.mSeiDetectId = cmd.getCheckId();
                yuvFrame.mPodRecvDetectNano = cmd.getOfferTimeNano();
                yuvFrame.mPodCapFrameNano = System.nanoTime();
            }
            yuvFrame.stride = mTargetWidth;
            yuvFrame.width = mTargetWidth;
            yuvFrame.height = mTargetHeight;
            yuvFrame.format = GameVideoFrame.PixelFormat.TEXTURE_OES;
            // With rotation disabled the frame always reports 0 degrees.
            yuvFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
            getHwContext(hwDContext);
            yuvFrame.eglContext14 = hwDContext.eglCtx;
            // Converts wall-clock milliseconds to nanoseconds: 1234 ms times 1,000,000 gives
            // 1,234,000,000 ns.
            yuvFrame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1L);
            yuvFrame.captureElapse = captureElapse;
            yuvFrame.convertElapse = 0;
            yuvFrame.transform = mMatrix;
            yuvFrame.textureId = mTextureIDOES;

            // The SEI buffer is attached to one frame only and then cleared, so it never rides on
            // a later frame.
            if(mSeiBuffer != null) {
                yuvFrame.extentData = mSeiBuffer;
                // reset to null
                mSeiBuffer = null;
            }

            frameAvailableListener.onFrameAvailable(yuvFrame);
            rtcFrameStatistics.onFrame();
        }
    }

    @Override
    public void getHwContext(HWDeviceContext hwDeviceContext) {
        if (hwDeviceContext != null)
            hwDeviceContext.eglCtx = mOpenGLUtils.getEGLContext();
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener frameAvailableListener) {
        this.context = context;
        this.frameAvailableListener = frameAvailableListener;

        try {
            // If any step fails, capture is stopped and false is returned.
            mDisplay = SurfaceHelper.createDisplay("texture_capture");

            // Binds the SurfaceTexture to the texture created in initGL; frames written to
            // mInputSurface land in that texture.
            mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            // Producer buffers are sized to the target size, which is the physical size unless the
            // crop mode is nonzero.
            mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            mInputSurface = new Surface(mSurfaceTexture);

            Rect layerStackRect = new Rect();
            Rect displayRect = new Rect();
            Log.i(TAG, "input surface " + mInputSurface);

            getDisplayProjectionArea(layerStackRect, displayRect);
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, layerStackRect, displayRect);
            SurfaceHelper.repaintEverything();

            // Created only after every display step succeeds; pushVideoFrame relies on it once the
            // listener is set.
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
            rtcFrameStatistics.setBufferType("texture");

        } catch (Exception e) {
            // On any failure capture is stopped and false is returned, leaving whatever was
            // created up to that point.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        // Frames start flowing from the next onFrameAvailable; the refresh runnable is armed only
        // by a real frame.
        mIsRecordStarted = true;
    }

    @Override
    public void stop() {
        mIsRecordStarted = false;

        if (mRtcHandler != null) {
            mRtcHandler.removeCallbacks(mRefreshRunnable);
        }
    }

    @Override
    public void changeOversize(int oversizeWidth, int oversizeHeight, int cropMode, boolean isScreenLock) {

        ALogUtil.i(TAG, String.format("Change oversize to [%dx%d]", oversizeWidth, oversizeHeight));
        int overrideWidth = ScreenUtils.getOverrideSize().x;
        int overrideHeight = ScreenUtils.getOverrideSize().y;

        mCropMode = cropMode;
        mOversizeWidth = overrideWidth;
        mOversizeHeight = overrideHeight;
        mTargetWidth = overrideWidth;
        mTargetHeight = overrideHeight;
        // For example, physical 1080x2400 and override 720x1600 give a 1080x2400 target in mode 0
        // and 720x1600 otherwise.
        if (0 == cropMode) {
            mTargetWidth = ScreenUtils.getPhysicalSize().x;
            mTargetHeight = ScreenUtils.getPhysicalSize().y;
        }
        synchronized (mLock) {
            // The old display and surfaces are released before new ones are made on the same
            // texture id, which stays alive.
            releaseInner();
            mDisplay = SurfaceHelper.createDisplay("texture_capture");
            mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            mInputSurface = new Surface(mSurfaceTexture);

            Rect layerStackRect = new Rect();
            Rect displayRect = new Rect();
            Log.i(TAG, "input surface " + mInputSurface);

            getDisplayProjectionArea(layerStackRect, displayRect);
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, layerStackRect, displayRect);
        }
        SurfaceHelper.repaintEverything();
    }

    @Override
    public boolean updateResolution(int width, int height) {
        // Always reports failure; resolution changes go through changeOversize instead.
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {

    }

    @Override
    public void enableSharpen(boolean isEnable, String desc) {

    }

    @Override
    public void fixedRotation(boolean isFixed) {

    }

    @Override
    public void enableRotation(boolean isRunTimeEnable) {
        mIsEnableRotation = isRunTimeEnable;
    }

    @Override
    public void setStreamStatistics(StreamStatistics statistics) {
        mStreamStatistics = statistics;
    }

    /**
     * Surfaces go first, then the texture and GL context on their own thread, and only then the
     * thread quits, because the blocking delete needs it running.
     */
    @Override
    public void release() {
        synchronized (mLock) {
            releaseInner();
        }
        // A texture id of 0 means GL setup never produced a texture, or it was already deleted.
        if(mTextureIDOES > 0) {
            BlockingRunnable destroyRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {

                    Log.i(TAG, "release opengl " + mTextureIDOES);
                    OpenGLUtils.deleteTexture(mTextureIDOES);
                    mOpenGLUtils.release();
                    mTextureIDOES = 0;
                }
            });
            destroyRunnable.postAndWait(mRtcHandler, 0);
        }
        if (mRtcHandlerThread != null) {
            try {
                // quitSafely lets messages already due run before the looper stops, and join waits
                // for the thread to end.
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ALogUtil.i(TAG, "release end");
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame yuvFrame) {
        ALogUtil.i(TAG, "isBlackFrame  to "+ (yuvFrame != null ? yuvFrame.textureId : null) +" " +mTextureIDOES);
        if(yuvFrame != null && yuvFrame.textureId == mTextureIDOES) {
            ALogUtil.i(TAG, "isBlackFrame start " + yuvFrame.width + "x" + yuvFrame.height + " " + yuvFrame.stride);
            mOpenGLUtils.makeCurrent();
            long start = SystemClock.uptimeMillis();
            TextureToYUV textureToYUV = new TextureToYUV();
            int stride = textureToYUV.InitContext(mOpenGLUtils.getNativeDisplay(), yuvFrame.width, yuvFrame.height, 1);
            // A stride smaller than the width means the converter cannot hold a row, so the frame
            // is reported as not black.
            if(stride < yuvFrame.width) {
                textureToYUV.UninitContext();
                return false;
            }
            // Luma is stride times height and the two chroma planes add half of that; for example,
            // stride 1088 and height 1920 give 3,133,440 bytes.
            int byteLength = ( stride * yuvFrame.height * 3 ) / 2;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(byteLength);
            int ret = textureToYUV.TextureToYUV(mTextureIDOES, byteBuffer, 0.0f);
            textureToYUV.UninitContext();
            long yuvtime = SystemClock.uptimeMillis();
            // The fraction passed to YuvUtils.isGrayFullBlack as its threshold.
            float rate = 0.95f;
            // The buffer is direct and has no backing array, so the luma plane is copied out.
            byte[] luma = new byte[stride * yuvFrame.height];
            byteBuffer.duplicate().get(luma);
            boolean isBlack = YuvUtils.isGrayFullBlack(luma, stride, yuvFrame.height, rate);
            long blacktime = SystemClock.uptimeMillis();
            ALogUtil.i(TAG, "isBlackFrame toyuv" +
                    " eleasp " + (yuvtime - start) + " black:" + (blacktime-start)+ " is black : " + isBlack + " success "+ ret);
            return isBlack;
        } else {
            return false;
        }
    }

    /**
     * Each object is null-checked, but the fields keep their references afterward; changeOversize
     * replaces them right away.
     */
    private void releaseInner() {
        ALogUtil.i(TAG, "release display:" + mDisplay + " mInputSurface:" + mInputSurface);
        if (null != mDisplay) {
            SurfaceHelper.destroyDisplay(mDisplay);
        }

        if (null != mInputSurface) {
            mInputSurface.release();
        }

        if (null != mSurfaceTexture) {
            mSurfaceTexture.release();
        }
    }

    /**
     * The layer-stack rect is the oversize area at the origin; the display rect is that area
     * centered in the display size.
     */
    private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect) {
        int displayWidth;
        int displayHeight;

        // full
        if (0 == mCropMode){
            displayWidth = ScreenUtils.getPhysicalSize().x;
            displayHeight = ScreenUtils.getPhysicalSize().y;
        }else {
            // crop
            displayWidth = mOversizeWidth;
            displayHeight = mOversizeHeight;
        }

        int layerStackWidth = mOversizeWidth;
        int layerStackHeight = mOversizeHeight;
        int originX, originY;

        // in landscape, width and height should be exchanged
        if (ScreenUtils.isDeviceRotated()){
            int tmp = displayWidth;
            displayWidth = displayHeight;
            displayHeight = tmp;

            tmp = layerStackWidth;
            layerStackWidth = layerStackHeight;
            layerStackHeight = tmp;
        }

        // In crop mode the display size equals the oversize, so the origin is 0; an oversize
        // larger than the display makes it negative.
        originX = (displayWidth - layerStackWidth)/2;
        originY = (displayHeight - layerStackHeight)/2;

        layerStackRect.set(new Rect(0, 0, layerStackWidth, layerStackHeight));
        displayRect.set(new Rect(originX, originY, originX+layerStackWidth, originY+layerStackHeight));

        ALogUtil.i(TAG, "getDisplayProjectionArea layerStackRect:" + layerStackRect.toString() + "displayRect:"
                +displayRect.toString());
    }

    /**
     * A plain Handler bound to the capture thread's looper, with no message handling of its own.
     */
    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }
}
