package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.type.MediaStreamType;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RTC SDK's room callbacks; override those wanted. onRoomStateChanged's state is
 * 0 once joined and its extraInfo JSON carries "elapsed" (ms) and "join_type" (0 first join).
 */
public abstract class IRTCRoomEventHandler {
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    public void onLeaveRoom() {
    }

    public void onUserJoined(String uid, int elapsed) {
    }

    public void onUserLeave(String uid, int reason) {
    }

    public void onUserPublishStream(String uid, MediaStreamType type) {
    }

    public void onUserUnpublishStream(String uid, MediaStreamType type, int reason) {
    }

    public void onUserMessageReceived(String uid, String message) {
    }

    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
    }
}
