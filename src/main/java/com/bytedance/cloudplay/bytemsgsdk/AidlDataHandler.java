/*
 * Bridges one binder peer for text messages, logs and shared data streams, in both directions.
 * setMessageSender wraps the peer's binder as the outgoing proxy mReply and closes all streams if
 * that binder dies. getReceiverBinder gives the peer the local stub mReceiver, whose calls arrive
 * here as incoming messages, logs and stream announcements. Streams this side creates are kept as
 * DataStreamer objects in streamMap and announced to the peer. Each stream the peer announces gets
 * a DataStreamThread reader in threadMap, which the thread leaves again through onThreadClose;
 * destroy closes both kinds.
 */
package com.bytedance.cloudplay.bytemsgsdk;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.cloudplay.bytemsgsdk.api.Constant;
import com.bytedance.cloudplay.bytemsgsdk.api.ILogListener;
import com.bytedance.cloudplay.bytemsgsdk.api.StreamListener;
import com.bytedance.cloudplay.bytemsgsdk.protocol.IByteMsgInterface;
import com.bytedance.cloudplay.bytemsgsdk.protocol.ILockInterface;
import com.bytedance.cloudplay.bytemsgsdk.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class AidlDataHandler implements DataStreamThread.OnCloseListener{
    private IByteMsgInterface mReply;
    private OnDataHandleListener mListener;
    private ConcurrentHashMap<String, DataStreamer> streamMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, DataStreamThread> threadMap = new ConcurrentHashMap<>();
    private ILogListener mLogListener;

    public AidlDataHandler() { }

    public void setMessageSender(IBinder iBinder) {
        mReply = IByteMsgInterface.Stub.asInterface(iBinder);
        // The recipient is not kept in a field; its callback closes every stream when the peer's
        // binder dies.
        new BinderDeathRecipient(iBinder, new BinderDeathRecipient.OnDeadListener() {
            @Override
            public void onBinderDied() {
                Logger.e("msg binder died.");
                onDisconnect();
            }
        });
    }

    public IBinder getReceiverBinder() {
        return mReceiver.asBinder();
    }

    public void setOnDataHandleListener(OnDataHandleListener listener) {
        mListener = listener;
    }

    private void onReceiveMessage(String from, String to, String msg) {
        if (mListener != null) {
            mListener.onMessage(from, to, msg);
        }
    }

    public void destroy() {
        closeStreaming();
        mListener = null;
        mReply = null;
    }

    /**
     * ConcurrentHashMap allows entries to be removed while its keys are iterated, which
     * releaseDataStream does here. Each thread's close calls back onThreadClose and removes
     * itself, and the final clear drops whatever remains.
     */
    private void closeStreaming() {
        for (String streamId : streamMap.keySet()) {
            releaseDataStream(streamId, true);
        }

        for (DataStreamThread thread : threadMap.values()) {
            thread.close();
        }
        threadMap.clear();
    }

    /**
     * 创建共用内存
     */
    public String createDataStream(int capacity) {
        // The streamer is registered before the peer is told about it, so sendStreamData works
        // under the returned id even with no peer attached or when the announcement fails; a
        // RemoteException is only printed.
        DataStreamer streamer = new DataStreamer(capacity);
        String stream_id = streamer.getStreamId();
        ParcelFileDescriptor pfd = streamer.getDescriptor();
        ILockInterface lockInterface = streamer.getLockInterface();
        streamMap.put(stream_id, streamer);
        Logger.w("createDataStream:streamId=" + stream_id + ", capacity=" + capacity);

        if (mReply != null) {
            try {
                mReply.onDataStreamAdd(stream_id, capacity, pfd, lockInterface);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return stream_id;
    }

    /**
     * Returns the streamer's own result, or -1 when the id is unknown or already released.
     */
    public int sendStreamData(String streamId, byte[] data, int offset, int size) {
        DataStreamer streamer = streamMap.get(streamId);
        if (streamer != null)
            return streamer.send(data, offset, size);
        return -1;
    }

    /**
     * 释放数据流
     */
    public void releaseDataStream(String streamId, boolean force) {
        // Removing the entry first turns a second release of the same id into a no-op rather than
        // a second close.
        DataStreamer streamer = streamMap.remove(streamId);
        if (streamer != null)
            streamer.close(force);
    }

    /**
     * 接收方订阅数据流回调
     */
    public void subscribeStream(String streamId, StreamListener listener) {
        // Reaches only streams the peer has announced; an unknown id, or one whose thread has
        // closed, is ignored.
        DataStreamThread streamThread = threadMap.get(streamId);
        if (streamThread != null)
            streamThread.setDataStreamListener(listener);
    }

    private void onRemoteAddStream(String streamId, int capacity, ParcelFileDescriptor pfd, ILockInterface lockInterface) {
        Logger.w("onDataStreamAdd, streamId:" + streamId + ", capacity:" + capacity);
        DataStreamThread streamThread = new DataStreamThread(streamId, capacity, pfd, lockInterface);
        streamThread.setOnCloseListener(this);
        // The thread is in threadMap before onStreamAdd runs and is started only after that
        // callback returns, so a listener can call subscribeStream from it before any data is
        // read.
        threadMap.put(streamId, streamThread);
        if (mListener != null) {
            mListener.onStreamAdd(streamId);
        }
        streamThread.start();
    }

    public int sendMessageTo(Constant.Role from, Constant.Role to, String msg) {
        // Both failures are reported with code 3 and return -1. A successful send returns 0, and a
        // RemoteException also ends in code 3 and -1.
        if (mReply == null || from == to) {
            if (mListener != null) {
                String errMsg;
                if (mReply == null)
                    errMsg = "messenger null";
                else
                    errMsg = "can't send message to self.";
                mListener.onFailed(3, errMsg);
            }
            return -1;
        }

        try {
            mReply.onMessage(from.desc, to.desc, msg);
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onFailed(3, e.getMessage());
        }

        return -1;
    }

    @Override
    public void onThreadClose(String streamId) {
        threadMap.remove(streamId);
    }

    public void log(String sdk_result, String sdk_error_message) {
        try {
            if (mReply != null) {
                mReply.sendLog(sdk_result, sdk_error_message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onFailed(3, "messenger null");
        }
    }

    /**
     * Field initializers run before the constructor body, so this stub exists before
     * getReceiverBinder can be called. Its sendLog goes to mLogListener, not mListener.
     */
    private IByteMsgInterface mReceiver = new IByteMsgInterface.Stub() {
        @Override
        public void onMessage(String from, String to, String msg) throws RemoteException {
            onReceiveMessage(from, to, msg);
        }

        @Override
        public void onDataStreamAdd(String streamId, int capacity, ParcelFileDescriptor pfd, ILockInterface lockInterface) throws RemoteException {
            onRemoteAddStream(streamId, capacity, pfd, lockInterface);
        }

        @Override
        public void sendLog(String sdk_result, String sdk_error_message) {
            if (mLogListener != null) {
                mLogListener.logEvent(sdk_result, sdk_error_message);
            }
        }
    };

    private void onDisconnect() {
        closeStreaming();
    }

    public void setLogListener(ILogListener listener) {
        mLogListener = listener;
    }

    public interface OnDataHandleListener {
        void onMessage(String from, String to, String msg);
        void onFailed(int errCode, String errMsg);
        void onStreamAdd(String streamId);
    }
}
