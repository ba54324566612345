/*
 * Room and user pair naming a remote peer. Both message sends reject a null userId.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMRemoteStreamKey {
    public String roomId = null;
    public String userId = null;
    public LMRemoteStreamKey(String roomId, String userId){
        this.roomId = roomId;
        this.userId = userId;
    }
};
