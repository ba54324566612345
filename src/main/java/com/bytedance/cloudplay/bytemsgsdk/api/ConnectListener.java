package com.bytedance.cloudplay.bytemsgsdk.api;

/**
 * Told when a game app connects (again, if isReconnect) or leaves.
 */
public interface ConnectListener {
    /**
     * isReconnect is true when the same userId connects again.
     */
    void onConnect(String userId, boolean isReconnect);

    void onDisconnect(String userId);
}
