package com.android.streamingengine.StreamManager;

import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;

/**
 * Receives the remote users' audio from the engine, in the channels and sample rate asked for
 * with it.
 */
public interface RTCAudioEventListener {
    /**
     * Called once per frame of remote audio, in the format given with the listener.
     */
    void onAudioFrame(GameAudioFrame frame);
}
