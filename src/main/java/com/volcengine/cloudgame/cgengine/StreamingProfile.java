/*
 * Parses a JSON array of room objects into MediaInfo entries kept in array order and read back by
 * index.
 */
package com.volcengine.cloudgame.cgengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooms of a session, parsed from the profile's JSON array. The first entry is the main room.
 */
public class StreamingProfile {

    public static class MediaInfo {
        public String appId;
        public String roomId;
        public String podUserId;
        public String token;
    }

    private final List<MediaInfo> mMediaInfos = new ArrayList<>();

    /**
     * optString returns an empty string for a missing key, so a room without a token still parses;
     * text that is not an array, or an element that is not an object, throws instead.
     */
    public StreamingProfile(String profile) throws JSONException {
        JSONArray rooms = new JSONArray(profile);
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);
            MediaInfo info = new MediaInfo();
            info.appId = room.optString("rtc_app_id");
            info.roomId = room.optString("rtc_room_id");
            info.podUserId = room.optString("pod_user_id");
            info.token = room.optString("token");
            mMediaInfos.add(info);
        }
    }

    public int getMediaSize() {
        return mMediaInfos.size();
    }

    /**
     * Throws IndexOutOfBoundsException for any index outside 0 to getMediaSize() - 1, so callers
     * check the size first, as startGameStreaming does.
     */
    public MediaInfo getMediainfo(int index) {
        return mMediaInfos.get(index);
    }
}
