package com.android.cloudgame.utils;

import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands in for the native library yuv-utils (YuvUtils): the conversions the captures call,
 * computed in Java. RGBA goes to I420 with BT.601 video-range coefficients, one U and V for each
 * 2x2 block. A HardwareBuffer can't be read on this host, so its conversion fails (-1).
 * Buffers are read and written from index 0, as native code sees them.
 */
@Implements(value = YuvUtils.class, isInAndroidSdk = false)
public class ShadowYuvUtils {
    /**
     * Luma at or below this counts as black (video-range black is 16).
     */
    private static final int BLACK_LUMA = 32;

    /**
     * width is the source row length in pixels (padding included), dst_width the image width; flip
     * turns the image upside down.
     */
    @Implementation
    protected static int nativeRGBAToI420(ByteBuffer rgba, int width, int height, int dst_width, ByteBuffer dst, boolean flip) {
        int ySize = dst_width * height;
        int uvWidth = dst_width / 2;
        for (int y = 0; y < height; y++) {
            int row = (flip ? height - 1 - y : y) * width * 4;
            for (int x = 0; x < dst_width; x++) {
                int p = row + x * 4;
                dst.put(y * dst_width + x, (byte) luma(rgba.get(p) & 0xff, rgba.get(p + 1) & 0xff, rgba.get(p + 2) & 0xff));
            }
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < uvWidth; x++) {
                int r = 0, g = 0, b = 0;
                for (int i = 0; i < 4; i++) {
                    int sy = 2 * y + i / 2;
                    int p = ((flip ? height - 1 - sy : sy) * width + 2 * x + i % 2) * 4;
                    r += rgba.get(p) & 0xff;
                    g += rgba.get(p + 1) & 0xff;
                    b += rgba.get(p + 2) & 0xff;
                }
                r = (r + 2) / 4;
                g = (g + 2) / 4;
                b = (b + 2) / 4;
                int i = y * uvWidth + x;
                dst.put(ySize + i, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dst.put(ySize + ySize / 4 + i, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
        return 0;
    }

    @Implementation
    protected static int nativeHardwareBufferToI420(HardwareBuffer hardwareBuffer, ByteBuffer dst) {
        return -1;
    }

    /**
     * True when at least threshold (a fraction) of the width x height luma bytes are black.
     */
    @Implementation
    protected static boolean nativeIsGrayFullBlack(byte[] gray, int width, int height, float threshold) {
        return isBlack(ByteBuffer.wrap(gray), width * height, threshold);
    }

    @Implementation
    protected static int nativeDumpByteBuffer(String path, ByteBuffer buffer, long offset, long size, boolean append) {
        ByteBuffer bytes = buffer.duplicate();
        bytes.limit((int) (offset + size)).position((int) offset);
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.getChannel().write(bytes);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static boolean isBlack(ByteBuffer luma, int count, float threshold) {
        int black = 0;
        for (int i = 0; i < count; i++) {
            if ((luma.get(i) & 0xff) <= BLACK_LUMA) {
                black++;
            }
        }
        return count > 0 && black >= threshold * count;
    }

    private static int luma(int r, int g, int b) {
        return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    }
}
