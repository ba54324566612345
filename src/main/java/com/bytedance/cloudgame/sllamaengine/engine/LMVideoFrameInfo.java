/*
 * Holds a width and height pair in pixels, printed compactly for logs.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Size of a video stream's frames.
 */
public class LMVideoFrameInfo {
    public int width;
    public int height;

    public LMVideoFrameInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // For example, 1280 by 720 prints as LMVideoFrameInfo{1280x720}.
        return "LMVideoFrameInfo{" + width + "x" + height + '}';
    }
}
