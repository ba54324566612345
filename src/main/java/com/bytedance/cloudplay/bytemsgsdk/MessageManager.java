/*
 * Process-wide registry that maps each user id to a UserMsgDelegate and reports connects and
 * disconnects to one ConnectListener. onUserJoin checks the caller's access key, reuses or
 * replaces the user's delegate, gives it the reply binder and returns the delegate's receiver
 * binder. onUserLeave and destroy notify the listener and close delegates.
 */
package com.bytedance.cloudplay.bytemsgsdk;

import android.content.Context;
import android.os.IBinder;

import com.bytedance.cloudplay.bytemsgsdk.api.ConnectListener;
import com.bytedance.cloudplay.bytemsgsdk.api.IUserMsgDelegate;
import com.bytedance.cloudplay.bytemsgsdk.util.Logger;
import com.bytedance.cloudplay.bytemsgsdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageManager {
    private static MessageManager sMessageManager = new MessageManager();
    private Map<String, UserMsgDelegate> userMap = new HashMap<>();
    private ConnectListener mConnectListener;

    private MessageManager() {
    }

    public static MessageManager inst() {
        return sMessageManager;
    }

    public void init(Context context, ConnectListener connectListener) {
        mConnectListener = connectListener;
    }

    public IUserMsgDelegate getUserMsgDelegate(String userId) {
        return userMap.get(userId);
    }

    /**
     * 用户进入游戏回调，用户信息收发协议注册
     */
    IBinder onUserJoin(String userId, String packageName, String accessKey, IBinder reply) {
        Logger.w("onUserJoin:" + userId);
        // The access key must equal the MD5 of the package name; on a mismatch null is returned
        // and nothing is registered.
        String calcSign = Utils.md5Encrypt(packageName);
        if (!calcSign.equals(accessKey)) {
            return null;
        }
        UserMsgDelegate delegate = null;
        boolean isReconnect = false;
        // The same user with the same package keeps its delegate, so messages it queued while
        // disconnected are resent as a reconnect.
        if (userMap.containsKey(userId)) {
            delegate = userMap.get(userId);
            isReconnect = true;
            // A different package for the same user replaces the old delegate with a fresh connection
            if (delegate != null && !packageName.equals(delegate.getPackageName())) {
                userMap.remove(userId);
                delegate.close();
                delegate = null;
                isReconnect = false;
            }
        }
        if (delegate == null) {
            delegate = new UserMsgDelegate(userId, packageName);
            userMap.put(userId, delegate);
        }
        // The reply binder lets the delegate send to the peer, and the returned receiver binder is
        // what the peer uses to send in.
        IBinder receiver = delegate.setReplyMessenger(reply);
        //communicate
        delegate.onConnect(isReconnect);
        if (mConnectListener != null) {
            mConnectListener.onConnect(userId, isReconnect);
        }

        return receiver;
    }

    public void disconnect(String userId) {
        // Removing first means a second disconnect for the same user does nothing.
        UserMsgDelegate delegate = userMap.remove(userId);
        if (delegate != null) {
            delegate.close();
        }
    }

    public void destroy() {
        // Iterates over a copy because onUserLeave removes entries from the map during the loop.
        for (String userId : new ArrayList<>(userMap.keySet())) {
            onUserLeave(userId);
        }
        userMap.clear();
    }

    /**
     * 用户离开时回调
     */
    void onUserLeave(String userId) {
        if (mConnectListener != null) {
            mConnectListener.onDisconnect(userId);
        }
        disconnect(userId);
    }

}
