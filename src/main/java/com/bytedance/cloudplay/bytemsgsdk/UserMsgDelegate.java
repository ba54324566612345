/*
 * One user's messaging endpoint built on an AidlDataHandler. Incoming data is routed by its target
 * role: text for CLIENT goes to the MessageHandler unchanged, text for SYSTEM is parsed as a
 * MessageInfo of ByteCmd and passed on as a command, and stream announcements are forwarded.
 * Outgoing messages and commands that the handler fails to send, shown by a nonzero code, are
 * queued and sent again in order when MessageManager reports a reconnect. Stream calls pass
 * straight through to the handler.
 */
package com.bytedance.cloudplay.bytemsgsdk;

import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.cloudplay.bytemsgsdk.api.ByteCmd;
import com.bytedance.cloudplay.bytemsgsdk.api.Constant;
import com.bytedance.cloudplay.bytemsgsdk.api.ILogListener;
import com.bytedance.cloudplay.bytemsgsdk.api.IUserMsgDelegate;
import com.bytedance.cloudplay.bytemsgsdk.api.MessageHandler;
import com.bytedance.cloudplay.bytemsgsdk.api.StreamListener;
import com.bytedance.cloudplay.bytemsgsdk.util.GsonUtil;
import com.bytedance.cloudplay.bytemsgsdk.util.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserMsgDelegate implements IUserMsgDelegate {
    private final String mUserId;
    private final String mPackageName;
    private final AidlDataHandler mDataHandler;
    private MessageHandler mMessageHandler;
    /**
     * Messages whose send returned a nonzero code, kept for onConnect to resend on reconnect.
     */
    private LinkedList<String> mPendingQueue = new LinkedList<>();
    /**
     * Commands are kept as objects and serialized again each time they are resent.
     */
    private LinkedList<ByteCmd> mPendingCmdQueue = new LinkedList<>();

    UserMsgDelegate(String userId, String packageName) {
        this.mUserId = userId;
        this.mPackageName = packageName;
        mDataHandler = new AidlDataHandler();
        mDataHandler.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override
            public void onFailed(int errorCode, String msg) {
                if (mMessageHandler != null) {
                    mMessageHandler.onFailed(errorCode, msg);
                }
            }

            @Override
            public void onMessage(String from, String to, String msg) {
                Logger.w("onRecMessage[" + from + "->" + to + "]:" + msg + " from " + userId);
                // With no handler set, received messages are dropped rather than queued.
                if (mMessageHandler == null || TextUtils.isEmpty(msg)) {
                    return;
                }
                // Roles other than CLIENT and SYSTEM are ignored.
                Constant.Role target = Constant.Role.who(to);
                if (target == Constant.Role.CLIENT) {
                    mMessageHandler.onReceive(msg);
                } else if (target == Constant.Role.SYSTEM) {
                    // The hand-built ParameterizedType gives Gson the generic MessageInfo<ByteCmd>
                    // type, which a class literal alone cannot express because of erasure.
                    MessageInfo<ByteCmd> cmdMessageInfo = GsonUtil.fromJson(msg, new ParameterizedType() {
                        @NonNull
                        @Override
                        public Type[] getActualTypeArguments() {
                            return new Type[]{ByteCmd.class};
                        }

                        @NonNull
                        @Override
                        public Type getRawType() {
                            return MessageInfo.class;
                        }

                        @Nullable
                        @Override
                        public Type getOwnerType() {
                            return null;
                        }
                    });
                    // Text that parses to null produces no command.
                    if (cmdMessageInfo != null) {
                        mMessageHandler.onCommand(cmdMessageInfo);
                    }
                }
            }

            @Override
            public void onStreamAdd(String streamId) {
                if (mMessageHandler != null) {
                    mMessageHandler.onStreamAdd(streamId);
                }
            }
        });
    }

    String getPackageName() {
        return mPackageName;
    }

    @Override
    public void setMessageHandler(MessageHandler handler) {
        this.mMessageHandler = handler;
    }

    /**
     * Outgoing messages use the given binder, and the returned binder is what the peer calls to
     * reach this handler.
     */
    IBinder setReplyMessenger(IBinder binder) {
        mDataHandler.setMessageSender(binder);
        return mDataHandler.getReceiverBinder();
    }

    @Override
    public void send(String message) {
        Logger.w("sendMessage:" + message + " to " + mUserId);
        // On any nonzero result the message is queued instead of being reported to the caller.
        int code = mDataHandler.sendMessageTo(Constant.Role.CLIENT, Constant.Role.GAME, message);
        if (code != 0) {
            mPendingQueue.add(message);
        }
    }

    @Override
    public void sendCmd(String cmd, String data) {
        Logger.w("sendCmd:" + cmd + "," + data + " to " + mUserId);
        // The data is carried in the command's text field.
        ByteCmd byteCmd = new ByteCmd(cmd);
        byteCmd.text = data;
        sendCmd(byteCmd);
    }

    private void sendCmd(ByteCmd byteCmd) {
        int code = mDataHandler.sendMessageTo(Constant.Role.SYSTEM, Constant.Role.GAME, GsonUtil.toJson(byteCmd));
        if (code != 0) {
            mPendingCmdQueue.add(byteCmd);
        }
    }

    @Override
    public String createDataStream(int sizeLimit) {
        return mDataHandler.createDataStream(sizeLimit);
    }

    @Override
    public int sendStreamData(String streamId, byte[] data, int offset, int length) {
        return mDataHandler.sendStreamData(streamId, data, offset, length);
    }

    @Override
    public void releaseDataStream(String streamId) {
        Logger.w("releaseDataStream:" + streamId + " with " + mUserId);
        mDataHandler.releaseDataStream(streamId, false);
    }

    @Override
    public void subscribeStream(String streamId, StreamListener listener) {
        Logger.w("subscribeStream:" + streamId + " with " + mUserId);
        mDataHandler.subscribeStream(streamId, listener);
    }

    /**
     * Tears down the data handler and discards messages queued by send.
     */
    void close() {
        mDataHandler.destroy();
        mPendingQueue.clear();
    }

    void onConnect(Boolean isReconnect) {
        Logger.w("MsgDelegate.onConnect=" + isReconnect + " with " + mUserId);
        // On a first connect there is nothing to resend.
        if (isReconnect) {
            Logger.w("reconnect succcess, pendingSize=" + mPendingQueue.size());
            // Copies the list and then clears it, so each retry that fails again is queued afresh
            // and the loop never reads a list it is adding to; messages are resent before
            // commands.
            List<String> tmpList = new ArrayList<>(mPendingQueue);
            mPendingQueue.clear();
            for (String message : tmpList) {
                send(message);
            }

            List<ByteCmd> cmdList = new ArrayList<>(mPendingCmdQueue);
            mPendingCmdQueue.clear();
            for (ByteCmd byteCmd : cmdList) {
                sendCmd(byteCmd);
            }
        }
    }

    @Override
    public void setLogListener(ILogListener listener) {
        mDataHandler.setLogListener(listener);
    }
}
