package com.ss.bytertc.engine;

/** Stand-in for the RTC SDK's encoder settings of the main stream. */
public class VideoEncoderConfig {
    public final int width;
    public final int height;
    public final int frameRate;
    public final int maxBitrate;
    public final int minBitrate;

    public VideoEncoderConfig(int width, int height, int frameRate, int maxBitrate, int minBitrate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
    }
}
