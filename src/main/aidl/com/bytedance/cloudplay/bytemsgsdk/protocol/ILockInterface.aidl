package com.bytedance.cloudplay.bytemsgsdk.protocol;

// The writer's side of a data stream's handshake: isReady blocks until a message is written,
// unlock tells the writer it has been read. Not oneway, since the reader must wait.
interface ILockInterface {
    void isReady();
    void unlock();
}
