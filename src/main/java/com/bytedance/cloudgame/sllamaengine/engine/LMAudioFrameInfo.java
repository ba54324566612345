package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Format of an audio stream's frames; sampleRate and channels in LMConstants codes.
 */
public class LMAudioFrameInfo {
    public int sampleRate;
    public int channels;
    /**
     * A plain count, e.g. 16, unlike sampleRate and channels.
     */
    public int bitsPerSample;
    /**
     * For 16-bit PCM, 10 ms of 48 kHz stereo is 480 × 2 × 2 = 1920 bytes.
     */
    public int frameBytes;
    public int frameDurationMs;

    public LMAudioFrameInfo(int sampleRate, int channels, int bitsPerSample, int frameBytes, int frameDurationMs) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.frameBytes = frameBytes;
        this.frameDurationMs = frameDurationMs;
    }
}
