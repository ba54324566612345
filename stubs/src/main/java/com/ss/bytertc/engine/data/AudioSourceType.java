package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's audio source type: the app pushes its own audio. */
public enum AudioSourceType {
    AUDIO_SOURCE_TYPE_EXTERNAL
}
