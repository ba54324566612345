package com.volcengine.cloudgame.audiocapture;

/**
 * Receives the player's audio while the game's microphone is on.
 */
public interface IGameAudioFrame {
}
