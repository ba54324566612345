/*
 * Reads messages that a peer writes into a shared file descriptor and hands each one, on this
 * thread, to the subscribed StreamListener. Each round calls the peer lock's isReady, reads a
 * 4-byte length at offset 0, reads that many bytes after it, and then calls unlock. An
 * end-of-stream length, an out-of-range length or any I/O or remote error ends the loop through
 * close, which also tells the owner through OnCloseListener. After the loop, the input stream and
 * descriptor are closed.
 */
package com.bytedance.cloudplay.bytemsgsdk;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.cloudplay.bytemsgsdk.api.StreamListener;
import com.bytedance.cloudplay.bytemsgsdk.protocol.ILockInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataStreamThread extends Thread {
    private final String mStreamId;
    private final int mCapacity;
    private final ParcelFileDescriptor mDescriptor;
    private final FileInputStream mFileInputStream;
    /**
     * Atomic, so a close from another thread is seen at the loop's next check; the current round
     * still runs to its end.
     */
    private AtomicBoolean mClose = new AtomicBoolean();
    private StreamListener mDataStreamListener;
    private byte[] controlBuffer = new byte[DataStreamer.CONTROL_BYTE_LENGTH];
    private ILockInterface mRemoteLock;
    private OnCloseListener mOnCloseListener;

    public DataStreamThread(String streamId, int capacity, ParcelFileDescriptor pfd, ILockInterface lockInterface) {
        super("DataStream_" + streamId);
        mStreamId = streamId;
        mCapacity = capacity;
        mDescriptor = pfd;
        mFileInputStream = new FileInputStream(pfd.getFileDescriptor());
        mRemoteLock = lockInterface;
    }

    public void setDataStreamListener(StreamListener listener) {
        synchronized (this) {
            mDataStreamListener = listener;
        }
    }

    @Override
    public void run() {
        while (!mClose.get()) {
            try {
                mRemoteLock.isReady();

                // The first 4 bytes hold the message length; -1 marks a closed stream
                mFileInputStream.getChannel().position(0);
                mFileInputStream.read(controlBuffer, 0, DataStreamer.CONTROL_BYTE_LENGTH);
                // ByteBuffer reads big-endian, so header bytes 00 00 01 00 give 256. With capacity
                // 1024, the next read then takes 256 bytes starting right after the header.
                int msgLength = ByteBuffer.wrap(controlBuffer).getInt();
                if (msgLength != DataStreamer.EOF) {
                    // Any other negative length, or one over the capacity, takes the IOException
                    // path, which reports code 6 and closes.
                    if (msgLength < 0 || msgLength > mCapacity) {
                        throw new IOException("invalid message length: " + msgLength);
                    }
                    byte[] readBuffer = new byte[msgLength];
                    int result = mFileInputStream.read(readBuffer);
                    if (result != -1) {
                        synchronized (this) {
                            if (mDataStreamListener != null) {
                                mDataStreamListener.onStream(mStreamId, readBuffer);
                            }
                        }
                    }
                } else {
                    close();
                }

                // Runs on the end-of-stream path too, so the peer is unlocked before the loop
                // stops.
                mRemoteLock.unlock();
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (mDataStreamListener != null) {
                        mDataStreamListener.onFailed(6, "remote exception close:" + e.getMessage());
                    }
                }
                close();
            } catch (RemoteException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (mDataStreamListener != null) {
                        mDataStreamListener.onFailed(6, "remote exception close:" + e.getMessage());
                    }
                }
                close();
            }
        }
        try {
            mFileInputStream.close();
            mDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener's onClose fires at most once, because the listener is nulled under the same
     * lock that guards delivery; onThreadClose, however, runs on every call.
     */
    public void close() {
        mClose.set(true);
        if (mOnCloseListener != null) {
            mOnCloseListener.onThreadClose(mStreamId);
        }
        synchronized (this) {
            if (mDataStreamListener != null) {
                mDataStreamListener.onClose();
            }
            mDataStreamListener = null;
        }
    }

    void setOnCloseListener(OnCloseListener listener) {
        this.mOnCloseListener = listener;
    }

    interface OnCloseListener {
        void onThreadClose(String streamId);
    }
}
