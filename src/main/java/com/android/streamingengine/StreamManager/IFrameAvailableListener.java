package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameVideoFrame;

/**
 * Where a frame capture hands its frames and the stream settings it asks for.
 */
public interface IFrameAvailableListener {

    void onFrameAvailable(GameVideoFrame frame);

    /**
     * Takes the same four values as IStreamNodeEventHandler.onStreamConfig.
     */
    void onStreamConfig(int width, int height, int fps, int bitrate);
}
