package com.ss.bytertc.engine;

import android.util.Pair;

/** Stand-in for the RTC SDK's description of one encoded layer (kbps bounds). */
public class VideoStreamDescription {
    public final Pair<Integer, Integer> videoSize;
    public final int frameRate;
    public final int maxKbps;
    public final int minKbps;

    public VideoStreamDescription(int width, int height, int frameRate, int maxKbps, int minKbps) {
        this.videoSize = new Pair<>(width, height);
        this.frameRate = frameRate;
        this.maxKbps = maxKbps;
        this.minKbps = minKbps;
    }

    @Override
    public String toString() {
        return videoSize.first + "x" + videoSize.second + "@" + frameRate + " " + minKbps + "-" + maxKbps + "kbps";
    }
}
