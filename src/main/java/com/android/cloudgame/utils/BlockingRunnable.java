package com.android.cloudgame.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a handler's thread and blocks the caller until it has run there.
 */
public class BlockingRunnable implements Runnable {
    private final Runnable mTask;
    /**
     * Guarded by this. It is set once and never reset, so an instance serves one post.
     */
    private boolean mDone;

    public BlockingRunnable(Runnable task) {
        mTask = task;
    }

    @Override
    public void run() {
        try {
            mTask.run();
        } finally {
            // In finally, so the waiter is woken even when the task throws.
            synchronized (this) {
                mDone = true;
                notifyAll();
            }
        }
    }

    /**
     * Posts the task and waits until it has run, at most timeout ms (0 waits without limit).
     * Called on the handler's own thread, the task runs at once, since waiting there would never
     * end. Returns false if the task could not be posted or did not run in time.
     */
    public boolean postAndWait(Handler handler, long timeout) {
        if (Looper.myLooper() == handler.getLooper()) {
            run();
            return true;
        }
        if (!handler.post(this)) {
            return false;
        }
        // Uses the monotonic clock in ms, so wall-clock changes don't move the deadline.
        long deadline = System.nanoTime() / 1000000 + timeout;
        synchronized (this) {
            try {
                // The loop absorbs spurious wakeups; wait() releases the lock so run() can set
                // mDone.
                while (!mDone) {
                    if (timeout <= 0) {
                        wait();
                    } else {
                        long left = deadline - System.nanoTime() / 1000000;
                        if (left <= 0) {
                            // On timeout the task stays posted and may still run later.
                            return false;
                        }
                        wait(left);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
