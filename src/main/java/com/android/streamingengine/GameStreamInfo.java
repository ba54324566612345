package com.android.streamingengine;

/**
 * Identifies a remote stream: its room, its user and the stream index.
 */
public class GameStreamInfo {

    private final String mRoomId;
    private final String mUserId;
    private final int mStreamIndex;

    /**
     * All fields are final, so an instance can be shared across threads once it is built.
     */
    public GameStreamInfo(String roomId, String userId, int streamIndex) {
        mRoomId = roomId;
        mUserId = userId;
        mStreamIndex = streamIndex;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }
}
