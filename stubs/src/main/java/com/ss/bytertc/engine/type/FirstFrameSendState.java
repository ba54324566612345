package com.ss.bytertc.engine.type;

/** Stand-in for the RTC SDK's state of the first local frame sent into a room. */
public enum FirstFrameSendState {
    FIRST_FRAME_SEND_STATE_SENDING,
    FIRST_FRAME_SEND_STATE_SENT,
    FIRST_FRAME_SEND_STATE_END
}
