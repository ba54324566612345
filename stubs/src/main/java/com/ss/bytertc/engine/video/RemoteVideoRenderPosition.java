package com.ss.bytertc.engine.video;

/** Stand-in for the RTC SDK's point where a remote sink takes frames. */
public enum RemoteVideoRenderPosition {
    AFTER_DECODER
}
