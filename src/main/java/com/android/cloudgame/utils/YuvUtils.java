/*
 * Provides static image-format helpers, each forwarding its arguments unchanged to a native method
 * in the yuv-utils library: RGBA and hardware-buffer conversion, NV21 repacking, I420 mirror,
 * rotate, scale and padding, colour checks and file dumps. No state is kept between calls, and
 * every result goes into a buffer, an array or a file that the caller names.
 */
package com.android.cloudgame.utils;

import android.hardware.HardwareBuffer;

import java.nio.ByteBuffer;

public class YuvUtils {

    static {
        // If loading fails, the error escapes class initialisation, and every later use of
        // YuvUtils then fails with NoClassDefFoundError instead of retrying the load.
        System.loadLibrary("yuv-utils");
    }

    /**
     * The public wrappers below add no checks, so null buffers, undersized destinations or bad
     * sizes reach native code exactly as given.
     */
    private static native int nativeRGBAToI420(ByteBuffer rgba, int width, int height, int dst_width, ByteBuffer dst, boolean flip);
    private static native int nativeHardwareBufferToI420(HardwareBuffer hardwareBuffer, ByteBuffer dst);
    private static native int nativeNV21ToNV12(byte[] src, byte[] dst, int width, int height);
    private static native int nativeNV21ToI420(byte[] src, byte[] dst, int width, int height);
    private static native void nativeDumpHardwareBuffer(HardwareBuffer hardwareBuffer, String file_path, boolean append);
    private static native boolean nativeIsGrayFullBlack(byte[] gray, int width, int height, float threshold);
    private static native boolean nativeIsRGBASingleColor(ByteBuffer rgba, int width, int height, int color);

    private static native int nativeI420Mirror(ByteBuffer yuv, byte[] out, int width, int height);
    private static native int nativeI420Rotate(ByteBuffer yuv, ByteBuffer dst, int width, int height, int adjust_direction);
    private static native int nativeI420RotateByteBuffer(ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, ByteBuffer dst, int width, int height, int adjust_direction);
    private static native int nativeI420RotateByteBufferWithStride(ByteBuffer srcY, int strideY, ByteBuffer srcU, int strideU, ByteBuffer srcV, int strideV, ByteBuffer dst, int width, int height, int adjust_direction);
    private static native int nativeI420Scale(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);
    private static native int nativeI420Padding(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    private static native int nativeDumpByteBuffer(String path, ByteBuffer buffer, long offset, long size, boolean append);
    private static native int nativeDumpImageBuffer(String path, ByteBuffer buffer, int stride, int width, int height, boolean append);

    private static native int nativeRGBAToNV12(ByteBuffer rgba, int width, int height, int dst_width, ByteBuffer dst, boolean flip);
    private static native int nativeHardwareBufferToNV12(HardwareBuffer hardwareBuffer, ByteBuffer dst);

    /**
     * An I420 frame is a full Y plane plus quarter-size U and V planes, so 640×480 takes 307200 +
     * 2 × 76800 = 460800 bytes. dst_width is passed separately from width.
     */
    public static int rgbaToI420(ByteBuffer rgba, int width, int height, int dst_width, ByteBuffer dst, boolean flip) {
        return nativeRGBAToI420(rgba, width, height, dst_width, dst, flip);
    }

    public static int hardwareBufferToI420(HardwareBuffer hardwareBuffer, ByteBuffer dst) {
        return nativeHardwareBufferToI420(hardwareBuffer, dst);
    }

    /**
     * NV21 and NV12 both hold a full Y plane followed by interleaved chroma, differing only in V/U
     * versus U/V order. The dst array therefore needs the same length as src, for example 460800
     * bytes for 640×480.
     */
    public static int NV21ToNV12(byte[] src, byte[] dst, int width, int height) {
        return nativeNV21ToNV12(src, dst, width, height);
    }

    /**
     * I420 keeps U and V as separate planes, but the byte count stays width × height × 3 / 2.
     */
    public static int NV21ToI420(byte[] src, byte[] dst, int width, int height) {
        return nativeNV21ToI420(src, dst, width, height);
    }

    public static void dumpHardwareBuffer(HardwareBuffer hardwareBuffer, String file_path, boolean append) {
        nativeDumpHardwareBuffer(hardwareBuffer, file_path, append);
    }

    public static boolean isGrayFullBlack(byte[] image, int width, int height, float threshold) {
        return nativeIsGrayFullBlack(image, width, height, threshold);
    }

    public static boolean isRGBASingleColor(ByteBuffer rgba, int width, int height, int color) {
        return nativeIsRGBASingleColor(rgba, width, height, color);
    }

    public static int i420Mirror(ByteBuffer yuv, byte[] out, int width, int height) {
        return nativeI420Mirror(yuv, out, width, height);
    }

    /**
     * The three overloads take the source as one packed buffer, as three plane buffers, or as
     * three planes with row strides. The sizes passed are the destination's, so for a quarter turn
     * a 640×480 source is given as 480×640.
     */
    public static int i420Rotate(ByteBuffer src, ByteBuffer dst, int destWidth, int destHeight, int adjust_direction) {
        return nativeI420Rotate(src, dst, destWidth, destHeight, adjust_direction);
    }

    public static int i420Rotate(ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, ByteBuffer dst, int destWidth, int destHeight, int adjust_direction) {
        return nativeI420RotateByteBuffer(srcY, srcU, srcV, dst, destWidth, destHeight, adjust_direction);
    }

    /**
     * A stride is a plane's bytes per row and can exceed its pixel width when rows are padded, for
     * example a 640-wide Y plane stored at stride 704.
     */
    public static int i420Rotate(ByteBuffer srcY, int strideY, ByteBuffer srcU, int strideU, ByteBuffer srcV, int strideV, ByteBuffer dst, int destWidth, int destHeight, int adjust_direction) {
        return nativeI420RotateByteBufferWithStride(srcY, strideY, srcU, strideU, srcV, strideV, dst, destWidth, destHeight, adjust_direction);
    }

    /**
     * Source and destination sizes are both passed; scaling 1280×720 to 640×360 shrinks the I420
     * data from 1382400 to 345600 bytes.
     */
    public static int i420Scale(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return nativeI420Scale(src, dst, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static int i420Padding(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return nativeI420Padding(src, dst, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static int dumpByteBuffer(String path, ByteBuffer buffer, long offset, long size, boolean append) {
        return nativeDumpByteBuffer(path, buffer, offset, size, append);
    }

    public static int dumpImageBuffer(String path, ByteBuffer buffer, int stride, int width, int height, boolean append) {
        return nativeDumpImageBuffer(path, buffer, stride, width, height, append);
    }

    /**
     * Takes the same parameters as rgbaToI420, and NV12 output for a given size occupies the same
     * number of bytes, 460800 for 640×480.
     */
    public static int rgbaToNV12(ByteBuffer rgba, int width, int height, int dst_width, ByteBuffer dst, boolean flip) {
        return nativeRGBAToNV12(rgba, width, height, dst_width, dst, flip);
    }

    public static int hardwareBufferToNV12(HardwareBuffer hardwareBuffer, ByteBuffer dst) {
        return nativeHardwareBufferToNV12(hardwareBuffer, dst);
    }
}
