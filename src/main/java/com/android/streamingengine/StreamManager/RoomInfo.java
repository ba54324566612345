package com.android.streamingengine.StreamManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One room a node streams to and the players who joined it. The client list is read by senders
 * while the engine's callbacks change it, so it is a copy-on-write list.
 */
public class RoomInfo {
    public String roomId;
    public String token;
    public String podUserId;
    public String appId;
    /**
     * Final, so a reader holding the list keeps seeing changes; copy-on-write lets senders iterate
     * it without locking while callbacks add or remove players.
     */
    public final List<String> mClientUserList = new CopyOnWriteArrayList<>();

    public RoomInfo() {
    }

    public RoomInfo(String roomId, String token, String podUserId, String appId) {
        this.roomId = roomId;
        this.token = token;
        this.podUserId = podUserId;
        this.appId = appId;
    }

    @Override
    public String toString() {
        // The token is not part of the text.
        return "RoomInfo{roomId='" + roomId + "', podUserId='" + podUserId + "', appId='" + appId
                + "', clients=" + mClientUserList + '}';
    }
}
