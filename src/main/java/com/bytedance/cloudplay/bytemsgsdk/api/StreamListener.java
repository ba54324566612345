package com.bytedance.cloudplay.bytemsgsdk.api;

/**
 * Reads a data stream the other end created: one call per message, then onClose.
 */
public interface StreamListener {
    void onStream(String streamId, byte[] data);

    void onFailed(int errorCode, String msg);

    /**
     * No onStream calls follow this.
     */
    void onClose();
}
