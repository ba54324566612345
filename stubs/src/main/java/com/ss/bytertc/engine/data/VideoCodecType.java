package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's video codec type. */
public enum VideoCodecType {
    VIDEO_CODEC_TYPE_UNKNOWN,
    VIDEO_CODEC_TYPE_H264,
    VIDEO_CODEC_TYPE_BYTEVC1
}
