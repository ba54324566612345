package com.android.cloudgame.statistics;

/**
 * Finds janks and stalls in the gaps between frame times given to onFrame. A jank is a gap over
 * twice the mean of the three gaps before it and longer than two frames of 24 fps video; a stall
 * is a gap the player sees as frozen video. clear() starts a new count but keeps the recent gaps.
 */
public class JankCalculator {
    /**
     * Just over two frames at 24 fps: 2 * 1000 / 24 is about 83.3 ms.
     */
    private static final long JANK_MIN_MS = 84;
    private static final long STALL_MS = 200;

    private final long[] mRecentGaps = new long[3];
    private int mRecentCount = 0;
    private long mLastFrameTs = 0;
    private int mJankTimes = 0;
    private long mJankDuration = 0;
    private int mStalls = 0;

    public void onFrame(long now) {
        // The first frame only sets the timestamp, since a gap needs two frames; a timestamp of 0
        // counts as no frame yet.
        if (mLastFrameTs != 0) {
            long gap = now - mLastFrameTs;
            long recentSum = mRecentGaps[0] + mRecentGaps[1] + mRecentGaps[2];
            // gap > 2 * (recentSum / 3), kept in whole numbers
            if (mRecentCount == mRecentGaps.length && gap > JANK_MIN_MS && gap * 3 > recentSum * 2) {
                mJankTimes++;
                mJankDuration += gap;
            }
            // One gap can count both as a jank and as a stall.
            if (gap >= STALL_MS) {
                mStalls++;
            }
            mRecentGaps[0] = mRecentGaps[1];
            mRecentGaps[1] = mRecentGaps[2];
            mRecentGaps[2] = gap;
            mRecentCount = Math.min(mRecentCount + 1, mRecentGaps.length);
        }
        mLastFrameTs = now;
    }

    /**
     * The recent gaps and the last timestamp stay, so the first gap after clear() is judged
     * against the gaps before it.
     */
    public void clear() {
        mJankTimes = 0;
        mJankDuration = 0;
        mStalls = 0;
    }

    public int getJankTimes() {
        return mJankTimes;
    }

    public long getJankDuration() {
        return mJankDuration;
    }

    /**
     * The stalls counted since clear(); the window length is not needed for a count.
     */
    public int getStall(long elapsedMs) {
        return mStalls;
    }

    /**
     * The share of the window spent in janks, e.g. 150 ms of jank in 2000 ms gives 0.075.
     */
    public double getStutter(long elapsedMs) {
        if (elapsedMs <= 0) {
            return 0;
        }
        return (double) mJankDuration / elapsedMs;
    }
}
