package com.android.streamingengine.AudioFrameCapture;

public enum GameAudioChannel {
    AUDIO_CHANNEL_MONO,
    AUDIO_CHANNEL_STEREO
}
