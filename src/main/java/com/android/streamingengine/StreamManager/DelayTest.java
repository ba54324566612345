package com.android.streamingengine.StreamManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's delay test: a check it offers (command 255, or a touch carrying a check id) is
 * echoed in the SEI of the next frames, so the player can time the way back. The app's own SEI
 * rides along in the same payload.
 */
public class DelayTest {

    /**
     * An inner class, so each check is tied to its DelayTest.
     */
    public class TestCheckCmd {
        public int check_id;
        public int frames;
        public long offer_time_nano;

        public int getCheckId() {
            return check_id;
        }

        public long getOfferTimeNano() {
            return offer_time_nano;
        }
    }

    private TestCheckCmd mPendingCmd;
    private TestCheckCmd mCurrentCmd;
    private String mSeiInfo;

    /** A check from command 255: {"check_id": n, "frames": k}, k frames carrying it (1 if absent). */
    public synchronized void offer(String eventData) throws JSONException {
        JSONObject data = new JSONObject(eventData);
        offer(data.getInt("check_id"), data.optInt("frames", 1));
    }

    public synchronized void offer(int checkId) {
        offer(checkId, 1);
    }

    /**
     * Callers hold the lock. A new check replaces any pending one.
     */
    private void offer(int checkId, int frames) {
        TestCheckCmd cmd = new TestCheckCmd();
        cmd.check_id = checkId;
        cmd.frames = frames;
        cmd.offer_time_nano = System.nanoTime();
        mPendingCmd = cmd;
    }

    public synchronized void setSeiInfo(String seiInfo) {
        mSeiInfo = seiInfo;
    }

    public synchronized TestCheckCmd getCurrentCheckCmd() {
        return mCurrentCmd;
    }

    /**
     * The SEI payload for the next frame, or null when no check is pending and the app set no SEI.
     */
    public synchronized JSONObject generateDelayTestEvent(long frameIntervalMs) throws JSONException {
        // mCurrentCmd is the check this frame carries, or null, and is taken before the countdown.
        mCurrentCmd = mPendingCmd;
        if (mPendingCmd == null && mSeiInfo == null) {
            return null;
        }
        JSONObject event = new JSONObject();
        event.put("frame_interval", frameIntervalMs);
        if (mPendingCmd != null) {
            event.put("check_id", mPendingCmd.check_id);
            // Truncated to whole ms. For example, 2,500,000 ns gives 2.
            event.put("pod_delay_ms", (System.nanoTime() - mPendingCmd.offer_time_nano) / 1000000);
            // With frames 3, three payloads carry the check. A count of 0 or less is still sent
            // once and then cleared.
            if (--mPendingCmd.frames <= 0) {
                mPendingCmd = null;
            }
        }
        if (mSeiInfo != null) {
            event.put("app_sei", mSeiInfo);
        }
        return event;
    }
}
