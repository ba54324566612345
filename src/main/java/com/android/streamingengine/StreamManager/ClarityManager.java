/*
 * A node sets one list with initList, setClarityInfosExBTD2 or setClarityInfos, then resolves a
 * player's clarity id through getClarityInfo, which getClarityCommandInfo also uses to fill the
 * reply's size, fps and kbps. mMaxBitrate caps what getClarityInfo returns; mTargetIndex is
 * cleared by reset and shown by dump here.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.Constants;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clarity list a node picks from: the default list, the BTD2 list or one from the config.
 * With a maximum bitrate set, a clarity above it is answered with the best entry under it.
 */
public class ClarityManager {

    /** Bitrates of the default clarity indices 1 to 8; index 0 keeps the current bitrate. */
    private static final int[] DEFAULT_BITRATES = {0, 8000, 6000, 5000, 4000, 3000, 2500, 2000, 1500};

    /**
     * Cap in kbps; 0 or less turns capping off in getClarityInfo.
     */
    public int mMaxBitrate = 0;
    /**
     * -1 means no target; reset puts it back to -1.
     */
    public int mTargetIndex = -1;
    /**
     * Empty until one of the three setters runs, so getClarityInfo gives null for every id before
     * then.
     */
    private List<ClarityInfo> mClarityInfos = new ArrayList<>();

    /**
     * Ids 1 to 8 fall from 8000 to 1500 kbps; ids 9 to 17 add further steps that are not in
     * bitrate order.
     */
    public void initList() {
        List<ClarityInfo> list = new ArrayList<>();
        list.add(new ClarityInfo(1, 1080, 1920, 1080, 1920, 60, 8000));
        list.add(new ClarityInfo(2, 1080, 1920, 1080, 1920, 30, 6000));
        list.add(new ClarityInfo(3, 720, 1280, 720, 1280, 60, 5000));
        list.add(new ClarityInfo(4, 720, 1280, 720, 1280, 30, 4000));
        list.add(new ClarityInfo(5, 720, 1280, 720, 1280, 30, 3000));
        list.add(new ClarityInfo(6, 720, 1280, 720, 1280, 30, 2500));
        list.add(new ClarityInfo(7, 540, 960, 544, 960, 30, 2000));
        list.add(new ClarityInfo(8, 540, 960, 544, 960, 30, 1500));
        list.add(new ClarityInfo(9, 1080, 1920, 1080, 1920, 60, 10000));
        list.add(new ClarityInfo(10, 1080, 1920, 1080, 1920, 30, 7000));
        list.add(new ClarityInfo(11, 720, 1280, 720, 1280, 60, 4500));
        list.add(new ClarityInfo(12, 720, 1280, 720, 1280, 30, 3500));
        list.add(new ClarityInfo(13, 540, 960, 544, 960, 60, 2500));
        list.add(new ClarityInfo(14, 540, 960, 544, 960, 30, 1800));
        list.add(new ClarityInfo(15, 480, 854, 480, 864, 30, 1200));
        list.add(new ClarityInfo(16, 360, 640, 368, 640, 30, 800));
        list.add(new ClarityInfo(17, 540, 960, 544, 960, 30, 1000));
        mClarityInfos = list;
    }

    public void setClarityInfosExBTD2() {
        List<ClarityInfo> list = new ArrayList<>();
        list.add(new ClarityInfo(1, 1080, 1920, 1080, 1920, 60, 12000));
        list.add(new ClarityInfo(2, 1080, 1920, 1080, 1920, 60, 9000));
        list.add(new ClarityInfo(3, 1080, 1920, 1080, 1920, 30, 7000));
        list.add(new ClarityInfo(4, 720, 1280, 720, 1280, 60, 6000));
        list.add(new ClarityInfo(5, 720, 1280, 720, 1280, 60, 4500));
        list.add(new ClarityInfo(6, 720, 1280, 720, 1280, 30, 3000));
        list.add(new ClarityInfo(7, 540, 960, 544, 960, 60, 2500));
        list.add(new ClarityInfo(8, 540, 960, 544, 960, 30, 1500));
        mClarityInfos = list;
    }

    /**
     * An empty list is ignored and the current one kept; a non-empty one is copied, so later
     * changes to the caller's list don't reach this manager.
     */
    public void setClarityInfos(List<ClarityInfo> clarityInfos) {
        if (!clarityInfos.isEmpty()) {
            mClarityInfos = new ArrayList<>(clarityInfos);
        }
    }

    public List<ClarityInfo> getClarityInfos() {
        return mClarityInfos;
    }

    /**
     * With duplicate ids the last match wins, since the loop never breaks.
     */
    public ClarityInfo getClarityInfo(int clarityId) {
        ClarityInfo target = null;
        for (ClarityInfo info : mClarityInfos) {
            if (info.clarityId == clarityId) {
                target = info;
            }
        }
        if (target == null || mMaxBitrate <= 0 || target.kbps <= mMaxBitrate) {
            return target;
        }
        // Example with the default list and mMaxBitrate 4500: id 1 (8000 kbps, width 1080) looks
        // for entries of at most 4500 kbps and width 1080; the highest is id 11 at 4500, so id 11
        // is returned. On equal kbps the first entry found stays, and if no entry fits, the
        // uncapped target is returned.
        ClarityInfo capped = null;
        for (ClarityInfo info : mClarityInfos) {
            if (info.kbps <= mMaxBitrate && info.width <= target.width
                    && (capped == null || info.kbps > capped.kbps)) {
                capped = info;
            }
        }
        return capped != null ? capped : target;
    }

    /**
     * Only indices 0 to 8 are in range of DEFAULT_BITRATES; index 3 gives 5000, index 0 returns
     * currentBitrate as is, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public static int getDefaultBitrate(int index, int currentBitrate) {
        return index == 0 ? currentBitrate : DEFAULT_BITRATES[index];
    }

    /** The reply to a player's clarity command (20), or null when it can't be built. */
    public String getClarityCommandInfo(int result, int current, int index) {
        try {
            JSONObject data = new JSONObject();
            data.put("result", result);
            data.put("current", current);
            data.put("clarity", index);
            // Size and rate fields are left out when the id is unknown; the clarity field keeps
            // the asked index even when capping returned another entry.
            ClarityInfo info = getClarityInfo(index);
            if (info != null) {
                data.put("width", info.width);
                data.put("height", info.height);
                data.put("fps", info.fps);
                data.put("kbps", info.kbps);
            }
            // The data object is nested under "data", beside the command code from Constants.
            return new JSONObject().put("command", Constants.CMD_CLARITY_INDEX).put("data", data).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public void reset() {
        mTargetIndex = -1;
    }

    public void dump(PrintWriter pw) {
        pw.println("clarity max_bitrate:" + mMaxBitrate + " target:" + mTargetIndex + " list:" + mClarityInfos);
    }
}
