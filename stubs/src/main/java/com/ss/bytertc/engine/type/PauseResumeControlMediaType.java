package com.ss.bytertc.engine.type;

/** Stand-in for the RTC SDK's media kinds that pause and resume subscribed streams. */
public enum PauseResumeControlMediaType {
    AUDIO,
    VIDEO
}
