package com.android.streamingengine.Bytedance;

import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;

/**
 * Receives the remote users' audio.
 */
public interface GameAudioSink {
    /**
     * Check frame.type to know whether samples are bytes or shorts.
     */
    void onAudioFrame(GameAudioFrame frame);
}
