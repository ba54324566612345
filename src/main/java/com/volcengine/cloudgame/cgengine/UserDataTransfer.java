package com.volcengine.cloudgame.cgengine;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's user data transfers: downloads into a file and uploads of a file (its bytes as the
 * body of an HTTP POST), run one at a time on the engine's own worker, the highest priority first
 * and in call order within a priority. Each task ends with a StreamingEngine.RESULT_* code, handed
 * to the handler when the bit of its kind is set.
 */
class UserDataTransfer {

    private static final String TAG = "UserDataTransfer";
    /**
     * Bits of taskBit. A task reports only when its own bit is set.
     */
    static final long BIT_DOWNLOAD = 1;
    static final long BIT_UPLOAD = 1 << 1;
    private static final int BUFFER_SIZE = 64 * 1024;
    // The worker thread ends when idle this long and is started again by the next task.
    private static final long WORKER_KEEP_ALIVE_S = 10;

    /**
     * One core thread and one maximum thread with an unbounded priority queue, so tasks never run
     * in parallel and are never rejected. The queue orders them by compareTo, so only Task may be
     * passed to execute.
     */
    private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(1, 1, WORKER_KEEP_ALIVE_S,
            TimeUnit.SECONDS, new PriorityBlockingQueue<>());
    private final Map<Integer, Task> mTasks = new ConcurrentHashMap<>();
    /**
     * Task indices start at 1 and are not reused within this object.
     */
    private final AtomicInteger mLastIndex = new AtomicInteger();
    private volatile IUserDataResultHandle mHandler;
    private volatile long mTaskBit;

    UserDataTransfer() {
        // Lets the single thread end after 10 idle seconds, so an idle engine holds no transfer
        // thread.
        mWorker.allowCoreThreadTimeOut(true);
    }

    void setHandler(IUserDataResultHandle handler, long taskBit) {
        mHandler = handler;
        mTaskBit = taskBit;
    }

    /**
     * timeout: seconds for connecting and for each read, 0 for none.
     */
    int download(String url, String path, int timeout, int priority) {
        // Only http and https URLs pass. timeout is in seconds, so 30 becomes 30000 ms.
        if (!URLUtil.isNetworkUrl(url) || TextUtils.isEmpty(path) || timeout < 0) {
            return StreamingEngine.RESULT_ERROR_INVALID_PARAMS;
        }
        return start(new Task(BIT_DOWNLOAD, url, new File(path), timeout * 1000, priority));
    }

    int upload(String path, String url) {
        if (!URLUtil.isNetworkUrl(url) || TextUtils.isEmpty(path)) {
            return StreamingEngine.RESULT_ERROR_INVALID_PARAMS;
        }
        // Checked here, so a missing file gets its code at once instead of a task index.
        if (!new File(path).isFile()) {
            return StreamingEngine.RESULT_ERROR_NOT_EXIST;
        }
        // Uploads have no timeout and priority 0.
        return start(new Task(BIT_UPLOAD, url, new File(path), 0, 0));
    }

    /**
     * A task stopped before it ends reports RESULT_ERROR_TRANS_FAILED.
     */
    void stop(int index) {
        // An unknown or finished index does nothing.
        Task task = mTasks.get(index);
        if (task != null) {
            task.stop();
        }
    }

    private int start(Task task) {
        // Registered before it can run, so the task's own removal always comes after this put.
        mTasks.put(task.mIndex, task);
        mWorker.execute(task);
        return task.mIndex;
    }

    private class Task implements Runnable, Comparable<Task> {
        final int mIndex = mLastIndex.incrementAndGet();
        final long mKind;
        final String mUrl;
        final File mFile;
        final int mTimeoutMs;
        final int mPriority;
        /**
         * Written by stop on the caller's thread and read by the worker.
         */
        volatile boolean mStopped;
        volatile HttpURLConnection mConnection;

        Task(long kind, String url, File file, int timeoutMs, int priority) {
            mKind = kind;
            mUrl = url;
            mFile = file;
            mTimeoutMs = timeoutMs;
            mPriority = priority;
        }

        @Override
        public int compareTo(Task other) {
            // Higher priority runs first, so 5 comes before 1. Equal priorities run in index
            // order, which is call order.
            return mPriority != other.mPriority ? Integer.compare(other.mPriority, mPriority)
                    : Integer.compare(mIndex, other.mIndex);
        }

        /**
         * A task still queued sees the flag when it starts and reports without connecting.
         * Disconnecting ends a connect or read in progress.
         */
        void stop() {
            mStopped = true;
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            int result;
            try {
                result = mStopped ? StreamingEngine.RESULT_ERROR_TRANS_FAILED : transfer();
            } catch (SocketTimeoutException e) {
                result = StreamingEngine.RESULT_ERROR_TIME_OUT;
            } catch (FileNotFoundException e) {
                result = StreamingEngine.RESULT_ERROR_NOT_EXIST;
            } catch (IOException | RuntimeException e) {
                // A stop disconnects from another thread, which can fail a read in either way; the
                // task still ends with a result.
                result = StreamingEngine.RESULT_ERROR_TRANS_FAILED;
            }
            // A stop wins over any result, including RESULT_OK from a copy the flag cut short.
            if (mStopped) {
                result = StreamingEngine.RESULT_ERROR_TRANS_FAILED;
            }
            // Removed before the handler runs, so a stop from within the handler finds nothing.
            mTasks.remove(mIndex);
            Logger.i(TAG, (mKind == BIT_DOWNLOAD ? "download " : "upload ") + mIndex + " " + mUrl + " result " + result);
            IUserDataResultHandle handler = mHandler;
            if (handler != null && (mTaskBit & mKind) != 0) {
                handler.onUserDataResult(mIndex, result);
            }
        }

        /**
         * The response is read only after the whole body is sent, and its code is checked before
         * the file is written, so an HTTP error never throws FileNotFoundException here.
         */
        private int transfer() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection = connection;
            try {
                connection.setConnectTimeout(mTimeoutMs);
                connection.setReadTimeout(mTimeoutMs);
                if (mKind == BIT_UPLOAD) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    // The body length is fixed to the file's size up front, so the body is
                    // streamed rather than buffered in memory.
                    connection.setFixedLengthStreamingMode(mFile.length());
                    try (InputStream in = new FileInputStream(mFile); OutputStream out = connection.getOutputStream()) {
                        copy(in, out);
                    }
                }
                // Any code outside 200 to 299, e.g. 304 or 404, fails the task without touching
                // the file.
                if (connection.getResponseCode() / 100 != 2) {
                    return StreamingEngine.RESULT_ERROR_TRANS_FAILED;
                }
                if (mKind == BIT_DOWNLOAD) {
                    // The file is opened only after a 2xx response, so an error response leaves an
                    // existing file as it was.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mFile)) {
                        copy(in, out);
                    }
                }
                return StreamingEngine.RESULT_OK;
            } finally {
                // Also runs on error and after a stop, which may already have disconnected.
                connection.disconnect();
            }
        }

        private void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            // A stop ends the loop before the next read, at most one 64 KiB chunk later.
            for (int n; !mStopped && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
