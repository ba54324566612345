package com.android.cloudgame.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CaptureUtilsTest {

    @Test
    public void rgbaToI420ConvertsRowsWithPadding() {
        // 4x2 image in rows of 6 pixels (the capture passes the padded row length): red on the
        // left half, white on the right, padding black.
        ByteBuffer rgba = ByteBuffer.allocateDirect(6 * 2 * 4);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                int p = (y * 6 + x) * 4;
                rgba.put(p, (byte) 255).put(p + 1, (byte) (x < 2 ? 0 : 255)).put(p + 2, (byte) (x < 2 ? 0 : 255));
            }
        }
        ByteBuffer i420 = ByteBuffer.allocateDirect(4 * 2 * 3 / 2);

        YuvUtils.rgbaToI420(rgba, 6, 2, 4, i420, false);

        byte[] out = new byte[12];
        i420.get(0, out);
        assertArrayEquals(new byte[]{82, 82, (byte) 235, (byte) 235, 82, 82, (byte) 235, (byte) 235,
                90, (byte) 128, (byte) 240, (byte) 128}, out);
    }

    @Test
    public void postAndWaitRunsOnHandlerThreadBeforeReturning() throws Exception {
        HandlerThread thread = new HandlerThread("blocking");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        Thread[] ranOn = new Thread[2];
        try {
            assertTrue(new BlockingRunnable(() -> {
                try {
                    Thread.sleep(100); // the caller must still be waiting when this ends
                } catch (InterruptedException ignored) {
                }
                ranOn[0] = Thread.currentThread();
                // From the handler's own thread it runs at once instead of waiting on itself.
                new BlockingRunnable(() -> ranOn[1] = Thread.currentThread()).postAndWait(handler, 0);
            }).postAndWait(handler, 0));
            assertSame(thread, ranOn[0]);
            assertSame(thread, ranOn[1]);
        } finally {
            thread.quitSafely();
        }
    }
}
