package com.android.streamingengine.Bytedance;

import android.graphics.Point;

import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.ShadowYuvUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the native library frame_capture (FrameCaptureNative), a capture device with no
 * screen behind it. Once started it has a frame ready 30 times a second and says so through
 * postEventFromNative, as the native side does; nativeUpdateImage then fills the frame: I420 of
 * the asked resolution (the override size until one is asked), a gray ramp that moves each frame.
 * The rest (GPU context, rotation, oversize) stay Robolectric's no-ops.
 */
@Implements(value = FrameCaptureNative.class, isInAndroidSdk = false)
public class ShadowFrameCaptureNative {
    private static final long FRAME_INTERVAL_MS = 33;

    @RealObject
    private FrameCaptureNative mReal;
    private ScheduledExecutorService mTimer;
    private int mWidth;
    private int mHeight;
    private ByteBuffer mBuffer;
    private int mFrameCount;

    @Implementation
    protected synchronized void nativeInit() {
        Point size = ScreenUtils.getOverrideSize();
        mWidth = size.x & ~1;
        mHeight = size.y & ~1;
    }

    @Implementation
    protected synchronized void nativeStart() {
        if (mTimer != null) {
            return;
        }
        mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "frame_capture");
            thread.setDaemon(true);
            return thread;
        });
        mTimer.scheduleAtFixedRate(() -> ReflectionHelpers.callInstanceMethod(mReal, "postEventFromNative"),
                0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected synchronized void nativeStop() {
        if (mTimer != null) {
            mTimer.shutdownNow();
            mTimer = null;
        }
    }

    @Implementation
    protected void nativeRelease() {
        nativeStop();
    }

    @Implementation
    protected synchronized boolean nativeUpdateImage(GameVideoFrame frame) {
        long start = System.currentTimeMillis();
        int ySize = mWidth * mHeight;
        if (mBuffer == null || mBuffer.capacity() != ySize * 3 / 2) {
            mBuffer = ByteBuffer.allocateDirect(ySize * 3 / 2);
        }
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                mBuffer.put(y * mWidth + x, (byte) (16 + (x + y + mFrameCount) % 220));
            }
        }
        for (int i = ySize; i < mBuffer.capacity(); i++) {
            mBuffer.put(i, (byte) 128);
        }
        mFrameCount++;
        frame.buffer = mBuffer;
        frame.format = GameVideoFrame.PixelFormat.I420;
        frame.width = mWidth;
        frame.height = mHeight;
        frame.stride = mWidth;
        frame.captureElapse = System.currentTimeMillis() - start;
        return true;
    }

    @Implementation
    protected synchronized boolean nationUpdateResolution(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        mWidth = width & ~1;
        mHeight = height & ~1;
        return true;
    }

    @Implementation
    protected boolean nativeIsBlackFrame(GameVideoFrame frame) {
        return frame.buffer != null && ShadowYuvUtils.isBlack(frame.buffer, frame.stride * frame.height, 1f);
    }
}
