package com.bytedance.cloudplay.bytemsgsdk.api;

/**
 * One connected game app, as the SDK side sees it.
 */
public interface IUserMsgDelegate {
    void setMessageHandler(MessageHandler handler);

    void send(String message);

    void sendCmd(String cmd, String data);

    /**
     * Returns the new stream's id.
     */
    String createDataStream(int sizeLimit);

    /**
     * Sends data[offset, offset + length), e.g. offset 4 and length 10 send bytes 4 to 13.
     */
    int sendStreamData(String streamId, byte[] data, int offset, int length);

    void releaseDataStream(String streamId);

    void subscribeStream(String streamId, StreamListener listener);

    void setLogListener(ILogListener listener);
}
