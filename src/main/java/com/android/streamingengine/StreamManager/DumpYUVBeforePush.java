package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Debug dump of the raw frames about to be pushed: while the property debug.capture.yuv_dump is
 * "true" or "1", each frame's first stride * height * 3 / 2 bytes (a 4:2:0 frame) go to
 * /sdcard/dump.yuv, appended to the frames before or replacing them.
 */
public class DumpYUVBeforePush {
    private static final String TAG = "DumpYUVBeforePush";
    private static final String DUMP_FILE = "/sdcard/dump.yuv";
    private static final DumpYUVBeforePush sInstance = new DumpYUVBeforePush();

    public static DumpYUVBeforePush getInstance() {
        return sInstance;
    }

    public synchronized void dumpByteBuffer(ByteBuffer buffer, int stride, int height, boolean append) {
        // Read for each frame, so toggling the property takes effect on the next one.
        String dump = SystemProperties.get("debug.capture.yuv_dump", "false");
        if (buffer == null || !("true".equals(dump) || "1".equals(dump))) {
            return;
        }
        // A duplicate leaves the caller's position and limit untouched.
        ByteBuffer frame = buffer.duplicate();
        frame.position(0);
        // For example, stride 1088 and height 1920 give 3,133,440 bytes. A smaller buffer writes
        // only its capacity.
        frame.limit(Math.min(frame.capacity(), stride * height * 3 / 2));
        try (FileOutputStream out = new FileOutputStream(DUMP_FILE, append)) {
            out.getChannel().write(frame);
        } catch (IOException e) {
            ALogUtil.e(TAG, "dump failed " + e);
        }
    }
}
