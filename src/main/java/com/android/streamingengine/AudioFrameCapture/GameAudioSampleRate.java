package com.android.streamingengine.AudioFrameCapture;

public enum GameAudioSampleRate {
    AUDIO_SAMPLE_RATE_8000,
    AUDIO_SAMPLE_RATE_16000,
    AUDIO_SAMPLE_RATE_48000
}
