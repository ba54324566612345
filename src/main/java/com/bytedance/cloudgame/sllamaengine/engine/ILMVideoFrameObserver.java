package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Receives the local and remote video frames.
 */
public interface ILMVideoFrameObserver {
    /**
     * Local frames carry no stream key; remote ones say whose stream they are.
     */
    void onLocalVideoFrame(LMVideoFrame videoFrame);

    void onRemoteVideoFrame(LMRemoteStreamKey streamKey, LMVideoFrame videoFrame);
}
