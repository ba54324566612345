package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Statistics of the local streams, reported through onLocalStreamStats.
 */
public class LocalStreamStats {
    public LocalAudioStats audioStats;
    public LocalVideoStats videoStats;

    /**
     * Both are stored as given; neither is checked for null.
     */
    public LocalStreamStats(LocalAudioStats audioStats, LocalVideoStats videoStats) {
        this.audioStats = audioStats;
        this.videoStats = videoStats;
    }
}
