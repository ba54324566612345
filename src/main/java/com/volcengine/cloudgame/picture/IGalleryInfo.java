package com.volcengine.cloudgame.picture;

/**
 * Receives the player's gallery events.
 */
public interface IGalleryInfo {
}
