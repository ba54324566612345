package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Statistics of the local audio stream; rates in Hz, bitrates in kbps, times in ms.
 */
public class LocalAudioStats {
    public float audioLossRate;
    public int sendKBitrate;
    /**
     * In Hz, unlike the sample-rate codes of the config classes.
     */
    public int recordSampleRate;
    public int statsInterval;
    public int rtt;
    public int numChannels;
    public int sentSampleRate;
}
