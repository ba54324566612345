/*
 * Creates a display through SurfaceHelper whose output surface belongs to an RGBA ImageReader,
 * converts each captured image to I420 and hands it to the IFrameAvailableListener given to init.
 * The work is split over two threads: the acquire HandlerThread receives images and converts them
 * into pooled FrameInfo buffers, and the ImageProcess thread takes them from a deque bounded to
 * six and wraps them as GameVideoFrame. init must run before start; start and stop only toggle
 * whether images are converted, while release tears down the threads, reader and display.
 * changeOversize resizes capture by a full release and re-init, and getDisplayProjectionArea
 * decides which screen area lands in the reader.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BytedanceFrameCapture implements IFrameCapture {
    private static final String TAG = "BytedanceFrameCapture";
    private static volatile BytedanceFrameCapture instance;

    private Context context;

    private ImageReader mImageReader;
    private IFrameAvailableListener frameAvailableListener;
    /**
     * Set by start and cleared by stop; while false, images are closed unconverted on the acquire
     * thread.
     */
    private volatile boolean mIsRecordStarted = false;
    /**
     * Loop condition of the ImageProcess thread; release clears it before interrupting that
     * thread.
     */
    private volatile boolean mIsImageProcessStarted = false;

    /**
     * Capacity shared by the frame deque and the FrameInfo pool, so at most six converted frames
     * wait for the process thread.
     */
    private final int i420BufferSize = 6;
    private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue =
            new LinkedBlockingDeque<>(i420BufferSize);
    private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);
    private ImageAcquireHandler mImageAcquireHandler;
    private HandlerThread mImageAcquireThread;
    private IBinder mDisplay;
    private Surface mInputSurface = null;
    private boolean mIsEnableRotation = true;
    private Thread mImageProcessThread = null;

    private FrameInfoManager.FrameStatistics imageReaderFrameStatistics, rtcFrameStatistics;
    /**
     * Frame last handed to the listener; it goes back to the pool only once the next frame has
     * been delivered.
     */
    private FrameInfoManager.FrameInfo lastVideoFrame = null;

    /**
     * Dump budget: at most this many frame pairs are written per start while the dump property is
     * on.
     */
    private int mMaxFrameDump = 100;

    /**
     * Set by the image-available callback and read again during conversion to measure
     * captureElapse.
     */
    private long captureStart = System.currentTimeMillis();
    private boolean mInvert = false;
    private int mRealTimeFps;

    /**
     * Oversize is the video area placed on the display and target is the ImageReader size; both
     * start from ScreenUtils sizes and are replaced by changeOversize.
     */
    private int mOversizeWidth = ScreenUtils.getOverrideSize().x;
    private int mOversizeHeight = ScreenUtils.getOverrideSize().y;
    private int mTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mTargetHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * 0 sizes the reader to the physical screen and centres the oversize area in it; any other
     * value sizes the reader to the oversize itself.
     */
    private int mCropMode = 0;

    private BytedanceFrameCapture() {

    }

    /**
     * Double-checked lazy singleton; the instance field is volatile, so the outer null check never
     * sees a partly constructed instance.
     */
    public static BytedanceFrameCapture getInstance() {
        if (instance == null) {
            synchronized (BytedanceFrameCapture.class) {
                if (instance == null) {
                    instance = new BytedanceFrameCapture();
                }
            }
        }
        return instance;
    }


    /**
     * True only for 90 or 270, the rotation in degrees.
     */
    private static boolean isDeviceRotated(int rotation) {
        return (rotation == 90) || (rotation == 270);
    }

    private static void dumpFrame(ByteBuffer rgbaFrame, ByteBuffer i420Frame) {
        String dumpRGBAFile = "/sdcard/dump.rgba";
        String dumpI420File = "/sdcard/dump.i420";
        DumpHelper.dumpByteBuffer(rgbaFrame, dumpRGBAFile, true);
        DumpHelper.dumpByteBuffer(i420Frame, dumpI420File, true);
    }

    private static void dumpFrame(HardwareBuffer hardwareBuffer, ByteBuffer i420Frame) {
        String dumpRGBAFile = "/sdcard/dump.rgba";
        String dumpI420File = "/sdcard/dump.i420";
        DumpHelper.dumpHardwareBuffer(hardwareBuffer, dumpRGBAFile, true);
        DumpHelper.dumpByteBuffer(i420Frame, dumpI420File, true);
    }

    /**
     * Read on every converted frame, so setting persist.sys.dump to true or 1 takes effect without
     * restarting capture.
     */
    private static boolean isDump() {
        String enable = SystemProperties.get("persist.sys.dump", "");
        return "true".equals(enable) || "1".equals(enable);
    }

    private Runnable mFrameRateRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private class ImageAcquireHandler extends Handler {
        public ImageAcquireHandler(Looper loop) {
            super(loop);
        }

    }

    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        this.context = context;
        this.frameAvailableListener = listener;
        return displayInit();
    }


    /**
     * Can run again after release: the acquire thread and handler are recreated only when release
     * has nulled them. Returns false when setup throws, after stop is called.
     */
    private boolean displayInit() {
        if (mImageAcquireThread == null) {
            // Priority -10 is higher than the default of 0, favouring image callbacks over
            // ordinary threads.
            mImageAcquireThread = new HandlerThread("BytedanceFrameCaptureThread", -10);
            mImageAcquireThread.start();
        }
        if (mImageAcquireHandler == null) {
            mImageAcquireHandler = new ImageAcquireHandler(mImageAcquireThread.getLooper());
        }

        try {
            // Up to 30 images may be held at once; images are closed on the acquire thread after
            // conversion, or unconverted while recording is off.
            mImageReader = ImageReader.newInstance(mTargetWidth, mTargetHeight,
                    PixelFormat.RGBA_8888, 30);
            mDisplay = SurfaceHelper.createDisplay("bytedance_capture");
            mInputSurface = mImageReader.getSurface();
            Rect layerStackRect = new Rect();
            Rect displayRect = new Rect();
            getDisplayProjectionArea(layerStackRect, displayRect);
            // The third argument is 1 when the screen is rotated 90 or 270 degrees, otherwise 0.
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface,
                    isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, layerStackRect,
                    displayRect);
            imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("ImageReader");
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");
            /* 清空 frameInfoQueue */
            while (null != frameInfoQueue.peek()) {
                try {
                    // peek has just seen an element, so take returns at once; this drops frames
                    // left from an earlier session before new images arrive.
                    frameInfoQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mImageReader.setOnImageAvailableListener((ImageReader reader) -> {
                // The callback runs on the acquire handler and the conversion it posts runs on the
                // same looper, so captureStart is written and read on one thread.
                captureStart = System.currentTimeMillis();
                onImageAvailable(reader.acquireNextImage());
            }, mImageAcquireHandler);
            SurfaceHelper.repaintEverything();

            mIsImageProcessStarted = true;
            // Started last, after the deque is emptied and the image listener is registered.
            mImageProcessThread = new Thread(() -> {
                    /* 提高 RTC 图像处理线程优先级 */
                    android.os.Process.setThreadPriority(-10);
                    while (mIsImageProcessStarted) {
                        try {
                            imageProcess();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } ,"ImageProcess");
            mImageProcessThread.start();
        } catch (Exception e) {
            // stop only clears the recording flag; the method then reports failure.
            stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            return false;
        }
        return true;
    }

    private void onImageAvailable(Image image) {
        if (mImageAcquireHandler != null) {
            mImageAcquireHandler.post(() -> {

                if (image == null) return;

                /* IMG
                 * 获取之后，如果未进行 rtc 视频录制，直接释放 */
                if (!mIsRecordStarted) {
                    image.close();
                    return;
                }

                int width = image.getWidth();
                int dst_width = width;
                int height = image.getHeight();
                try {
                    // Source width including the row padding, in pixels
                    int pixelStride = image.getPlanes()[0].getPixelStride();
                    int rowStride = image.getPlanes()[0].getRowStride();
                    // Example: width 1080, pixelStride 4 and rowStride 4352 give 32 bytes of
                    // padding, so width becomes 1088 source pixels per row while dst_width stays
                    // 1080. If the planes can't be read, width stays the image width.
                    int rowPadding = rowStride - pixelStride * width;
                    width = width + rowPadding / pixelStride;
                } catch (Exception ee) {
                }
                int format = image.getFormat();
                // I420 holds a full-size Y plane plus quarter-size U and V planes: 1080x1920 gives
                // 2073600 + 2 x 518400 = 3110400 bytes.
                int bufferSize = dst_width * height * 3 / 2;
                Object inputBuffer = null;
                // Falls back to the HardwareBuffer when the plane buffer can't be read; the two
                // paths are told apart by instanceof below.
                try {
                    inputBuffer = image.getPlanes()[0].getBuffer();
                } catch (Exception ee) {
                    inputBuffer = image.getHardwareBuffer();
                }

                // When the pool has nothing to give, a fresh FrameInfo is made.
                FrameInfoManager.FrameInfo i420Frame = frameInfoManager.obtain();
                if (i420Frame == null) {
                    i420Frame = new FrameInfoManager.FrameInfo();
                }

                /* 分配 i420 内存 */
                if (i420Frame.buffer == null || i420Frame.buffer.capacity() != bufferSize) {
                    // Pooled buffers are reused only at the exact size; a resolution change
                    // reallocates.
                    i420Frame.buffer = ByteBuffer.allocateDirect(bufferSize);
                }

                i420Frame.stride = dst_width;
                i420Frame.width = dst_width;
                i420Frame.height = height;
                i420Frame.format = GameVideoFrame.PixelFormat.I420;
                // With rotation disabled, frames carry rotation 0.
                i420Frame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                long procStart = System.currentTimeMillis();
                // Time from the latest image-available callback to the start of conversion;
                // captureStart then moves to now.
                long captureElapse = procStart - captureStart;
                captureStart = procStart;
                i420Frame.captureElapse = captureElapse;

                boolean procSuccess = true;
                if (inputBuffer != null) {
                    if (inputBuffer instanceof ByteBuffer) {
                        YuvUtils.rgbaToI420(
                                (ByteBuffer) inputBuffer,
                                width,
                                height,
                                dst_width,
                                i420Frame.buffer,
                                mInvert);
                        // Each dumped frame uses up one unit of the budget that start resets.
                        if (isDump() && mMaxFrameDump > 0) {
                            mMaxFrameDump--;
                            dumpFrame((ByteBuffer) inputBuffer, i420Frame.buffer);
                        }
                        imageReaderFrameStatistics.setBufferType("ByteBuffer");
                    } else if (inputBuffer instanceof HardwareBuffer) {
                        YuvUtils.hardwareBufferToI420((HardwareBuffer) inputBuffer, i420Frame.buffer);
                        if (isDump() && mMaxFrameDump > 0) {
                            mMaxFrameDump--;
                            dumpFrame((HardwareBuffer) inputBuffer, i420Frame.buffer);
                        }
                        imageReaderFrameStatistics.setBufferType("HardwareBuffer");
                    } else {
                        ALogUtil.e(TAG, "Unsupported image buffer.");
                        procSuccess = false;
                    }
                } else {
                    procSuccess = false;
                }
                i420Frame.convertElapse = System.currentTimeMillis() - procStart;

                // Deque entry time; imageProcess adds the wait from here onto captureElapse.
                i420Frame.timeStamp = System.currentTimeMillis();
                // A failed conversion is not queued; like a frame the full queue refuses, it is
                // counted as dropped and goes back to the pool.
                if (!procSuccess || !frameInfoQueue.offer(i420Frame)) {
                    imageReaderFrameStatistics.dropFrame();
                    frameInfoManager.recycle(i420Frame);
                } else {
                    imageReaderFrameStatistics.onFrame();
                }

                /* IMG
                 * 转换完成后，释放 image */
                image.close();
            });
        }
    }

    private void imageProcess() throws InterruptedException {
        // Blocks until a frame is queued; an interrupt from release ends the wait with
        // InterruptedException, which breaks the loop.
        FrameInfoManager.FrameInfo i420Frame = frameInfoQueue.take();
        long procStart = System.currentTimeMillis();
        long cacheElapse = procStart - i420Frame.timeStamp;
        // captureElapse grows by the time the frame waited in the deque.
        i420Frame.captureElapse = i420Frame.captureElapse + cacheElapse;
        rtcFrameStatistics.setBufferType("I420");
        // A missing listener or buffer counts as a dropped RTC frame and nothing is delivered.
        if (i420Frame.buffer == null || frameAvailableListener == null) {
            rtcFrameStatistics.dropFrame();
            ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
            return;
        }

        GameVideoFrame frame = new GameVideoFrame();
        frame.buffer = i420Frame.buffer;
        frame.stride = i420Frame.stride;
        frame.width = i420Frame.width;
        frame.height = i420Frame.height;
        frame.format = GameVideoFrame.PixelFormat.I420;
        frame.rotation = i420Frame.rotation;
        frame.captureElapse = i420Frame.captureElapse;
        frame.convertElapse = i420Frame.convertElapse;
        // Milliseconds times 1000000 gives nanoseconds, so 1500 ms becomes 1500000000.
        frame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1);
        frameAvailableListener.onFrameAvailable(frame);

        // Recycling lags one frame behind, so the buffer just given to the listener stays out of
        // the pool until the following frame is delivered.
        if (lastVideoFrame != null) {
            if (lastVideoFrame.buffer != null) {
                frameInfoManager.recycle(lastVideoFrame);
            }
        }
        lastVideoFrame = i420Frame;
        rtcFrameStatistics.onFrame();
    }

    @Override
    public void getHwContext(HWDeviceContext ctx) {

    }

    @Override
    public void start() {
        // Each start also refills the dump budget.
        mIsRecordStarted = true;
        mMaxFrameDump = 100;
    }


    @Override
    public void stop() {
        mIsRecordStarted = false;
    }

    @Override
    public void changeOversize(int w, int h, int cropMode, boolean lockOrientation) {
        ALogUtil.i(TAG, String.format("Change oversize to [%dx%d]", w, h));
        // A zero width or height keeps the current oversize, so changeOversize(0, 0, mode, lock)
        // only changes the crop mode and rebuilds.
        if (0 == w || 0 == h) {
            w = mOversizeWidth;
            h = mOversizeHeight;
        }

        mCropMode = cropMode;
        mOversizeWidth = w;
        mOversizeHeight = h;
        mTargetWidth = w;
        mTargetHeight = h;

        // Crop mode 0 keeps the reader at the physical screen size.
        if (0 == cropMode) {
            mTargetWidth = ScreenUtils.getPhysicalSize().x;
            mTargetHeight = ScreenUtils.getPhysicalSize().y;
        }

        // The reader size is fixed when it is created, so a new size needs a full teardown and
        // re-init.
        release();
        displayInit();

        // The projection is computed again from the fields set above and applied to the new
        // display.
        Rect layerStackRect = new Rect();
        Rect displayRect = new Rect();
        getDisplayProjectionArea(layerStackRect, displayRect);
        SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface,
                isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, layerStackRect,
                displayRect);
        SurfaceHelper.repaintEverything();
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {

    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {

    }

    @Override
    public void enableSharpen(boolean enable, String sharpenParam) {

    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }


    @Override
    public void fixedRotation(boolean fixedRotation) {

    }

    @Override
    public void release() {
        // Order matters: the cleared flag plus the interrupt end the process thread's blocking
        // take, then the acquire looper quits after its posted work, and only after both joins are
        // the reader and display freed.
        mIsImageProcessStarted = false;
        if (null != mImageProcessThread) {
            mImageProcessThread.interrupt();
            try {
                mImageProcessThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mImageProcessThread = null;
        }

        if (mImageAcquireThread != null) {
            mImageAcquireThread.quitSafely();
            try {
                mImageAcquireThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mImageAcquireThread = null;
        }
        // Nulled so displayInit builds a new handler on the new thread, and so onImageAvailable
        // posts nothing meanwhile.
        mImageAcquireHandler = null;
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (null != mDisplay) {
            SurfaceHelper.destroyDisplay(mDisplay);
        }
        if (null != mInputSurface) {
            mInputSurface.release();
        }
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        return false;
    }

    private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect) {
        int fullWidth;
        int fullHeight;
        // Crop mode 0 centres the video inside the physical screen; otherwise the full area equals
        // the oversize and both offsets are 0.
        if (0 == mCropMode) {
            fullWidth = ScreenUtils.getPhysicalSize().x;
            fullHeight = ScreenUtils.getPhysicalSize().y;
        } else {
            fullWidth = mOversizeWidth;
            fullHeight = mOversizeHeight;
        }

        int videoWidth = mOversizeWidth;
        int videoHeight = mOversizeHeight;
        // Both sizes swap when rotated, so width and height follow the current screen orientation.
        if (ScreenUtils.isDeviceRotated()){
            int tmp = fullWidth;
            fullWidth = fullHeight;
            fullHeight = tmp;
            tmp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tmp;
        }

        // Example: physical 1080x2400, oversize 1080x1920, crop mode 0 and no rotation give
        // offsets 0 and 240, layerStackRect (0,0,1080,1920) and displayRect (0,240,1080,2160).
        int offsetWidth = (fullWidth - videoWidth) / 2;
        int offsetHeight = (fullHeight - videoHeight) / 2;

        //left, top, right, bottom
        layerStackRect.set(new Rect(0, 0, videoWidth, videoHeight));
        displayRect.set(new Rect(offsetWidth, offsetHeight, offsetWidth + videoWidth, offsetHeight + videoHeight));
        ALogUtil.i(TAG, "getDisplayProjectionArea layerStackRect:" + layerStackRect.toString()
                + "displayRect:" + displayRect.toString());
    }
}
