/*
 * Builds and flushes named monitoring events for a streaming SDK, each carrying context held in
 * static state. initStreamSDK records a session start time and common extras that each report here
 * except the llama log attaches as "totol_elaesped" (milliseconds since that start) plus the
 * common map. initStreamEngine registers a start time and an id map under a room id, which the
 * room-scoped reports look up to add engine fields and "engine_elaesped". Reports sent before
 * initStreamSDK measure from 0, and an unregistered room yields an empty map and a start of 0.
 * reset clears the maps but keeps the session start time.
 */
package com.android.cloudgame.Monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MonitorEngineHelper {
    private static final String TAG = "MonitorHelper";
    /**
     * Keyed by engine room id; a second initStreamEngine call with the same room id overwrites the
     * earlier start time.
     */
    private static Map<String, Long> sEngineStartTimes = new HashMap<>();
    /**
     * Stays 0 until initStreamSDK runs, so a report sent earlier has totol_elaesped equal to the
     * raw current time in milliseconds.
     */
    private static long sInitStartTime = 0;
    
    /**
     * Extras attached to each report that uses the session start; a later put with an equal key
     * replaces the earlier value.
     */
    private static final Map<String, Object> sCommonExtra = new HashMap<>();
    /**
     * Maps room id to the id map built in initStreamEngine; it is typed Object, so
     * getEngineCommonExtra casts on the way out.
     */
    private static final Map<String, Object> sEngineCommonExtras = new HashMap<>();
    
    /**
     * Goes into the same map as initStreamSDK's extras, so the value appears on every later report
     * until reset.
     */
    public static void addExtraParams(String key, String params) {
        sCommonExtra.put(key, params);
    }
    
    /**
     * A non-positive init_start_time falls back to the current clock, so 0 means "now". Entries
     * are merged rather than replacing the map, so keys from addExtraParams survive unless
     * overwritten. extra_params must not be null because its entries are iterated.
     */
    public static void initStreamSDK(Map<String, Object> extra_params, long init_start_time) {
        if(init_start_time > 0) {
            sInitStartTime = init_start_time;
        } else {
            sInitStartTime = System.currentTimeMillis();
        }
        for (Map.Entry<String, Object> entry : extra_params.entrySet()) {
            sCommonExtra.put(entry.getKey(), entry.getValue());
        }
    }
    
    public static void initStreamEngine(
            String engine_appid, String engine_roomid, String pod_userid) {
        // This clock reading is the base for engine_elaesped in every later report for this room
        // id.
        sEngineStartTimes.put(engine_roomid, System.currentTimeMillis());
        Map<String, Object> engineCommonExtra = new HashMap<>();
        engineCommonExtra.put("engine_appp_id", engine_appid);
        engineCommonExtra.put("engine_room_id", engine_roomid);
        engineCommonExtra.put("pod_user_id", pod_userid);
        sEngineCommonExtras.put(engine_roomid, engineCommonExtra);
    }
    
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getEngineCommonExtra(String engineRoomid) {
        // An unknown room id gets a fresh empty map, so putMetric adds no engine fields instead of
        // failing.
        if (sEngineCommonExtras.containsKey(engineRoomid)) {
            return (Map<String, Object>) sEngineCommonExtras.get(engineRoomid);
        }
        return new HashMap<>();
    }
    
    private static Long getEngineStartTime(String engineRoomid) {
        if (sEngineStartTimes.containsKey(engineRoomid)) {
            return sEngineStartTimes.get(engineRoomid);
        }
        // With 0 as the start, engine_elaesped for an unregistered room equals the raw current
        // time in milliseconds.
        return 0L;
    }
    
    /**
     * sInitStartTime is not touched, so totals after reset still count from the last
     * initStreamSDK.
     */
    public static void reset(){
        sCommonExtra.clear();
        sEngineCommonExtras.clear();
        sEngineStartTimes.clear();
    }

    public static void reportSdkError(String type, String message) {
        long end_time = System.currentTimeMillis();
        // SDK-level event: no room lookup, so it carries no engine fields or engine_elaesped.
        MonitorEvent.create("stream_sdk_error")
        .putExtra("totol_elaesped", end_time - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric("type", type)
        .putMetric("message", message)
        .flush();
    }
    
    public static void reportStreamCreate(int capture_video_type, int capture_audio_type, String extras) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_create")
        .putExtra("totol_elaesped", end_time - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric("capture_video_type", capture_video_type)
        .putMetric("capture_audio_type", capture_audio_type)
        .putMetric("extra", extras)
        .flush();
    }
    
    public static void reportStreamStart() {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_start")
        .putExtra("totol_elaesped", end_time - sInitStartTime)
        .putExtra(sCommonExtra)
        .flush();
    }
    
    /**
     * Room-scoped report: engine_elaesped is the time since initStreamEngine for roomId, e.g.
     * registered at 1000 and reported at 1750 gives 750.
     */
    public static void reportStreamCreateEngine(String roomId) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_create_engine")
        .putExtra("totol_elaesped", end_time - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
        .flush();
    }

    public static void reportStreamJoinRoom(String roomId) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_join_room")
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .flush();
    }

    /**
     * joined_elapsed is passed through as given, unlike the two durations computed here.
     */
    public static void reportStreamPodJoined(String roomId, int joined_elapsed) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_pod_joined")
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .putMetric("joined_elaesped", joined_elapsed)
                .flush();
    }

    public static void reportStreamClientUserJoined(String roomId, String clientUserId) {
        reportEngineInfo("stream_user_joined", roomId, clientUserId);
    }

    public static void reportStreamFirstVideoFrame(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_video_frame", roomId, clientUserId);
    }

    public static void reportStreamFirstAudioFrame(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_audio_frame", roomId, clientUserId);
    }

    public static void reportStreamFirstVideoFrameSuccess(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_video_success", roomId, clientUserId);
    }

    public static void reportStreamFirstAudioFrameSuccess(String roomId, String clientUserId) {
        reportEngineInfo("stream_push_first_audio_success", roomId, clientUserId);
    }

    public static void reportStreamClientStartUP(String roomId, String clientUserId) {
        reportEngineInfo("stream_user_start_up", roomId, clientUserId);
    }

    /**
     * Shared body for the six per-client reports above, which differ only in the event name passed
     * in.
     */
    private static void reportEngineInfo(String event, String roomId, String clientUserId) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create(event)
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .putMetric("client_user_id", clientUserId)
                .flush();
    }

    /**
     * reason goes in unchanged as client_user_exit_reason, next to the usual room fields.
     */
    public static void reportStreamClientUserLeave(String roomId, String clientUserId, int reason) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_user_leave")
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .putMetric("client_user_id", clientUserId)
                .putMetric("client_user_exit_reason", reason)
                .flush();
    }

    /**
     * The failure code is a long here but an int in reportStreamUserJoinFailed.
     */
    public static void reportStreamPodJoinFailed(String roomId, long reason) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_pod_join_failed")
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .putMetric("join_failed_code", reason)
                .flush();
    }

    public static void reportStreamUserJoinFailed(String roomId, int reason) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("streaming_user_join_failed")
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .putMetric("user_join_timeout", reason)
                .flush();
    }

    public static void reportStreamUserNoAction(String roomId, long reason) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("streaming_user_no_action")
                .putExtra("totol_elaesped", end_time - sInitStartTime)
                .putExtra(sCommonExtra)
                .putMetric(getEngineCommonExtra(roomId))
                .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
                .putMetric("user_no_action_timeout", reason)
                .flush();
    }
    
    public static void reportStreamEngineError(String roomId, int errorCode) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_engine_error")
        .putExtra("totol_elaesped", end_time - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric(getEngineCommonExtra(roomId))
        .putMetric("engine_elaesped", end_time - getEngineStartTime(roomId))
        .putMetric("engine_error_code", errorCode)
        .flush();
    }

    /**
     * Like reportSdkError, this event has no room lookup, so engine fields are absent.
     */
    public static void reportStreamDestroy(int reason) {
        long end_time = System.currentTimeMillis();
        MonitorEvent.create("stream_destory")
        .putExtra("totol_elaesped", end_time - sInitStartTime)
        .putExtra(sCommonExtra)
        .putMetric("exit_reason", reason)
        .flush();
    }
    
    /**
     * Copies each top-level key; nested values are stored as the JSON objects or arrays org.json
     * returns. On any exception it prints the trace and returns null.
     */
    private static Map<String, Object> json2Map(JSONObject jsonObject) {
        try {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                map.put(name, jsonObject.get(name));
            }
            return map;
        }catch (Exception e) {
            e.printStackTrace();
         }
         return null;
    }
    
    /**
     * A message that new JSONObject cannot parse throws, is caught and printed, and produces no
     * event. A parsed message yields an event carrying only its own keys, without common extras or
     * elapsed times.
     */
    public static void reportStreamLlamaLog(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            Map<String, Object> extras = json2Map(jsonObject);
            MonitorEvent.create("llama_server")
             .putExtra(extras)
             .flush();
        }catch (Exception e) {
           e.printStackTrace();
        }
    }
}
