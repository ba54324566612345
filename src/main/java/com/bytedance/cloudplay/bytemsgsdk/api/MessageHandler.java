package com.bytedance.cloudplay.bytemsgsdk.api;

import com.bytedance.cloudplay.bytemsgsdk.MessageInfo;

/**
 * Takes what a game app sends: messages for the client, commands for the system, new streams.
 */
public interface MessageHandler {
    void onReceive(String msg);

    /**
     * Commands arrive parsed; plain messages come as raw text through onReceive.
     */
    void onCommand(MessageInfo<? extends ByteCmd> messageInfo);

    void onStreamAdd(String streamId);

    void onFailed(int errorCode, String msg);
}
