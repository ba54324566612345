package com.android.streamingengine.Bytedance;

/**
 * Receives the frames of a remote user's video stream.
 */
public interface GameVideoSink {
    /**
     * Called once for each frame the remote stream delivers.
     */
    void onFrame(GameVideoFrame frame);
}
