package com.bytedance.cloudplay.bytemsgsdk.protocol;

// What ByteMessageService hands a binding app: connect gives back the binder that takes the
// app's messages, after the access key is checked against the package name.
interface IConnectInterface {
    IBinder connect(String userId, String packageName, String accessKey, IBinder reply);
    void disconnect(String userId);
}
