package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's audio sample rate; ids are in Hz. */
public enum AudioSampleRate {
    AUDIO_SAMPLE_RATE_8000(8000),
    AUDIO_SAMPLE_RATE_16000(16000),
    AUDIO_SAMPLE_RATE_48000(48000);

    private final int value;

    AudioSampleRate(int value) {
        this.value = value;
    }

    public static AudioSampleRate fromId(int id) {
        for (AudioSampleRate rate : values()) {
            if (rate.value == id) {
                return rate;
            }
        }
        return null;
    }
}
