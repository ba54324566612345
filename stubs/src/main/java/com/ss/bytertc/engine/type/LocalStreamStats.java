package com.ss.bytertc.engine.type;

import com.ss.bytertc.engine.data.VideoCodecType;

/** Stand-in for the RTC SDK's local stream statistics, as the stand-in measures them. */
public class LocalStreamStats {
    public int sentFrameRate;
    public int sentKBitrate;
    public int encodedFrameWidth;
    public int encodedFrameHeight;
    public VideoCodecType codecType;
}
