package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Format the engine decodes remote audio to, in LMConstants codes (AUDIO_SAMPLE_RATE_*,
 * AUDIO_CHANNELS_*).
 */
public class LMAudioDecoderConfig {
    /**
     * Both fields are LMConstants codes, not Hz or a channel count.
     */
    public int sampleRate;
    public int channels;

    public LMAudioDecoderConfig(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
