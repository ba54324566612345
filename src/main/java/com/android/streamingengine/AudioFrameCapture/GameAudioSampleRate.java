package com.android.streamingengine.AudioFrameCapture;

public enum GameAudioSampleRate {
    AUDIO_SAMPLE_RATE_8000(8000),
    AUDIO_SAMPLE_RATE_16000(16000),
    AUDIO_SAMPLE_RATE_48000(48000);

    private final int value;

    GameAudioSampleRate(int value) {
        this.value = value;
    }

    /** The rate in Hz, the id the engines take. */
    public int value() {
        return value;
    }

    /** The rate of hz Hz; 48 kHz for a rate with no value here. */
    public static GameAudioSampleRate of(int hz) {
        for (GameAudioSampleRate rate : values()) {
            if (rate.value == hz) {
                return rate;
            }
        }
        // An unlisted rate such as 44100 maps to 48 kHz; nothing is resampled here.
        return AUDIO_SAMPLE_RATE_48000;
    }
}
