package com.volcengine.cloudgame.cgengine;

/**
 * The engine's side of the message service bridge: what a game app sends for the player.
 */
public interface EngineLister {
    /**
     * The message goes out with a null user id, so every player gets it.
     */
    void onSendMessageToClient(String msg);
}
