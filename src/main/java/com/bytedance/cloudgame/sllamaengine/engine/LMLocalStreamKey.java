/*
 * Room and user pair naming the local side. joinRoom rejects it when userId is null.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMLocalStreamKey {
    public String roomId = null;
    public String userId = null;

    public LMLocalStreamKey(String roomId, String userId){
        this.roomId = roomId;
        this.userId = userId;
    }
};
