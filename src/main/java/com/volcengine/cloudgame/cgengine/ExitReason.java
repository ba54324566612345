package com.volcengine.cloudgame.cgengine;

/**
 * Why the game's stream ended.
 */
public enum ExitReason {
}
