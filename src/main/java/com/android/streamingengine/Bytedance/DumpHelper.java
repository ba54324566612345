package com.android.streamingengine.Bytedance;

import android.hardware.HardwareBuffer;

import com.android.cloudgame.utils.YuvUtils;

import java.nio.ByteBuffer;

/**
 * Writes a frame's bytes to a file, for looking at captured frames off the device.
 */
public class DumpHelper {

    public static void dumpByteBuffer(ByteBuffer buffer, String path, boolean append) {
        // Passes offset 0 and the full capacity, ignoring the buffer's position and limit.
        YuvUtils.dumpByteBuffer(path, buffer, 0, buffer.capacity(), append);
    }

    public static void dumpHardwareBuffer(HardwareBuffer hardwareBuffer, String path, boolean append) {
        YuvUtils.dumpHardwareBuffer(hardwareBuffer, path, append);
    }
}
