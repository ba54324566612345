package com.ss.bytertc.engine.video;

/** Stand-in for the RTC SDK's sink of a remote user's video frames. */
public interface IVideoSink {
    void onFrame(VideoFrame videoFrame);

    int getRenderElapse();
}
