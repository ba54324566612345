package com.android.streamingengine.AudioFrameCapture;

/**
 * Only mono and stereo exist; other channel counts have no constant.
 */
public enum GameAudioChannel {
    AUDIO_CHANNEL_MONO(1),
    AUDIO_CHANNEL_STEREO(2);

    private final int value;

    GameAudioChannel(int value) {
        this.value = value;
    }

    /** The number of channels, the id the engines take. */
    public int value() {
        return value;
    }
}
