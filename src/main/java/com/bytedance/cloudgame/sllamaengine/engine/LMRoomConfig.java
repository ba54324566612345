package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Join options: publish on joining, and subscribe to the others' audio and video.
 */
public class LMRoomConfig {
    /**
     * The three flags are independent, so audio and video subscription can differ.
     */
    public boolean isAutoPublish;
    public boolean isAutoSubscribeAudio;
    public boolean isAutoSubscribeVideo;

    public LMRoomConfig(boolean isAutoPublish, boolean isAutoSubscribeAudio, boolean isAutoSubscribeVideo) {
        this.isAutoPublish = isAutoPublish;
        this.isAutoSubscribeAudio = isAutoSubscribeAudio;
        this.isAutoSubscribeVideo = isAutoSubscribeVideo;
    }
}
