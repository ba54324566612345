package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.StreamIndex;

/** Stand-in for the RTC SDK's observer of the local encoded frames sent into rooms. */
public interface ILocalEncodedVideoFrameObserver {
    void onLocalEncodedVideoFrame(StreamIndex streamIndex, RTCEncodedVideoFrame encodedVideoFrame);
}
