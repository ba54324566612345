package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Receives the remote audio, in the format set by setAudioDecoderConfig, and the recorded audio.
 */
public interface ILMAudioFrameObserver {
    /**
     * streamKey says which remote user the frame came from.
     */
    void onRemoteAudioFrame(LMRemoteStreamKey streamKey, LMAudioFrame audioFrame);

    void onRecordAudioFrame(LMAudioFrame audioFrame);
}
