/*
 * One room entry for LMServerConfig.rooms, holding room, user, protocol and subscription list as
 * passed in.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMRoom {
  String roomId;
  String userId;
  String protocol;
  String[] subscriptionList;

  public LMRoom(String roomId, String userId, String protocol, String[] subscriptionList) {
    this.roomId = roomId;
    this.userId = userId;
    this.protocol = protocol;
    this.subscriptionList = subscriptionList;
  }
}
