/*
 * Bridges a native frame-capture library to a frame listener through a single shared instance and
 * one worker thread. The lifecycle calls (init, start, stop, release) each run their native
 * counterpart on that worker thread and block the caller until it finishes, so native state is
 * touched from one thread. When a message reaches the worker, it pulls the next image into one
 * reused frame object, stamps time and rotation, reports statistics and hands the frame to the
 * listener. init must come before start because it sets the listener the worker calls, and after
 * release, init builds a new worker thread.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FrameCaptureNative implements IFrameCapture {
    private static final String TAG = "FrameCaptureNative";

    private Context mContext;
    private IFrameAvailableListener mFrameAvailableListener;
    /**
     * One frame object is filled and handed out for every frame, so a listener that keeps a
     * reference sees it overwritten by the next frame.
     */
    private GameVideoFrame mGameFrame = new GameVideoFrame();
    private static FrameCaptureNative mInstance;
    private boolean mIsEnableRotation = false;
    private boolean mIsFixedRotation;
    private HandlerThread mPushFrameThread = new HandlerThread("pushFrameThread");
    private Handler mHandler;
    private StreamStatistics mStreamStatistics;

    static {
        System.loadLibrary("frame_capture");
    }

    /**
     * Lazily creates the instance, checking again inside the class lock so two racing first
     * callers end up with the same object.
     */
    public static FrameCaptureNative getInstance() {
        if (null == mInstance) {
            synchronized (FrameCaptureNative.class) {
                if (null == mInstance) {
                    mInstance = new FrameCaptureNative();
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts the worker thread at construction so the handler can bind to its looper right away.
     */
    private FrameCaptureNative() {
        mPushFrameThread.start();
        mHandler = new Handler(mPushFrameThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A frame is delivered only when the native call reports that it filled the frame;
                // otherwise the message is dropped silently.
                if (nativeUpdateImage(mGameFrame)) {
                    if (mStreamStatistics != null) {
                        mStreamStatistics.onCaptureFrame(mGameFrame.captureElapse, mGameFrame.width, mGameFrame.height);
                    }

                    // Wall-clock milliseconds times 1000 gives microseconds, e.g. 1700 ms becomes
                    // 1700000.
                    mGameFrame.timestamp = System.currentTimeMillis() * 1000;
                    // With fixed rotation, an enabled rotation reports 270 degrees regardless of
                    // the screen; otherwise the current screen rotation is used. With rotation
                    // disabled, both branches give 0.
                    if (mIsFixedRotation) {
                        mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                    } else {
                        mGameFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                    }
                    mFrameAvailableListener.onFrameAvailable(mGameFrame);
                }

            }
        };
    }


    public native void nativeInit();

    public native void nativeStart();

    public native void nativeStop();

    public native long nativeGetContext();

    public native boolean nativeUpdateImage(GameVideoFrame gameVideoFrame);

    public native void nativeEnableRotation(boolean enable);

    public native void nativeChangeOversize(int width, int height, int SubType);

    public native boolean nationUpdateResolution(int width, int height);

    public native void nativeRelease();

    public native boolean nativeIsBlackFrame(GameVideoFrame gameVideoFrame);

    /**
     * Queues an empty message for the worker thread, which triggers one pull-and-deliver pass; any
     * exception from posting is logged, not thrown.
     */
    private void postEventFromNative() {
        try {
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            ALogUtil.e(TAG, "postEventFromNative " + e.toString());
        }
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener frameAvailableListener) {
        mContext = context;
        mFrameAvailableListener = frameAvailableListener;
        // The thread is null only after release, so this rebuilds the worker and its handler, with
        // the same per-frame logic, before native init runs.
        if (mPushFrameThread == null) {
            ALogUtil.i(TAG, "will start push frame thread");
            mPushFrameThread = new HandlerThread("pushFrameThread");
            mPushFrameThread.start();
            mHandler = new Handler(mPushFrameThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (nativeUpdateImage(mGameFrame)) {
                        if (mStreamStatistics != null) {
                            mStreamStatistics.onCaptureFrame(mGameFrame.captureElapse, mGameFrame.width, mGameFrame.height);
                        }

                        mGameFrame.timestamp = System.currentTimeMillis() * 1000;
                        if (mIsFixedRotation) {
                            mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                        } else {
                            mGameFrame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                        }
                        mFrameAvailableListener.onFrameAvailable(mGameFrame);
                    }

                }
            };
        }

        BlockingRunnable mInitRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeInit();
            }
        });
        // Blocks until nativeInit has run on the worker thread; the method reports true whatever
        // the native outcome.
        mInitRunnable.postAndWait(mHandler, 0);
        return true;
    }

    @Override
    public void start() {
        BlockingRunnable mStartRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeStart();
            }
        });
        mStartRunnable.postAndWait(mHandler, 0);
    }

    @Override
    public void getHwContext(HWDeviceContext deviceContext) {
        if (null != deviceContext) {
            deviceContext.cuCtx = nativeGetContext();
        }
    }


    @Override
    public void stop() {
        BlockingRunnable mStopRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeStop();
            }
        });
        mStopRunnable.postAndWait(mHandler, 0);
    }

    @Override
    public void changeOversize(int width, int height, int SubType, boolean lockOrientation) {
        int overwidth = width;
        int overHeight = height;
        // If either dimension is 0, both are replaced by the screen override size. For example,
        // (0, 1080) uses the override width and height together and never mixes in the given 1080.
        if (0 == overwidth || 0 == overHeight) {
            overwidth = ScreenUtils.getOverrideSize().x;
            overHeight = ScreenUtils.getOverrideSize().y;
        }
        nativeChangeOversize(overwidth, overHeight, SubType);
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return nationUpdateResolution(width, height);
    }

    @Override
    public void enableRotation(boolean enable) {
        ALogUtil.d(TAG, "enableRotation = " + enable);
        // The flag is kept here as well because the worker thread reads it when it sets each
        // frame's rotation.
        mIsEnableRotation = enable;
        nativeEnableRotation(enable);
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableSharpen(boolean enable, String sharpenConfig) {
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {
    }

    @Override
    public void release() {
        BlockingRunnable mReleaseRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                nativeRelease();
            }
        });
        // Native resources are released on the worker thread before it quits; quitSafely then lets
        // already queued messages finish, and clearing the field tells init to build a new thread.
        mReleaseRunnable.postAndWait(mHandler, 0);

        if (mPushFrameThread != null) {
            ALogUtil.i(TAG, "will quit push frame thread");
            mPushFrameThread.quitSafely();
            mPushFrameThread = null;
        }
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame gameVideoFrame) {
        boolean isBlack = false;
        // Detection runs only when this debug property is true; otherwise every frame is reported
        // as not black.
        if (SystemProperties.getBoolean("debug.game.encode.blackframedetect", false)) {
            isBlack = nativeIsBlackFrame(gameVideoFrame);
        }
        ALogUtil.d(TAG, "isBlackFrame？ret = " + isBlack);
        return isBlack;
    }

    @Override
    public void fixedRotation(boolean isFixed) {
        ALogUtil.d(TAG, "fixedRotation fixed = " + isFixed);
        // The worker thread reads this on the next frame to choose between the fixed 270-degree
        // rotation and the screen rotation.
        mIsFixedRotation = isFixed;
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }
}
