/*
 * Unit tests, run under Robolectric, of StreamingEngine.create and of how a profile JSON string
 * fills the engine's ExtraConfig. They check that create returns null for a null context or
 * PodInfo, returns the engine already made until destroy, and still builds an engine from a
 * malformed profile. Every test builds its engine through create, and tearDown destroys it so the
 * next test starts with none. The assertions read package-visible fields of StreamingEngineImpl
 * and ExtraConfig directly.
 */
package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {

    /**
     * Two values hold JSON text inside a string, so their quotes are escaped twice: pod_ab_label
     * (entry l1 with min_bit_rate 30, max_qp 40, fps 60) and ProfileInner (two rooms, the first
     * with app id, pod user and token, the second with a room id only); qpMin is the string "20",
     * not a number.
     */
    static final String PROFILE = "{\"gameId\":\"g1\",\"qpMin\":\"20\",\"isp\":\"China Unicom\","
            + "\"pod_ab_label\":\"{\\\"l1\\\":{\\\"min_bit_rate\\\":30,\\\"max_qp\\\":40,\\\"fps\\\":60}}\","
            + "\"ProfileInner\":\"[{\\\"rtc_app_id\\\":\\\"app\\\",\\\"rtc_room_id\\\":\\\"room1\\\","
            + "\\\"pod_user_id\\\":\\\"pod\\\",\\\"token\\\":\\\"t1\\\"},{\\\"rtc_room_id\\\":\\\"room2\\\"}]\"}";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this, create in the next test would hand back this test's engine, as
        // createKeepsOneEngineUntilDestroy shows.
        StreamingEngine.destroy();
    }

    /**
     * Passes no event handler and inner capture for both video and audio, so each test varies only
     * the context, PodInfo and profile.
     */
    private static StreamingEngine create(Context context, PodInfo podInfo, String profile) {
        return StreamingEngine.create(context, podInfo, null, profile,
                VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_INNER);
    }

    @Test
    public void createKeepsOneEngineUntilDestroy() {
        assertNull(create(null, new PodInfo(), PROFILE));
        assertNull(create(context, null, PROFILE));
        StreamingEngine engine = create(context, new PodInfo(), PROFILE);
        assertNotNull(engine);
        // A second create, even with no profile, is expected to return the same engine object.
        assertSame(engine, create(context, new PodInfo(), null));
        StreamingEngine.destroy();
        StreamingEngine fresh = create(context, new PodInfo(), null);
        assertNotNull(fresh);
        assertNotSame(engine, fresh);
        // The version is compared against a fixed string, so it must be updated here whenever
        // StreamingEngine.version changes.
        assertEquals("0.8.4.4010", StreamingEngine.version());
    }

    @Test
    public void profileFillsTheConfig() {
        ExtraConfig config = ((StreamingEngineImpl) create(context, new PodInfo(), PROFILE)).mExtraConfig;
        assertEquals("g1", config.mGameId);
        assertEquals(20, config.mQpMin);
        // 40 and 60 have no top-level keys; they are read from pod_ab_label's l1 entry (max_qp 40,
        // fps 60).
        assertEquals(40, config.mQpMax);
        assertEquals(70, config.mAdaptivePercentage);
        assertEquals(60, config.mFps);
        // The isp text "China Unicom" is expected to map to the enum value UNICOM.
        assertEquals(ICEInfo.ISP.UNICOM, config.mIsp);
        // One MediaInfo per ProfileInner entry, in array order: index 0 carries all four
        // credentials, index 1 only room2.
        assertEquals(2, config.mStreamingProfile.getMediaSize());
        StreamingProfile.MediaInfo main = config.mStreamingProfile.getMediainfo(0);
        assertEquals("app", main.appId);
        assertEquals("room1", main.roomId);
        assertEquals("pod", main.podUserId);
        assertEquals("t1", main.token);
        assertEquals("room2", config.mStreamingProfile.getMediainfo(1).roomId);
    }

    @Test
    public void malformedValueKeepsEarlierFields() {
        ExtraConfig config = new ExtraConfig();
        // The assertions expect parsing to stop at the logConfig value: gameId, before it, is
        // kept, while room_id, after it, leaves mRoomId at "".
        config.parseExtraConfig("{\"gameId\":\"g1\",\"logConfig\":\"{}\",\"room_id\":\"r\"}");
        assertEquals("g1", config.mGameId);
        assertEquals("", config.mRoomId);
        // Parsing again on the same config object: support_pb, ahead of the empty userJoinTimeout,
        // is still applied.
        config.parseExtraConfig("{\"support_pb\":true,\"userJoinTimeout\":\"\"}");
        assertEquals(true, config.mSupportPB);

        assertNotNull(create(context, new PodInfo(), "{\"gameId\":\"g2\",\"qpMin\":\"x\"}"));
        // Destroys first so the next create parses the non-JSON profile into a new engine instead
        // of returning this one.
        StreamingEngine.destroy();
        assertNotNull(create(context, new PodInfo(), "not json"));
    }

    @Test
    public void webTransportStartsAtTheProfilesIp() {
        List<String> joined = new CopyOnWriteArrayList<>();
        // A dynamic proxy stands in for every method of IEngineEventHandle; it records only the
        // first argument of onJoinRoomResult and returns null from every call.
        IEngineEventHandle handler = (IEngineEventHandle) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IEngineEventHandle.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onJoinRoomResult")) {
                        joined.add((String) args[0]);
                    }
                    return null;
                });
        // The replace inserts engineProvider and ip ahead of the leading gameId key, keeping the
        // rest of PROFILE as it is.
        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), handler, PROFILE.replace("{\"gameId\"",
                "{\"engineProvider\":\"webtransport\",\"ip\":\"127.0.0.1\",\"gameId\""),
                VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_INNER);
        engine.startGameStreaming("pod1", "g1", null);
        // Exactly one join result, for room1, the first ProfileInner entry; room2 is never joined.
        assertEquals(List.of("room1"), joined);
    }
}
