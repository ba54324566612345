package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Statistics of a room.
 */
public class LMRoomStats {
}
