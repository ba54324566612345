/*
 * Streams byte chunks to another process through one shared-memory file, one chunk at a time, with
 * a handshake over a binder lock interface. The memory file is the capacity plus four bytes: bytes
 * 0 to 3 hold the chunk length as an int, and the chunk follows at offset 4. Callers hand chunks
 * to send, which copies them into a two-slot queue. A sender thread writes each chunk, marks it
 * ready and wakes the peer blocked in isReady, then waits until the peer calls unlock before it
 * writes the next. Closing lets the thread drain the queue, write EOF as the length and release
 * the file once the peer unlocks.
 */
package com.bytedance.cloudplay.bytemsgsdk;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.bytedance.cloudplay.bytemsgsdk.protocol.ILockInterface;
import com.bytedance.cloudplay.bytemsgsdk.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 数据流，可支持流式读取
 */
public class DataStreamer {
    /**
     * Written as the length header after the last chunk so the reader knows the stream has ended.
     */
    public static final int EOF = -1;
    public static final int CONTROL_BYTE_LENGTH = 4;
    /**
     * Caps both the pending-chunk queue and the pool of reusable StreamBean objects, so send
     * blocks once two chunks are waiting to be written.
     */
    private static final int BUFFER_SIZE = 2;
    static final boolean DEBUG = false;
    /**
     * Guards the sender's wait for the peer's unlock, while remoteLock guards the peer's wait for
     * a written chunk.
     */
    private Object mLock = new Object();
    private Object remoteLock = new Object();

    private ByteBuffer mControlBuffer = ByteBuffer.allocate(CONTROL_BYTE_LENGTH);
    private BlockingQueue<StreamBean> mQueue = new ArrayBlockingQueue<>(BUFFER_SIZE);
    /**
     * True from a write until the peer's unlock, meaning the chunk now in shared memory has not
     * been read and must not be overwritten.
     */
    private AtomicBoolean mIsReady = new AtomicBoolean();
    private StreamSenderThread mSenderThread;

    private String streamId;
    private ParcelFileDescriptor descriptor;
    private MemoryFile memoryFile;

    public DataStreamer(int capacity) {
        try {
            streamId = Utils.generateId();
            // For example, a capacity of 1024 gives a 1028-byte file: four header bytes, then up
            // to 1024 data bytes.
            memoryFile = new MemoryFile(streamId, capacity + CONTROL_BYTE_LENGTH);
            descriptor = Utils.getParcelFileDesc(memoryFile);

            mSenderThread = new StreamSenderThread();
            mSenderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pooled holder for one queued chunk; obtain reuses a recycled instance when the pool has one
     * and allocates otherwise.
     */
    private static class StreamBean {
        private static LinkedList<StreamBean> buffer = new LinkedList<>();
        private String from;
        private String to;
        private int size;
        private int offset;
        private byte[] data;

        static synchronized StreamBean obtain() {
            if (buffer.size() > 0) {
                return buffer.poll();
            } else {
                return new StreamBean();
            }
        }

        static StreamBean obtain(String from, String to) {
            StreamBean tmp = obtain();
            tmp.from = from;
            tmp.to = to;
            return tmp;
        }

        /**
         * Clears data so the pool holds no reference to the copied array; beans beyond the second
         * are left to the garbage collector.
         */
        static synchronized void recycle(StreamBean bean) {
            bean.data = null;
            bean.size = 0;
            bean.offset = 0;
            if (buffer.size() < BUFFER_SIZE) {
                buffer.offer(bean);
            }
        }
    }

    /**
     * Binder methods the reading process calls: isReady blocks until a chunk or EOF is in memory,
     * and unlock tells the sender that chunk was read.
     */
    private ILockInterface lockInterface = new ILockInterface.Stub() {
        @Override
        public void isReady() throws RemoteException {
            synchronized (remoteLock) {
                // Returns at once if a write has not yet been unlocked, so a peer that arrives
                // after the notify still proceeds.
                if (mIsReady.get()) {
                    return;
                }
                try {
                    remoteLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void unlock() throws RemoteException {
            synchronized (mLock) {
                // Clearing the flag before the notify lets the sender's wait end and its next
                // readiness check pass.
                mIsReady.set(false);
                mLock.notify();
            }
        }
    };

    public ILockInterface getLockInterface() {
        return lockInterface;
    }

    private class StreamSenderThread extends Thread {
        private AtomicBoolean mClose = new AtomicBoolean();

        public StreamSenderThread() {
            super("StreamSender_" + streamId);
        }

        @Override
        public void run() {
            // After close, the loop keeps running until the queue is empty, so chunks already
            // given to send still reach the peer.
            while (!mClose.get() || mQueue.size() > 0) {
                try {
                    synchronized (mLock) {
                        // Blocks while the previous chunk is unread, because the next write would
                        // overwrite it.
                        if (mIsReady.get()) {
                            try {
                                mLock.wait();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Polls rather than takes, so that close() also ends an idle stream.
                    StreamBean streamBean = mQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (streamBean == null) {
                        continue;
                    }

                    // The header is written first, then the chunk at offset 4, read from
                    // streamBean.offset; a 300-byte chunk gives a header of 300 and data in bytes
                    // 4 to 303.
                    writeControlInfo(streamBean.size);
                    memoryFile.writeBytes(streamBean.data, streamBean.offset, CONTROL_BYTE_LENGTH, streamBean.size);

                    StreamBean.recycle(streamBean);

                    synchronized (remoteLock) {
                        // Set under remoteLock so a peer's isReady check and wait cannot slip
                        // between the flag change and the notify.
                        mIsReady.set(true);
                        remoteLock.notify();
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    close();
                }
            }
            synchronized (mLock) {
                try {
                    // Waits only while the peer hasn't read the last write: an unlock that came
                    // first would never wake it.
                    if (mIsReady.get())
                        mLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // A length of -1 in the header marks the end of the stream for the reader.
                writeControlInfo(EOF);
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (remoteLock) {
                mIsReady.set(true);
                remoteLock.notify();
            }
            // Waits for the peer to acknowledge EOF before the memory file is closed.
            synchronized (mLock) {
                try {
                    if (mIsReady.get())
                        mLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            release();
        }

        private void writeControlInfo(int size) throws IOException {
            mControlBuffer.clear();
            // ByteBuffer writes in its default big-endian order, so the reader must decode the
            // header the same way.
            mControlBuffer.putInt(size);
            memoryFile.writeBytes(mControlBuffer.array(), 0, 0, CONTROL_BYTE_LENGTH);
        }

        public void close() {
            this.mClose.set(true);
        }
    }

    public String getStreamId() {
        return streamId;
    }

    public ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }

    public int send(byte[] data, int offset, int size) {
        StreamBean bean = StreamBean.obtain();
        //temp-copy array, note for gc.
        bean.data = Arrays.copyOf(data, Math.max(offset, 0) + size);
        bean.offset = offset;
        bean.size = size;
        try {
            // Blocks while two chunks are queued; if interrupted, the chunk is dropped but size is
            // still returned.
            mQueue.put(bean);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 关闭本端
     *
     * @param force 是否立即终止, 如果影响接收端读取数据, 填true, 否则填false
     */
    public void close(boolean force) {
        // Force closes the memory file at once and wakes a waiting peer; without force, the sender
        // drains the queue and signals EOF first.
        if (force) {
            release();
        }
        if (mSenderThread != null) {
            mSenderThread.close();
        }
    }

    private void release() {
        if (memoryFile != null) {
            memoryFile.close();
        }
        // Wakes a peer blocked in isReady so it does not wait for a chunk that will never be
        // written.
        synchronized (remoteLock) {
            remoteLock.notify();
        }
    }
}
