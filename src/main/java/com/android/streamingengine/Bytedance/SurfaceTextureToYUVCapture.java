/*
 * Mirrors the screen into a virtual display whose surface feeds a SurfaceTexture on an external
 * OES texture, converts each frame into a YUV byte buffer with GL, and passes the frames to a
 * listener. All GL work runs on one handler thread, mRtcHandler. The constructor builds the
 * context, texture and converter there and waits for them. The frame callback converts frames on
 * that thread and offers them to a bounded queue, which a separate worker thread created by init
 * drains into the listener. start and stop only gate conversion, changeOversize and
 * updateResolution rebuild the display or converter, and release tears everything down.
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
import android.os.SystemProperties;
import android.util.Log;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;
import com.android.streamingengine.Bytedance.FrameInfoManager.FrameStatistics;
import com.android.streamingengine.StreamManager.DelayTest;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SurfaceTextureToYUVCapture implements IFrameCapture {
    private final static String TAG = "SurfaceTextureToYUVCapture";
    /**
     * Written by start and stop on the caller's thread and read by the frame callback on the GL
     * thread, hence volatile.
     */
    private volatile boolean mIsRecordStarted = false;
    /**
     * Keeps the push thread's loop running; release clears it and then joins that thread.
     */
    private volatile boolean mIsImageProcessStarted = false;
    private IFrameAvailableListener frameAvailableListener;
    private RtcHandler mRtcHandler;
    /**
     * Owns the GL context, so texture creation, conversion, converter rebuilds and teardown are
     * all posted here.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("RenderTextureCaptureThread", android.os.Process.THREAD_PRIORITY_VIDEO);
    private Surface mInputSurface = null;
    private boolean mIsEnableRotation = true;
    private boolean mIsFixedRotation = false;
    private Thread mImageProcessThread = null;
    private FrameStatistics imageReaderFrameStatistics;
    private FrameStatistics rtcFrameStatistics;
    /**
     * The frame most recently handed to the listener; its buffer goes back to the pool only after
     * the next frame is delivered.
     */
    private FrameInfo lastVideoFrame = null;
    /**
     * Dump budget, counted down per dumped frame and restored to 10000 by start and by any frame
     * where no dump was requested.
     */
    private int mMaxFrameDump = 10000;
    private OpenGLUtils mOpenGLUtils;
    private int mTextureIDOES;
    private SurfaceTexture mSurfaceTexture;
    private TextureToYUV mTextureToYUV;

    /**
     * Row pitch returned by the converter's InitContext; buffer sizes are computed from it, not
     * from the width.
     */
    private int mStride = 0;
    private int mScreenWidth = ScreenUtils.getPhysicalSize().x;
    private int mScreenHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * Actual converter output size, which in crop mode can differ from the requested size.
     */
    private int mTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mTargetHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * Last requested size, kept so changeOversize can re-run the crop computation with a new crop
     * mode.
     */
    private int mSetTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mSetTargetHeight = ScreenUtils.getPhysicalSize().y;

    /**
     * 1 selects NV12 output; any other value is tagged I420 on each frame.
     */
    private int mFormat = 1;
    /**
     * Static, so the two-second property-check throttle is shared by every instance.
     */
    private static long mLastCheckDumpTime = System.currentTimeMillis();
    private Context context;
    private boolean mInited = false;
    private int mRealTimeFps;

    /**
     * 0 makes the converter output the requested size; any other value crops it to the override
     * aspect ratio.
     */
    private int mCropMode = 0;
    private boolean mEnableSharpen = false;
    private float mSharpness = 0.f;
    private IBinder mDisplay;
    /**
     * Sets both the queue capacity and the pool size, so at most six converted frames wait for the
     * push thread.
     */
    private final int i420BufferSize = 6;
    private final LinkedBlockingDeque<FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);

    private StreamNode mStreamNode = null;
    private StreamStatistics mStreamStatistics;

    private long mFrameIndex = 0;

    /**
     * Serializes the display teardown done by changeOversize and release.
     */
    private Object mLock = new Object();
    /**
     * Starts the GL thread first, because initGL posts to its handler and blocks until the context
     * exists.
     */
    public SurfaceTextureToYUVCapture(StreamNode node) {
        mStreamNode = node;
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        initGL(mTargetWidth, mTargetHeight);
    }

    /**
     * Posts to the GL thread and blocks the caller until the work finishes. The context and OES
     * texture are created only on the first call, while the converter is re-checked on every call.
     */
    private void initGL(final int targetWidth, final int targetHeight)
    {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                ALogUtil.i(TAG, "init opengl");
                if (mOpenGLUtils == null) {
                    mOpenGLUtils = new OpenGLUtils(2);
                    mOpenGLUtils.makeCurrent();
                    mTextureIDOES = OpenGLUtils.createTextureOES();
                }
                initTextToYUV(targetWidth, targetHeight);
            }
        });
        blockingRunnable.postAndWait(mRtcHandler, 0);
    }

    /**
     * Stores the requested size, derives the output size and rebuilds the converter only when that
     * size changed or no converter exists. In crop mode the aspect ratios are compared by
     * cross-multiplication. For example, override 1080x2400 and request 720x1280 give 720*2400 >
     * 1080*1280, so the height stays 1280 and the width becomes 1280*1080/2400 = 576.
     */
    private void initTextToYUV(int width, int height) {
        boolean bForceChange = false;
        mSetTargetWidth = width;
        mSetTargetHeight = height;
        if (0 == mCropMode) {
            if (mTargetWidth != width || mTargetHeight != height) {
                mTargetWidth = width;
                mTargetHeight = height;
                bForceChange = true;
            }
        } else {
            int TexturetoYUVWidth = ScreenUtils.getOverrideSize().x;
            int TexturetoYUVHeight = ScreenUtils.getOverrideSize().y;
            int cropWidth = width;
            int cropHeight = height;
            if (width * TexturetoYUVHeight > TexturetoYUVWidth * height) {
                cropWidth = height * TexturetoYUVWidth / TexturetoYUVHeight;
                cropHeight = height;
            } else if (width * TexturetoYUVHeight < TexturetoYUVWidth * height) {
                cropWidth = width;
                cropHeight = width * TexturetoYUVHeight / TexturetoYUVWidth;
            }
            // round both dimensions down to even values
            cropWidth = cropWidth & ~(2 - 1);
            cropHeight = cropHeight & ~(2 - 1);
            if (mTargetWidth !=  cropWidth|| mTargetHeight != cropHeight) {
                mTargetWidth = cropWidth;
                mTargetHeight = cropHeight;
                bForceChange = true;
            }
        }
        // The old native context is released before the new one is made, and the GL context is
        // made current first because InitContext runs on it.
        if (null == mTextureToYUV || bForceChange) {
            if (null != mTextureToYUV){
                mTextureToYUV.UninitContext();
                mTextureToYUV = null;
            }
            mOpenGLUtils.makeCurrent();
            mTextureToYUV = new TextureToYUV();
            mStride = mTextureToYUV.InitContext(mOpenGLUtils.getNativeDisplay(),mTargetWidth,mTargetHeight,mFormat);
            ALogUtil.i(TAG,"SurfaceTextureToYUVCapture: " + "stride " + mStride + " foramt " + mFormat + " oversizeWidth " + ScreenUtils.getOverrideSize().x + " oversizeHeight "+ ScreenUtils.getOverrideSize().y+" targetWidth " + mTargetWidth + " targetHeight "+ mTargetHeight);
        }
    }

    /**
     * Only quarter turns of 90 or 270 swap width and height; 0 and 180 do not.
     */
    private static boolean isDeviceRotated(int rotate) {
        return (rotate == 90 || rotate == 270);
    }

    /**
     * Reads the debug property at most once every 2000 ms and returns false on every call in
     * between, so a frame is dumped at most once per interval.
     */
    private static boolean isDump()
    {
        if (System.currentTimeMillis() - mLastCheckDumpTime > 2000)
        {
            mLastCheckDumpTime = System.currentTimeMillis();
            String value = SystemProperties.get("debug.capture.dump", "");
            return "true".equals(value) || "1".equals(value);
        }
        return false;
    }

    @Override
    public void getHwContext(HWDeviceContext context) { }

    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        mScreenWidth = ScreenUtils.getPhysicalSize().x;
        mScreenHeight = ScreenUtils.getPhysicalSize().y;
        // The target goes back to the physical size through the converter, so its context and
        // stride follow the new size.
        initGL(ScreenUtils.getPhysicalSize().x, ScreenUtils.getPhysicalSize().y);

        this.context = context;
        frameAvailableListener = listener;
        if (mInited) {
            ALogUtil.i(TAG, "had init");
            return true;
        }
        try {
            ALogUtil.d(TAG,"init");
            mDisplay = SurfaceHelper.createDisplay("toyuv_capture");

            // mTextureIDOES was created in the constructor on the handler thread. Frame callbacks
            // are delivered on mRtcHandler, the thread that owns the GL context.
            mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            mInputSurface = new Surface(mSurfaceTexture);
            Rect contentRect = new Rect();
            Rect displayRect = new Rect();
            Log.i(TAG,"input surface " + mInputSurface);
            getDisplayProjectionArea(contentRect,displayRect,ScreenUtils.getOverrideSize().x,ScreenUtils.getOverrideSize().y,mTargetWidth,mTargetHeight);
            // Passes 1 to the display when the device is turned by a quarter, otherwise 0.
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, contentRect, displayRect);
            // Forces a redraw so the new display gets a first frame without waiting for screen
            // content to change.
            SurfaceHelper.repaintEverything();

            imageReaderFrameStatistics = new FrameStatistics("opengltoyuv");
            rtcFrameStatistics = new FrameStatistics("RTC");
            mIsImageProcessStarted = true;
            mImageProcessThread = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
                while (mIsImageProcessStarted) {
                    imageProcess();
                }
            });
            mImageProcessThread.setName("pushFrameThread");
            ALogUtil.d(TAG, "mPushRTCThread start");
            mImageProcessThread.start();
        } catch (Exception e) {
            // Clears the recording flag; objects already created stay in place until release.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            // Not marked initialized, so a later init tries again.
            return false;
        }
        mInited = true;
        return true;
    }

    /**
     * Runs one step of the push thread. The 50 ms poll timeout lets the loop see
     * mIsImageProcessStarted go false, so release's join returns within roughly one timeout. The
     * buffer is passed by reference, so the listener reads pooled memory that stays out of the
     * pool until the following frame is delivered.
     */
    private void imageProcess() {
        FrameInfo frameInfo = null;
        try {
            frameInfo = frameInfoQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        if (frameInfo != null) {
            rtcFrameStatistics.setBufferType("texturetoyuv");
            if (frameAvailableListener != null) {
                GameVideoFrame videoFrame = new GameVideoFrame();
                videoFrame.buffer = frameInfo.buffer;
                videoFrame.stride = frameInfo.stride;
                videoFrame.width = frameInfo.width;
                videoFrame.height = frameInfo.height;
                videoFrame.format = frameInfo.format;
                videoFrame.rotation = frameInfo.rotation;
                // Converts the millisecond wall-clock stamp to nanoseconds, e.g. 1500 ms becomes
                // 1,500,000,000 ns.
                videoFrame.timestamp = frameInfo.timeStamp * TimeUnit.MILLISECONDS.toNanos(1);
                videoFrame.captureElapse = frameInfo.captureElapse;
                videoFrame.convertElapse = frameInfo.convertElapse;
                videoFrame.extentData = frameInfo.extentBuffer;
                videoFrame.mSeiDetectId = frameInfo.seiCheckId;
                videoFrame.mPodRecvDetectNano = frameInfo.seiOfferTimeNano;
                videoFrame.mPodCapFrameNano = frameInfo.frameCaptureTimeNano;
                // The conversion-begin stamp reuses the capture stamp, which the callback takes
                // just before converting.
                videoFrame.mPodRgb2YuvBeginNano = frameInfo.frameCaptureTimeNano;
                videoFrame.mPodRgb2YuvEndNano = frameInfo.frameCaptureConvTimeNano;
                videoFrame.mPodCapFrameIndex = frameInfo.frameIndex;

                frameAvailableListener.onFrameAvailable(videoFrame);

                if (lastVideoFrame != null && lastVideoFrame.buffer != null) {
                    frameInfoManager.recycle(lastVideoFrame);
                }
                lastVideoFrame = frameInfo;
                rtcFrameStatistics.onFrame();
            } else {
                rtcFrameStatistics.dropFrame();
                ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
            }
        }
    }

    @Override
    public void start() {
        ALogUtil.i(TAG,"start");
        mIsRecordStarted = true;
        mMaxFrameDump = 10000;
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG,"stop");
        mIsRecordStarted = false;
    }

    @Override
    public void changeOversize(int w, int h, int cropMode, boolean lockPortrait) {
        ALogUtil.i(TAG, String.format("Change oversize to [%dx%d] scaleMode %d lockOrientation %b", w, h, cropMode, lockPortrait));
        int oversizeWidth = w;
        int oversizeHeight = h;
        if (0 == oversizeWidth || 0 == oversizeHeight) {
            oversizeWidth = ScreenUtils.getOverrideSize().x;
            oversizeHeight = ScreenUtils.getOverrideSize().y;
            ALogUtil.i(TAG, String.format("Change oversize from [%dx%d] to [%dx%d]",
                    w, h, oversizeWidth, oversizeHeight));
        }
        synchronized (mLock) {
            // releaseInner clears mInited, but the display is rebuilt here and init's worker
            // thread keeps running, so the flag is kept as it was: a later init then starts no
            // second display or thread.
            boolean inited = mInited;
            releaseInner();
            int DisplayWidth = oversizeWidth;
            int DisplayHeight = oversizeHeight;
            if (0 == cropMode) {
                DisplayWidth = mScreenWidth;
                DisplayHeight = mScreenHeight;
            }
            mDisplay = SurfaceHelper.createDisplay("toyuv_capture");

            mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            mSurfaceTexture.setDefaultBufferSize(DisplayWidth, DisplayHeight);
            mInputSurface = new Surface(mSurfaceTexture);
            Log.i(TAG, "input surface " + mInputSurface);
            Rect contentRect = new Rect();
            Rect displayRect = new Rect();
            // Set before reInitText2YUV posts its work, so the rebuild on the GL thread reads the
            // new crop mode.
            mCropMode = cropMode;
            getDisplayProjectionArea(contentRect, displayRect, oversizeWidth, oversizeHeight, DisplayWidth, DisplayHeight);
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, contentRect, displayRect);
            // Re-applies the last requested size, not the display size, so the crop is recomputed
            // for the new mode and aspect.
            reInitText2YUV(mSetTargetWidth, mSetTargetHeight);
            mInited = inited;
        }
        // Called outside the lock; the new display needs a redraw to receive frames.
        SurfaceHelper.repaintEverything();
    }

    @Override
    public boolean updateResolution(int width, int height) {
        ALogUtil.i(TAG, "call updateResolution" +
                " width " + width +
                " height " + height +
                " cropMode " + mCropMode);
        if (width * height == 0) {
            return false;
        }
        reInitText2YUV(width, height);
        return true;
    }

    /**
     * Posts without waiting. Because frame callbacks use the same looper, a rebuild never runs in
     * the middle of a conversion.
     */
    void reInitText2YUV(int width, int height) {
        mRtcHandler.post(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                ALogUtil.i(TAG, "reInitText2YUV" +
                        " updateResolution" +
                        " width " + width +
                        " height " + height +
                        " cropMode " + mCropMode);
                initTextToYUV(width, height);
                ALogUtil.i(TAG, "reInitText2YUV updateResolution success eleasp time " + (System.currentTimeMillis() - time));
            }
        });
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {

    }

    @Override
    public void enableSharpen(boolean enableSharpen, String parameter) {
        mEnableSharpen = enableSharpen;

        if (null != parameter) {
            try {
                JSONObject jsonObject = new JSONObject(parameter);
                if (jsonObject != null && jsonObject.has("sharpness")
                        && !jsonObject.isNull("sharpness")) {
                    mSharpness = (float) jsonObject.getDouble("sharpness");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else{
            mSharpness = 0.f;
        }
        ALogUtil.i(TAG, "enableSharpen " + mEnableSharpen +" sharpness:"+mSharpness+" parm : " + parameter);
    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "release start");
        synchronized (mLock) {
            releaseInner();
        }
        mIsImageProcessStarted = false;
        if (mImageProcessThread != null) {
            try {
                mImageProcessThread.join();
                mImageProcessThread.interrupt();
            } catch (InterruptedException e) {
                ALogUtil.i(TAG, "release "+e.toString());
                e.printStackTrace();
            }
        }

        if (mTextureIDOES > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "release opengl " + mTextureIDOES);
                    OpenGLUtils.deleteTexture(mTextureIDOES);
                    mOpenGLUtils.release();
                    mTextureIDOES = 0;
                    if (null != mTextureToYUV){
                        mTextureToYUV.UninitContext();
                        mTextureToYUV = null;
                    }
                }
            });
            blockingRunnable.postAndWait(mRtcHandler, 0);
        }
        if (mRtcHandlerThread != null) {
            try {
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ALogUtil.i(TAG, "release end");
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        if(videoFrame.buffer != null) {
            final float BLACK_RATE = 0.95f;
            // Frame buffers may be direct, with no backing array, so the luma plane is copied out.
            byte[] luma = new byte[videoFrame.stride * videoFrame.height];
            videoFrame.buffer.duplicate().get(luma);
            return YuvUtils.isGrayFullBlack(luma, videoFrame.stride, videoFrame.height, BLACK_RATE);
        }
        return false;
    }

    /**
     * Frees the display, texture and surface and drops queued frames; the GL texture and converter
     * stay alive for reuse.
     */
    private void releaseInner() {
        if (null != mDisplay) {
            SurfaceHelper.destroyDisplay(mDisplay);
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        if (frameInfoQueue != null) {
            frameInfoQueue.clear();
        }
        mInited = false;
    }

    /**
     * Runs on the GL thread because it is registered with mRtcHandler. updateTexImage is called
     * before the recording check so each produced frame is consumed even while stopped. The frame
     * is then converted into a pooled buffer and offered to the queue. mStreamStatistics is used
     * without a null check, so setStreamStatistics must be called before frames arrive.
     */
    private final SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            final long captureBegin = System.currentTimeMillis();
            mOpenGLUtils.makeCurrent();
            try {
                surfaceTexture.updateTexImage();
            } catch (RuntimeException r)
            {
                ALogUtil.e(TAG, "Error calling updateTexImage "+r.toString());
            }

            if (!mIsRecordStarted) {
                return;
            }
            FrameInfo frameInfo = frameInfoManager.obtain();
            if (frameInfo == null) {
                frameInfo = new FrameInfo();
            }
            frameInfo.stride = mStride;
            frameInfo.height = mTargetHeight;
            frameInfo.width = mTargetWidth;
            // A 4:2:0 frame takes one and a half bytes per pixel at the stride; stride 1088 and
            // height 1920 need 1088*1920*3/2 = 3,133,440 bytes. A pooled buffer of another size,
            // left over from an earlier resolution, is replaced.
            int szBytes = frameInfo.stride * frameInfo.height * 3 / 2;
            if (frameInfo.buffer == null || frameInfo.buffer.capacity() != szBytes) {
                frameInfo.buffer = ByteBuffer.allocateDirect(szBytes);
            }
            if (mFormat == 1){
                frameInfo.format = GameVideoFrame.PixelFormat.NV12;
            } else {
                frameInfo.format = GameVideoFrame.PixelFormat.I420;
            }
            // Fixed rotation forces 270 whenever rotation is enabled, ignoring the current screen
            // rotation.
            if (mIsFixedRotation) {
                frameInfo.rotation = mIsEnableRotation ? 270 : 0;
            } else {
                frameInfo.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
            }

            long convertStart = System.currentTimeMillis();
            frameInfo.captureElapse = convertStart - captureBegin;
            frameInfo.timeStamp = System.currentTimeMillis();
            mStreamStatistics.onCaptureFrame(frameInfo.captureElapse, mTargetWidth, mTargetHeight);

            // Delay-test SEI data and the frame index are filled only when a stream node exists;
            // otherwise those fields keep whatever the pooled frame held.
            if(mStreamNode != null){
                DelayTest delayTest = new DelayTest();
                DelayTest.TestCheckCmd testCheckCmd = delayTest.new TestCheckCmd();
                frameInfo.extentBuffer = mStreamNode.generateSei(testCheckCmd);
                frameInfo.seiCheckId = testCheckCmd.getCheckId();
                frameInfo.seiOfferTimeNano = testCheckCmd.getOfferTimeNano();
                frameInfo.frameCaptureTimeNano = System.nanoTime();
                frameInfo.frameIndex = mFrameIndex++;
            }
            mOpenGLUtils.makeCurrent();
            mTextureToYUV.TextureToYUV(mTextureIDOES,frameInfo.buffer,mEnableSharpen ? mSharpness : 0.f);
            final long convertFinish =  System.currentTimeMillis();
            frameInfo.convertElapse = convertFinish - convertStart;
            frameInfo.frameCaptureConvTimeNano = System.nanoTime();
            mStreamStatistics.onConvertFrame(frameInfo.convertElapse);
            boolean bNeedDump = isDump();

            if (bNeedDump && mMaxFrameDump > 0) {
                mMaxFrameDump --;
                String strPath = "/sdcard/"+"dump" + "_" + frameInfo.stride + "_" + frameInfo.height + ".nv21";
                DumpHelper.dumpByteBuffer(frameInfo.buffer, strPath, true);
            }
            if (!bNeedDump) {
                mMaxFrameDump = 10000;
            }
            // Does not block. When all six slots are full, the new frame is dropped and its buffer
            // goes back to the pool.
            boolean success = frameInfoQueue.offer(frameInfo);
            if (success) {
                imageReaderFrameStatistics.onFrame();
            } else {
                imageReaderFrameStatistics.dropFrame();
                frameInfoManager.recycle(frameInfo);
            }
        }
    };

    private class RtcHandler extends Handler {
        RtcHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Centers the source rectangle inside the display and swaps both sizes when the device is
     * rotated. For example, display 1080x2400 with source 720x1600 gives left (1080-720)/2 = 180
     * and top (2400-1600)/2 = 400, so the display rectangle is (180, 400, 900, 2000). A source
     * larger than the display gives negative offsets.
     */
    private void getDisplayProjectionArea(Rect contentRect, Rect displayRect, int oversizeWidth, int oversizeHeight, int DisplayWidth, int DisplayHeight) {
        int targetWidth = DisplayWidth;
        int targetHeight = DisplayHeight;
        int sourceWidth = oversizeWidth;
        int sourceHeight = oversizeHeight;
        if(ScreenUtils.isDeviceRotated()){
            targetWidth = DisplayHeight;
            targetHeight = DisplayWidth;
            sourceWidth = oversizeHeight;
            sourceHeight = oversizeWidth;
        }

        int left = (targetWidth - sourceWidth) / 2 ;
        int top = (targetHeight - sourceHeight) / 2;
        int right = left + sourceWidth;
        int bottom = top + sourceHeight;
        contentRect.set(new Rect(0, 0, sourceWidth, sourceHeight));
        displayRect.set(new Rect(left, top, right, bottom));
        ALogUtil.i(TAG,"getDisplayProjectionArea layerStackRect:" + contentRect.toString() + "displayRect:" + displayRect.toString());
    }

    @Override
    public void fixedRotation(boolean rotation) {
        mIsFixedRotation = rotation;
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }
}
