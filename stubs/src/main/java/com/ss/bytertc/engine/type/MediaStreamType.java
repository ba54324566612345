package com.ss.bytertc.engine.type;

/** Stand-in for the RTC SDK's media stream type. */
public enum MediaStreamType {
    RTC_MEDIA_STREAM_TYPE_AUDIO,
    RTC_MEDIA_STREAM_TYPE_VIDEO,
    RTC_MEDIA_STREAM_TYPE_BOTH
}
