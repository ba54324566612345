package com.bytedance.cloudplay.bytemsgsdk.protocol;

import com.bytedance.cloudplay.bytemsgsdk.protocol.ILockInterface;

// One end's receiver: messages, data streams the other end created, and log events.
interface IByteMsgInterface {
    void onMessage(String from, String to, String msg);
    void onDataStreamAdd(String streamId, int capacity, in ParcelFileDescriptor pfd, ILockInterface lockInterface);
    void sendLog(String sdk_result, String sdk_error_message);
}
