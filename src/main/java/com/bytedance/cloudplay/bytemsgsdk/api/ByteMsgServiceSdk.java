package com.bytedance.cloudplay.bytemsgsdk.api;

import android.content.Context;

import com.bytedance.cloudplay.bytemsgsdk.MessageManager;

/**
 * The SDK side of the message service, in the process that runs ByteMessageService; every call
 * hands on to MessageManager.
 */
public class ByteMsgServiceSdk {
    /**
     * Created eagerly, one per process; each method only forwards to MessageManager.
     */
    private static final ByteMsgServiceSdk sInstance = new ByteMsgServiceSdk();

    private ByteMsgServiceSdk() {
    }

    public static ByteMsgServiceSdk inst() {
        return sInstance;
    }

    public void init(Context context, ConnectListener listener) {
        MessageManager.inst().init(context, listener);
    }

    public IUserMsgDelegate getUserMsgDelegate(String userId) {
        return MessageManager.inst().getUserMsgDelegate(userId);
    }

    public void disconnect(String userId) {
        MessageManager.inst().disconnect(userId);
    }

    /**
     * Goes to MessageManager as a whole, unlike disconnect, which names one user.
     */
    public void destroy() {
        MessageManager.inst().destroy();
    }
}
