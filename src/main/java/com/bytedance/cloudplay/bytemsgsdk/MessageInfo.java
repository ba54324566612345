package com.bytedance.cloudplay.bytemsgsdk;

/**
 * A game app's command as it arrives in JSON: {"message": {...}}.
 */
public class MessageInfo<T> {
    /**
     * Filled by Gson from the "message" key; null when that key is absent.
     */
    private T message;

    public T getMessage() {
        return message;
    }
}
