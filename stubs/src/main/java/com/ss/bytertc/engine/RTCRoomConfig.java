package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.ChannelProfile;

/** Stand-in for the RTC SDK's join options: publish on join, and which media to subscribe to. */
public class RTCRoomConfig {
    public final ChannelProfile profile;
    public final boolean isPublish;
    public final boolean isAutoSubscribeAudio;
    public final boolean isAutoSubscribeVideo;

    public RTCRoomConfig(ChannelProfile profile, boolean isPublish, boolean isAutoSubscribeAudio,
                         boolean isAutoSubscribeVideo) {
        this.profile = profile;
        this.isPublish = isPublish;
        this.isAutoSubscribeAudio = isAutoSubscribeAudio;
        this.isAutoSubscribeVideo = isAutoSubscribeVideo;
    }
}
