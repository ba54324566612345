package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's video source type: raw frames, or frames the app encodes itself. */
public enum VideoSourceType {
    VIDEO_SOURCE_TYPE_EXTERNAL,
    VIDEO_SOURCE_TYPE_ENCODED_WITH_SIMULCAST
}
