/*
 * Keeps a bounded pool of reusable frame records and a per-stream frame-rate counter. The pool
 * starts empty: records enter it only through recycle, and obtain takes one back out or returns
 * null, and neither call waits. FrameStatistics counts frames and drops and logs a rate every 100
 * frames.
 */
package com.android.streamingengine.Bytedance;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class FrameInfoManager {

    private static final String TAG = "FrameInfoManager";

    private final LinkedBlockingDeque<FrameInfo> frames;

    /**
     * count is the pool's capacity; LinkedBlockingDeque rejects values below 1 with
     * IllegalArgumentException.
     */
    public FrameInfoManager(int count) {
        frames = new LinkedBlockingDeque<>(count);
    }

    /**
     * 获取可用的FrameInfo，没有时返回null
     */
    public FrameInfo obtain() {
        // Takes from the head while recycle adds at the tail, so records are reused oldest-first.
        return frames.poll();
    }

    /**
     * 回收FrameInfo，队列已满时返回false
     */
    public boolean recycle(FrameInfo frame) {
        return frames.offer(frame);
    }

    public int size() {
        return frames.size();
    }


    /**
     * Mutable holder for one captured frame and its timing; toString prints only the fields up to
     * stride, leaving out the extent buffer, the SEI and capture-time fields and the index.
     */
    public static class FrameInfo {
        public ByteBuffer buffer;
        public int width;
        public int height;
        public int format;
        public int rotation;
        public long captureElapse;
        public long convertElapse;
        public long timeStamp;
        public int textureID;
        public int stride;
        public ByteBuffer extentBuffer;
        public long seiCheckId;
        public long seiOfferTimeNano;
        public long frameCaptureTimeNano;
        public long frameCaptureConvTimeNano;
        public long frameIndex;

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "buffer=" + buffer +
                    ", width=" + width +
                    ", height=" + height +
                    ", format=" + format +
                    ", rotation=" + rotation +
                    ", captureElapse=" + captureElapse +
                    ", convertElapse=" + convertElapse +
                    ", timeStamp=" + timeStamp +
                    ", textureID=" + textureID +
                    ", stride=" + stride +
                    '}';
        }
    }

    public static class FrameStatistics {

        private final String name;
        private int frameCount;
        private int dropCount;
        private long lastTime;
        private long diffTime;
        private long currentTime;
        private double frequent;
        private String bufferType;

        public FrameStatistics(String name) {
            this.name = name;
            frameCount = 0;
            dropCount = 0;
            lastTime = 0;
            diffTime = 0;
            currentTime = 0;
            frequent = 0;
        }

        public void setBufferType(String bufferType) {
            this.bufferType = bufferType;
        }

        /**
         * Clears the counters and the rate but keeps the name and buffer type used in the log
         * line.
         */
        public void reset() {
            frameCount = 0;
            dropCount = 0;
            lastTime = 0;
            diffTime = 0;
            currentTime = 0;
            frequent = 0;
        }

        /**
         * Drops are only counted here; they are logged and cleared with the next 100-frame window.
         */
        public void dropFrame() {
            dropCount += 1;
        }

        /**
         * The first call after construction or reset only records the start time. When the count
         * reaches 100, the rate is 100000 divided by the elapsed milliseconds, e.g. 100 frames in
         * 2000 ms gives 50.0 fps, and the counts restart. Between windows it returns the last rate
         * truncated to int, and 0 before the first window. If the elapsed time is 0, the division
         * yields infinity, which the int cast turns into Integer.MAX_VALUE.
         */
        public int onFrame() {
            frameCount += 1;
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            } else {
                if (frameCount == 100) {
                    currentTime = System.currentTimeMillis();
                    diffTime = currentTime - lastTime;
                    // 100 frames over diffTime milliseconds
                    frequent = 100000.0 / diffTime;
                    lastTime = currentTime;
                    ALogUtil.d(TAG, name + " "+bufferType+" fps:" + frequent + " drops:" + dropCount);
                    frameCount = 0;
                    dropCount = 0;
                }
            }
            return (int) frequent;
        }
    }
}
