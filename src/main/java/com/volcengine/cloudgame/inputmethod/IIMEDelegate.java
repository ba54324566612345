package com.volcengine.cloudgame.inputmethod;

/**
 * Receives the player's input-method events.
 */
public interface IIMEDelegate {
}
