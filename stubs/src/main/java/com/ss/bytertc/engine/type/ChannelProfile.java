package com.ss.bytertc.engine.type;

/** Stand-in for the RTC SDK's room profile. */
public enum ChannelProfile {
    CHANNEL_PROFILE_CLOUD_GAME
}
