/*
 * Mirrors a virtual display into an OES texture, converts each frame to YUV on a dedicated handler
 * thread, and hands the frames to a listener from a second thread. init builds the GL context
 * through initGL, creates the display, and points its output at a SurfaceTexture on that texture.
 * mListener then runs once per frame on the handler thread, converts the texture into a pooled
 * buffer and offers it to a bounded queue, which pushFrameThread drains into
 * IFrameAvailableListener. start and stop only gate whether frames are converted, and
 * changeOversize and reInitText2YUV post their rebuilds to the same handler thread so they fall
 * between frame callbacks. setStreamStatistics must be called before start, because the frame
 * callback calls the statistics object without a null check.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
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

@TargetApi(21)
public class StreamingSDKCapture implements IFrameCapture {
    private static String TAG = "SurfaceTextureToYUVByStreamingSDK";

    /**
     * Owns the Looper behind mRtcHandler. GL context setup, every frame callback, converter
     * rebuilds and display rebuilds all run on this one thread, so none of them overlap. -10 is
     * passed as the thread priority.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("RenderTextureCaptureThread", -10);

    // record variables
    private volatile boolean mIsRecordStarted = false;
    /**
     * Keeps pushFrameThread looping; release is the only place that clears it.
     */
    private volatile boolean mIsImageProcessStarted = false;

    private RtcHandler mRtcHandler;
    private Context context;
    private IBinder mDisplay;                       // 创建的屏幕
    private Surface mInputSurface = null;           // 输入的surface
    private boolean mIsEnableRotation = true;       // 是否开启旋转
    private boolean mIsFixedRotation = false ;     // stream面板是否固定旋转角度
    // image process thread
    private Thread mImageProcessThread = null;      // 图像处理线程
    /**
     * One frame object is reused for every delivery and its fields are overwritten each time, so a
     * listener that holds on to it sees the next frame's values.
     */
    private final GameVideoFrame frame = new GameVideoFrame();
    /**
     * Sets the capacity of both the hand-off queue and the frame pool. When the consumer falls six
     * frames behind, the capture side starts dropping frames instead of blocking.
     */
    private final int i420BufferSize = 6;
    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);
    private FrameInfoManager.FrameStatistics imageReaderFrameStatistics, rtcFrameStatistics;
    /**
     * Frame last handed to the listener. It stays out of the pool until the next delivery, so its
     * buffer is not reused while that frame is still current.
     */
    private FrameInfoManager.FrameInfo lastVideoFrame = null;

    private IFrameAvailableListener frameAvailableListener;

    //变量区
    private OpenGLUtils mOpenGLUtils;
    /**
     * Stays 0 until initGL creates the texture; release checks for a value above 0 to decide
     * whether GL teardown is needed.
     */
    private int mTextureIDOES;
    private SurfaceTexture        mSurfaceTexture;
    /**
     * Guards mDisplay, mInputSurface and mSurfaceTexture across init, the rotation rebuild and
     * release.
     */
    private Object           mDisplayLock = new Object();

    private TextureToYUV mTextureToYUV;     //OPENGL读取纹理用工具
    /**
     * Comes from the converter's InitContext; each frame buffer is sized stride × height × 3/2
     * from it.
     */
    private int mStride = 0;                //TextureToYUV给出的视频步长
    private int mTargetWidth = 0;           //最终的目标YUV视频的宽
    private int mTargetHeight = 0;          //最终的目标YUV视频的高
    private int mRotation = 0;              //虚拟屏幕当前的画面的旋转角度
    /**
     * 1 selects NV12 for outgoing frames, and any other value selects I420; the same value is
     * passed to the converter's InitContext.
     */
    private int mFormat = 1;   //给编码器的数据格式
    private long updateTime = System.currentTimeMillis() + 10000;

    private boolean mInited = false;           //是否初始化
    private int mRealTimeFps ;
    private int mCropMode = 0;
    /**
     * Coalesces changeOversize calls. Several calls made before the posted runnable runs cause
     * only one display rebuild.
     */
    private final AtomicBoolean mRotationChanged = new AtomicBoolean();
    private Device mDevice;
    private StreamStatistics mStreamStatistics;
    private final StreamNode mStreamNode;
    /**
     * Advances only for frames captured while a stream node is present.
     */
    private long mFrameIndex = 0;

    /**
     * Runs on the handler thread because it is registered with mRtcHandler. The GL context is
     * already current there from initGL, and each frame is converted here before it is queued.
     */
    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            long captureStartTime = System.currentTimeMillis();
            mOpenGLUtils.makeCurrent();
            try {
                // Latches the newest image even when recording is off, so the display's buffers
                // keep being consumed. A failure is logged and the frame still goes on.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                ALogUtil.e(TAG, "Error calling updateTexImage " + e.toString());
            }
            if (!mIsRecordStarted) {
                return;
            }
            // The pool can return null, for example when all six frames are queued or held; a
            // fresh frame is allocated in that case.
            FrameInfoManager.FrameInfo frameInfo = frameInfoManager.obtain();
            if (frameInfo == null) {
                frameInfo = new FrameInfoManager.FrameInfo();
            }

            frameInfo.stride = mStride;
            frameInfo.height = mTargetHeight;
            frameInfo.width = mTargetWidth;
            // Size of one 4:2:0 frame: a full-size luma plane plus half as much chroma. For
            // example, stride 1088 and height 1920 give 1088 × 1920 × 3 / 2 = 3,133,440 bytes.
            int bufferSize = frameInfo.stride * frameInfo.height * 3 / 2;
            // The buffer is reused when its capacity already matches. A pooled frame left over
            // from an earlier size is reallocated here.
            if ( frameInfo.buffer == null || frameInfo.buffer.capacity() != bufferSize
                    ) {
                frameInfo.buffer = ByteBuffer.allocateDirect(bufferSize);
            }

            // 转换格式1对应输出帧格式2,其余对应1
            if ( mFormat == 1 ) {
                frameInfo.format = GameVideoFrame.PixelFormat.NV12;
            } else {
                frameInfo.format = GameVideoFrame.PixelFormat.I420;
            }

            // A fixed panel always reports 270 while rotation is enabled. Otherwise the display
            // rotation is mapped through getRtcRotation, and disabling rotation forces 0 in both
            // cases.
            if ( mIsFixedRotation ) {
                frameInfo.rotation = mIsEnableRotation ? 270 : 0;
            } else {
                frameInfo.rotation = mIsEnableRotation ? getRtcRotation(mRotation) : 0;
            }

            long startTime = System.currentTimeMillis();
            // Covers the makeCurrent, updateTexImage and frame setup done before this point,
            // measured in milliseconds.
            frameInfo.captureElapse = startTime - captureStartTime;
            frameInfo.timeStamp = System.currentTimeMillis();
            mStreamStatistics.onCaptureFrame(frameInfo.captureElapse, frameInfo.width, frameInfo.height);

            // Delay-test metadata is attached only when a stream node exists. Without one, the SEI
            // fields and the frame index keep whatever a pooled frame already held.
            if (mStreamNode != null) {
                DelayTest delayTest = new DelayTest();
                DelayTest.TestCheckCmd testCheckCmd = delayTest.new TestCheckCmd();
                frameInfo.extentBuffer = mStreamNode.generateSei(testCheckCmd);
                frameInfo.seiCheckId = testCheckCmd.getCheckId();
                frameInfo.seiOfferTimeNano = testCheckCmd.getOfferTimeNano();
                frameInfo.frameCaptureTimeNano = System.nanoTime();
                frameInfo.frameIndex = mFrameIndex++;
            }

            mOpenGLUtils.makeCurrent();
            mTextureToYUV.TextureToYUV(mTextureIDOES,frameInfo.buffer,0);

            frameInfo.convertElapse = System.currentTimeMillis() - startTime;

            frameInfo.frameCaptureConvTimeNano = System.nanoTime();

            mStreamStatistics.onConvertFrame(frameInfo.convertElapse);

            // A full queue means the consumer is six frames behind. The new frame is counted as
            // dropped and returned to the pool, and the queued ones are kept.
            if (!frameInfoQueue.offer(frameInfo)) {
                imageReaderFrameStatistics.dropFrame();
                frameInfoManager.recycle(frameInfo);
            } else {
                imageReaderFrameStatistics.onFrame();
            }
        }
    };
    /***************************** Nested class *****************************/

    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * The handler thread is started here, so posted work and GL setup can run as soon as init is
     * called.
     */
    public StreamingSDKCapture(StreamNode node) {
        mStreamNode = node;
        // mRtcHandler is always null at this point in a new instance, so the thread is started
        // exactly once per object.
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
    }

      /**
       * Blocks the caller until the GL context, the OES texture and the converter exist, so init()
       * can build the SurfaceTexture on mTextureIDOES right after it returns.
       */
      private void initGL(final int targetWidth,final int targetHeight){
          BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
              @Override
              public void run() {
                  // The GL context and the texture are created only once. Later calls reach only
                  // the converter setup below.
                  if ( mOpenGLUtils == null ) {
                      mOpenGLUtils = new OpenGLUtils(3);
                      mOpenGLUtils.makeCurrent();
                      mTextureIDOES = OpenGLUtils.createTextureOES();
                  }
                  ALogUtil.i(TAG, "init opengl " + mTextureIDOES+ " target w:" + targetWidth + " h:" + targetHeight );
                  initTextToYUV(targetWidth,targetHeight);
              }
          });

          // Returns only after the runnable has run on the handler thread, so mTextureIDOES and
          // mTextureToYUV are set when init continues.
          blockingRunnable.postAndWait(mRtcHandler, 0);
      }

    /**
     * Rebuilds the converter only when the effective target size changes or no converter exists
     * yet. mCropMode 0 uses the requested size as is; any other mode first shrinks one side to the
     * override screen's aspect ratio.
     */
    private void initTextToYUV( int targetWidth ,int targetHeight ) {
         boolean need = false;
         if ( 0 == mCropMode ) {
              if ( mTargetWidth != targetWidth || mTargetHeight != targetHeight) {
                   mTargetWidth = targetWidth;
                   mTargetHeight = targetHeight;
                  need = true;
              }
         } else { //适配显示大小
             int setW  = ScreenUtils.getOverrideSize().x;
             int setH = ScreenUtils.getOverrideSize().y;


             // 宽高比
             if ( targetWidth * setH > setW * targetHeight ) {
                 targetWidth = setW  * targetHeight / setH ;
             } else if ( targetWidth * setH < setW * targetHeight ) {
                 targetHeight = setH * targetWidth / setW;
             }

             if ( mTargetWidth != targetWidth || mTargetHeight != targetHeight) {
                 mTargetWidth = targetWidth;
                 mTargetHeight = targetHeight;
                 need = true;
             }
         }

         // The old converter is uninitialised before a new one replaces it, so each rebuild holds
         // only one converter context.
         if ( null == mTextureToYUV || need) {
             if ( mTextureToYUV != null ) {
                 mTextureToYUV.UninitContext();
                 mTextureToYUV = null;
             }
              mOpenGLUtils.makeCurrent();
             mTextureToYUV = new TextureToYUV();
             // Its return value becomes the stride used to size every buffer after this. It must
             // be called on the GL thread with the context current.
             mStride =  mTextureToYUV.InitContext(mOpenGLUtils.getNativeDisplay(), mTargetWidth, mTargetHeight,mFormat);
             ALogUtil.i(TAG, "SurfaceTextureToYUVCapture stride " + mStride +" foramt " +
                     mFormat +" oversizeWidth " + ScreenUtils.getOverrideSize().x + " oversizeHeight " + ScreenUtils.getOverrideSize().y + " targetWidth " + mTargetWidth
                     + " targetHeight " + mTargetHeight);
         }
    }
    /**
     * Stores the context, listener and device, then on first success builds the GL state, the
     * display and its SurfaceTexture, and starts pushFrameThread. A repeated call after success
     * only replaces the listener and the device, then returns true.
     */
    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        //参数初始化
        this.context = context;
        frameAvailableListener = listener;
        // A default Device stands in when the config manager has none, so getScreenInfo below has
        // an object to call.
        mDevice = AppConfigManager.getInstance().mDevice;
        if (mDevice == null) {
            mDevice = new Device();
        }

        // The check comes after the assignments above, so calling init again still swaps in a new
        // listener.
        if (mInited) {
            ALogUtil.d(TAG, "had init");
            return true;
        }

        try {
            ALogUtil.d(TAG,"init listener:" + listener);

            Rect videoRect;
            Rect contentRect;
            Rect unlockedVideoRect;
            int rotation;

            ScreenInfo screenInfo = mDevice.getScreenInfo();
            contentRect = screenInfo.getContentRect();
            videoRect = screenInfo.getVideoSize().toRect();
            unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
            rotation = screenInfo.getVideoRotation();
            mDevice.getLayerStack();

            mTargetWidth = videoRect.width();
            mTargetHeight = videoRect.height();
            mRotation = rotation;

            initGL(mTargetWidth,mTargetHeight);

            synchronized ( mDisplayLock ){
                mDisplay = SurfaceHelper.createDisplay("stream_capture");
                mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
                // Passing mRtcHandler makes frame callbacks run on the GL thread, where the
                // texture is bound.
                mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
                // The buffer size matches the converter's target size, so the converter reads a
                // texture of the size it was set up for.
                mSurfaceTexture.setDefaultBufferSize( mTargetWidth, mTargetHeight );
                mInputSurface = new Surface(mSurfaceTexture);

                SurfaceHelper.setDisplaySurface(mDisplay,mInputSurface,rotation,contentRect,unlockedVideoRect);
            }

            imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("opengltoyuv");
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
  
            mIsImageProcessStarted = true;
            // Consumer loop that runs until release clears mIsImageProcessStarted.
            mImageProcessThread = new Thread(() -> {
                android.os.Process.setThreadPriority(-10);
                while (mIsImageProcessStarted) {
                    imageProcess();
                }
            });
            mImageProcessThread.setName("pushFrameThread");

            ALogUtil.d(TAG, "mPushRTCThread start target w:" + mTargetWidth + " h:" + mTargetHeight);
            mImageProcessThread.start();
        } catch (Exception e) {
            // Only clears the recording flag; anything built before the failure stays in place
            // until release.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
        // Set only after a setup that completed, so a failed init reports false and a later call
        // can try again.
        mInited = true;
        return true;
    }

    /**
     * One consumer step, run only on pushFrameThread. It takes at most one queued frame, copies
     * its fields into the shared frame object and delivers it. Without a listener the frame is
     * counted as dropped and never recycled.
     */
    private void imageProcess() {
        FrameInfoManager.FrameInfo rtcFrame;
        try {
            // The 50 ms timeout lets the loop re-check its flag regularly. The interrupt from
            // release ends a wait early.
            rtcFrame = frameInfoQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        rtcFrameStatistics.setBufferType("texturetoyuv");
        if (rtcFrame != null) {
            if (frameAvailableListener != null) {
                frame.buffer = rtcFrame.buffer;
                frame.stride = rtcFrame.stride;
                frame.width = rtcFrame.width;
                frame.height = rtcFrame.height;
                frame.format = rtcFrame.format;
                frame.rotation = rtcFrame.rotation;
                // Converts the capture time from milliseconds to nanoseconds; 1,500 ms becomes
                // 1,500,000,000 ns.
                frame.timestamp = rtcFrame.timeStamp * TimeUnit.MILLISECONDS.toNanos(1);
                frame.captureElapse = rtcFrame.captureElapse;
                frame.convertElapse = rtcFrame.convertElapse;
                frame.extentData = rtcFrame.extentBuffer;
                frame.mSeiDetectId = rtcFrame.seiCheckId;
                frame.mPodRecvDetectNano = rtcFrame.seiOfferTimeNano;
                frame.mPodCapFrameNano = rtcFrame.frameCaptureTimeNano;
                // Conversion start is recorded as the capture time because the texture read begins
                // right after the SEI fields are filled.
                frame.mPodRgb2YuvBeginNano = rtcFrame.frameCaptureTimeNano;
                frame.mPodRgb2YuvEndNano = rtcFrame.frameCaptureConvTimeNano;
                frame.mPodCapFrameIndex = rtcFrame.frameIndex;
                frameAvailableListener.onFrameAvailable(frame);
                //帧序列中只要引用出去,就更换成新帧
                if (lastVideoFrame != null && lastVideoFrame.buffer != null) {
                    frameInfoManager.recycle(lastVideoFrame);
                }
                lastVideoFrame = rtcFrame;
            } else {
                rtcFrameStatistics.dropFrame();
                ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
            }
        }
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, "start");
        // Frames arriving before this call are latched and discarded by the frame callback.
        mIsRecordStarted = true;
    }

    @Override
    public void getHwContext(HWDeviceContext hwDeviceContext) {
        //此方法在SurfaceTexture输出接口不需要实现
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "end");
        // Only gates the frame callback; the threads, the display and the GL state stay alive
        // until release.
        mIsRecordStarted = false;
    }


    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    @Override
    public void changeOversize(int oversizeWidth, int oversizeHeight, int cropMode, boolean isReverseNeeded) {
        ALogUtil.i(TAG, "changeOversize " + isReverseNeeded);
        // The arguments are not used for the rebuild. The runnable reads everything fresh from
        // mDevice's screen info.
        mRotationChanged.set(true);
        mRtcHandler.post(mChangeRotationRunnable);
    }

    @Override
    public boolean updateResolution(int width, int height) {
        // Always reports that the resolution was not changed; reInitText2YUV is the path that
        // resizes the converter.
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableSharpen(boolean enable, String algorithm) {
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {
        // 此实现不需要
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "SurfaceTextureToYUVCapture destory display:" + mDisplay  + " surface:" + mInputSurface);

        // The display and the surface are torn down before the GL objects, so no new frame
        // callback arrives mid-release. They are torn down and cleared under mDisplayLock, so a
        // pending mChangeRotationRunnable finds no display and builds nothing after release.
        synchronized ( mDisplayLock ){
            if (mDisplay != null ) {
                SurfaceHelper.destroyDisplay(mDisplay);
                mDisplay = null;
            }

            if (mInputSurface != null ) {
                mInputSurface.release();
                mInputSurface = null;
            }

            // Clearing the flag ends the loop after the current step. The interrupt cuts short a
            // pending poll, but the thread is not joined.
            if ( mImageProcessThread != null ) {
               mIsImageProcessStarted = false;
               mImageProcessThread.interrupt();
            }

            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }
        // A texture id above 0 means initGL ran, so there is a GL context to tear down on the
        // handler thread.
        if (mTextureIDOES > 0 ) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    ALogUtil.i(TAG, "release opengl " + mTextureIDOES);
                    OpenGLUtils.deleteTexture(mTextureIDOES);
                    // The converter works in this GL context, so it is torn down before the
                    // context is released.
                    if ( mTextureToYUV != null ) {
                        mTextureToYUV.UninitContext();
                        mTextureToYUV = null;
                    }
                    mOpenGLUtils.release();
                }
            });
            blockingRunnable.postAndWait(mRtcHandler, 0);
        }

        if (mRtcHandlerThread != null) {
            // 停止渲染处理线程
            mRtcHandlerThread.quitSafely();
            try {
                mRtcHandlerThread.join();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

   @Override
   public boolean isBlackFrame(GameVideoFrame gVideoFrame) {
        return false;
    }

    @Override
    public void fixedRotation(boolean fixedRotation) {
        mIsFixedRotation = fixedRotation;
    }

    @Override
    public void setStreamStatistics(StreamStatistics statistics) {
        mStreamStatistics = statistics;
    }

    /**
     * Maps a Surface.ROTATION_* constant to the clockwise degrees that undo it: 90→270, 180→180,
     * 270→90, and anything else to 0.
     */
    private int getRotation(int orientation) {
        int rotate = 0;
        switch (orientation) {
            case Surface.ROTATION_90:
                rotate = 270;
                break;
            case Surface.ROTATION_180:
                rotate = 180;
                break;
            case Surface.ROTATION_270:
                rotate = 90;
                break;
            default:
                rotate = 0;
                break;
        }
        return rotate;
    }

    /**
     * Unlike getRotation, both quarter turns map to 270, and 0, 180 and unknown values map to 0.
     */
    public int getRtcRotation(int orientation) {
        int rotate = 0;
        switch (orientation) {
            case Surface.ROTATION_90:
                rotate = 270;
                break;
            case Surface.ROTATION_270:
                rotate = 270;
                break;
            default:
                rotate = 0;
                break;
        }
        return rotate;
    }

    private Runnable mChangeRotationRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the flag atomically, so among several posted copies only the first one
            // rebuilds.
            if(mRotationChanged.getAndSet(false)) {
                Rect videoRect;
                Rect contentRect;
                Rect unlockedVideoRect;
                int rotation;

                int maxRetry = 3;
                int count = 0;

                // Waits at most three 5 ms sleeps for init to publish the display, then checks
                // again under the lock.
                while (mDisplay == null && count < maxRetry )  {
                    count ++;
                    try {
                        Thread.sleep(5);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                synchronized ( mDisplayLock ){
                    if (mDisplay == null) {
                        ALogUtil.e(TAG, "invalid display");
                        return;
                    }
                    //释放原始display
                    SurfaceHelper.destroyDisplay(mDisplay);

                    ScreenInfo screenInfo = mDevice.getScreenInfo();
                    contentRect = screenInfo.getContentRect();
                    videoRect = screenInfo.getVideoSize().toRect();
                    unlockedVideoRect = screenInfo.getUnlockedVideoSize().toRect();
                    rotation = screenInfo.getVideoRotation();

                    //重置虚拟屏幕参数
                    mDisplay = SurfaceHelper.createDisplay("stream_capture");

                    if (mInputSurface != null) {
                        mInputSurface.release();
                    }
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }

                    // The new SurfaceTexture reuses the same OES texture, so the frame callback
                    // and the converter need no change. Only the buffer size follows the new video
                    // size.
                    mSurfaceTexture = new SurfaceTexture(mTextureIDOES);
                    mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
                    mSurfaceTexture.setDefaultBufferSize(videoRect.width(), videoRect.height());
                    mInputSurface = new Surface(mSurfaceTexture);

                    SurfaceHelper.setDisplaySurface(mDisplay,mInputSurface,rotation,contentRect,unlockedVideoRect);

                    // Written on the handler thread that also runs the frame callback, so the next
                    // frame uses the new rotation.
                    mRotation = rotation;
                }

                ALogUtil.i(TAG, "mRotation " + mRotation);
            }
        }
    };




    //通过重置的方式修改传入的数据格式大小,适配解决最终输出的视频格式大小
    void reInitText2YUV(int width,int height) {
        // Posted to the GL thread so the converter is swapped between two frame callbacks and
        // never during a conversion. The caller does not wait for it.
        mRtcHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                ALogUtil.i(TAG, "updateResolution width " + width + " height " + height + " cropMode " + mCropMode);
                initTextToYUV(width,height);
                ALogUtil.i(TAG, "updateResolution success ealeasp time " + (System.currentTimeMillis() - startTime) );
            }
        });
    }

}
