package com.ss.bytertc.engine.video;

/** Stand-in for the RTC SDK's remote sink settings. */
public class RemoteVideoSinkConfig {
    public RemoteVideoRenderPosition position;
    public int pixelFormat;
}
