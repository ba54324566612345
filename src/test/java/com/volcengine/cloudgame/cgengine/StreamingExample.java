package com.volcengine.cloudgame.cgengine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The host app's part, run under Robolectric: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray rooms = new JSONArray()
                .put(new JSONObject().put("rtc_app_id", "demo-app").put("rtc_room_id", "room-main")
                        .put("pod_user_id", "pod-1").put("token", "token-main"))
                .put(new JSONObject().put("rtc_app_id", "demo-app").put("rtc_room_id", "room-second")
                        .put("pod_user_id", "pod-1").put("token", "token-second"));
        String profile = new JSONObject().put("gameId", "demo-game").put("gameName", "Demo")
                .put("ProfileInner", rooms.toString()).toString();

        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), null, profile,
                VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        System.out.println("engine version " + StreamingEngine.version());
        ExtraConfig parsed = ((StreamingEngineImpl) engine).mExtraConfig;
        System.out.println("game id " + parsed.mGameId + ", game name " + parsed.mGameName);
        StreamingProfile streamingProfile = parsed.mStreamingProfile;
        for (int i = 0; i < streamingProfile.getMediaSize(); i++) {
            StreamingProfile.MediaInfo room = streamingProfile.getMediainfo(i);
            System.out.println("room " + i + ": app " + room.appId + ", room " + room.roomId
                    + ", pod user " + room.podUserId);
        }
        // The engine samples the pod's traffic, memory and CPU every 10 s; let one period pass.
        shadowOf(((StreamingEngineImpl) engine).mHandler.getLooper())
                .idleFor(Duration.ofSeconds(10));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorEvent")) {
            System.out.println("monitor " + item.msg);
        }
        StreamingEngine.destroy();
        System.out.println("engine destroyed");
    }
}
