package com.volcengine.cloudgame.inputmethod;

/**
 * Receives the player's input-method events.
 */
public interface IIMEDelegate {

    /** eventType is Constants.EVENT_TYPE_INPUTMETHOD or EVENT_TYPE_INPUTMETHOD_DIRECT_TEXT. */
    void onInputEvent(int eventType, String eventData);
}
