package com.ss.bytertc.engine.type;

/** Stand-in for the RTC SDK's message delivery mode; in-process delivery is always reliable and ordered. */
public enum MessageConfig {
    RELIABLE_ORDERED
}
