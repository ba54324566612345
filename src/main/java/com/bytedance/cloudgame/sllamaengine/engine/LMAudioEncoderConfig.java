package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Format of the audio the engine sends, in LMConstants codes (AUDIO_SAMPLE_RATE_*,
 * AUDIO_SAMPLE_FORMAT_*, AUDIO_CHANNELS_*, AUDIO_CODEC_ID_*).
 */
public class LMAudioEncoderConfig {
    public int sampleRate;
    /**
     * A sample-format code, not a bit count.
     */
    public int bitFormat;
    public int channels;
    public int profile;
    /**
     * The codec, as an AUDIO_CODEC_ID_* code.
     */
    public int encodingType;

    public LMAudioEncoderConfig(int sampleRate, int bitFormat, int channels, int profile, int encodingType) {
        this.sampleRate = sampleRate;
        this.bitFormat = bitFormat;
        this.channels = channels;
        this.profile = profile;
        this.encodingType = encodingType;
    }
}
