/*
 * End-to-end Robolectric tests of StreamManager: each test starts an engine for a pod room, joins
 * players through TestPlayer and checks what crosses between them. The app side is a dynamic proxy
 * that records every callback as its method name followed by its arguments, so tests match events
 * by prefix. Coverage runs across engine types, video and audio delivery, player commands and
 * their answers, muting and secondary rooms, rotation and clarity settings, every capture type and
 * inner audio capture. tearDown makes players leave, tears the engine down and sets the engine
 * type and capture-type property back to 0.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.bytedance.cloudgame.sllamaengine.engine.ILMEngineEventHandler;
import com.bytedance.cloudgame.sllamaengine.engine.ILMVideoFrameObserver;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineImpl;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRemoteStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMServerConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.utils.AudioFrame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> appEvents = new CopyOnWriteArrayList<>();
    /**
     * Records each callback as its name plus Arrays.toString of its arguments, such as
     * onJoinRoomResult[room, pod, 0, and returns null.
     */
    private final IStreamManagerEventHandler app = (IStreamManagerEventHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {IStreamManagerEventHandler.class},
            (proxy, method, args) -> {
                appEvents.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
    private final StreamManager manager = new StreamManager(new Handler(Looper.getMainLooper()));

    @After
    public void tearDown() {
        // Players leave before the engine is destroyed and released, so the next test meets no
        // leftover room members.
        TestPlayer.leaveAll();
        manager.destroyStreamingEngine();
        manager.release();
        EngineFactory.setStreamingEngineType(0);
        SystemProperties.set("debug.capture.type", "0");
    }

    private static GameVideoFrame frame() {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = GameVideoFrame.PixelFormat.I420;
        frame.width = 4;
        frame.height = 2;
        frame.stride = 4;
        // Y bytes are 9 and U, V are 1 and 2, so a player seeing 9 at the start of plane 0 got the
        // Y plane.
        frame.buffer = ByteBuffer.wrap(new byte[] {9, 9, 9, 9, 9, 9, 9, 9, 1, 1, 2, 2});
        return frame;
    }

    private StreamNode start(int engineType, boolean isHost, String... secondaryRooms) {
        EngineFactory.setStreamingEngineType(engineType);
        // The second boolean is always the opposite of isHost.
        manager.init(context, app, isHost, !isHost);
        Vector<RoomInfo> rooms = new Vector<>();
        for (String room : secondaryRooms) {
            // Each secondary room shares the pod, app and token; one stream node per room is
            // expected after the main one.
            rooms.add(new RoomInfo(room, "token", "pod", "app"));
        }
        manager.setRoomInfos(rooms);
        StreamingConfig config = new StreamingConfig();
        // The WebTransport endpoint is set on every start so the same helper also starts that
        // engine type.
        config.mWebTransportEndPointIp = "127.0.0.1";
        config.mWebTransportEndPointPort = 4433;
        manager.createStreamingEngine("pod", "room", "app", "token", config);
        // Node 0 is the main room's node.
        return manager.getStreamNodes().get(0);
    }

    private boolean appSaw(String prefix) {
        // Prefix match against the recorded callbacks, with the room and user first, as in
        // onUserJoined[room, player.
        return appEvents.stream().anyMatch(event -> event.startsWith(prefix));
    }

    @Test
    public void playerSeesThePodsVideoAndAudio() {
        // Type 0 is the default engine.
        StreamNode node = start(0, true);
        assertTrue(appEvents.toString(), appSaw("onJoinRoomResult[room, pod, 0"));
        TestPlayer player = new TestPlayer(context, "room", "player");
        assertTrue(appSaw("onUserJoined[room, player"));

        // One frame pushed through the node is expected to reach the player at once, with no
        // looper idling.
        node.onFrameAvailable(frame());
        assertEquals(1, player.frames.size());
        assertEquals(4, player.frames.get(0).getWidth());
        assertEquals(9, player.frames.get(0).getPlaneData(0).get(0));

        // Four PCM bytes go in; pulling the player's audio must return 0 and fill pcm starting
        // with 5.
        manager.pushExternalAudioFrame(new GameAudioFrame(new byte[] {5, 6, 7, 8}, 1,
                GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000, GameAudioChannel.AUDIO_CHANNEL_STEREO), 0);
        byte[] pcm = new byte[4];
        assertEquals(0, player.video.pullExternalAudioFrame(
                new AudioFrame(pcm, 1, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_STEREO)));
        assertEquals(5, pcm[0]);

        // Leaving and then destroying must reach the app as onUserLeave and onLeaveRoom.
        player.room.leaveRoom();
        assertTrue(appSaw("onUserLeave[room, player"));
        manager.destroyStreamingEngine();
        assertTrue(appSaw("onLeaveRoom"));
    }

    @Test
    public void nativeAndWebTransportEnginesStream() {
        // The native RTC engine must deliver frames just like the default one.
        StreamNode node = start(EngineFactory.EngineType.BYTERTC_NATIVE.value(), true);
        TestPlayer player = new TestPlayer(context, "room", "player");
        node.onFrameAvailable(frame());
        assertEquals(1, player.frames.size());
        player.room.leaveRoom();
        assertTrue(appSaw("onUserLeave[room, player"));
        manager.destroyStreamingEngine();

        // For WebTransport no player is attached; only the join result and a true pushVideoFrame
        // are checked.
        node = start(EngineFactory.EngineType.WEBTRANSPORT.value(), true);
        assertTrue(appEvents.toString(), appSaw("onJoinRoomResult[room, pod, 0"));
        assertTrue(node.getStreamEngine().pushVideoFrame(frame()));
    }

    @Test
    public void llamaEngineStreams() throws Exception {
        StreamNode node = start(EngineFactory.EngineType.LLAMA.value(), true);
        List<LMVideoFrame> frames = new CopyOnWriteArrayList<>();
        // The pod holds LMEngine's one engine, so the player builds its own.
        Constructor<LMEngineImpl> engine = LMEngineImpl.class.getDeclaredConstructor(Context.class,
                LMEngineConfig.class, ILMEngineEventHandler.class, String.class);
        // The constructor is private, so reflection builds a second engine for the player's side.
        engine.setAccessible(true);
        // An empty event handler suffices, since the test reads only the frames the observer
        // collects.
        LMEngineImpl player = engine.newInstance(context, new LMEngineConfig("", 0, 2), new ILMEngineEventHandler() {
        }, null);
        player.registerVideoFrameObserver(new ILMVideoFrameObserver() {
            @Override
            public void onLocalVideoFrame(LMVideoFrame frame) {
            }

            @Override
            public void onRemoteVideoFrame(LMRemoteStreamKey key, LMVideoFrame frame) {
                frames.add(frame);
            }
        });
        // Joining as player must reach the app as onUserJoined, and the frame below must arrive
        // through onRemoteVideoFrame.
        player.joinRoom(new LMLocalStreamKey("room", "player"), new LMRoomConfig(true, true, true),
                new LMServerConfig(null, "token", null, null, null, null, null, null, null, null, 0, null, null,
                        null, 0, null, null));
        assertTrue(appSaw("onUserJoined[room, player"));
        node.onFrameAvailable(frame());
        assertEquals(1, frames.size());
        // doDestroy is what makes the player leave.
        player.doDestroy();
        assertTrue(appSaw("onUserLeave[room, player"));
    }

    @Test
    public void playerCommandsChangeTheStreamAndAreAnswered() throws Exception {
        start(0, true);
        TestPlayer player = new TestPlayer(context, "room", "player");

        // op_type 20 sets clarity; the op 20 reply must carry success and the new clarity, and the
        // app hears onClarityChanged.
        player.send("{\"op_type\":20,\"event_data\":{\"clarity\":4}}");
        JSONObject clarity = (JSONObject) player.reply(20);
        assertEquals(StreamNode.RESULT_SUCCESS, clarity.getInt("result"));
        assertEquals(4, clarity.getInt("clarity"));
        assertTrue(appSaw("onClarityChanged"));

        // Here event_data is a JSON string and below a JSON object; both forms are read, and the
        // reply echoes frame_rate and max_kbps.
        player.send("{\"op_type\":50,\"event_data\":\"{\\\"width\\\":640,\\\"height\\\":360,"
                + "\\\"frameRate\\\":24,\\\"maxKbps\\\":1500,\\\"minKbps\\\":500}\"}");
        JSONObject parameters = (JSONObject) player.reply(50);
        assertEquals(StreamNode.RESULT_SUCCESS, parameters.getInt("result"));
        assertEquals(24, parameters.getInt("frame_rate"));
        assertEquals(1500, parameters.getInt("max_kbps"));
        // Clearing the player's messages leaves only the answer to the next op 50 to be found.
        player.messages.clear();
        // A negative width must be answered with RESULT_PARAMETER_ERROR.
        player.send("{\"op_type\":50,\"event_data\":{\"width\":-1,\"height\":360,\"frameRate\":24,"
                + "\"maxKbps\":1500,\"minKbps\":500}}");
        assertEquals(StreamNode.RESULT_PARAMETER_ERROR, ((JSONObject) player.reply(50)).getInt("result"));

        // The delay test is answered in the SEI of the next frame.
        player.send("{\"op_type\":255,\"event_data\":\"{\\\"check_id\\\":7}\"}");
        manager.getStreamNodes().get(0).onFrameAvailable(frame());
        // The answer is read from the frame's external data info as JSON carrying the same
        // check_id.
        ByteBuffer sei = player.frames.get(0).getExternalDataInfo();
        assertEquals(7, new JSONObject(new String(sei.array())).getInt("check_id"));

        // An op_type with no handler is passed to the app whole as onUserMessageReceived.
        player.send("{\"op_type\":99,\"text\":\"x\"}");
        assertTrue(appSaw("onUserMessageReceived[room, player, {\"op_type\":99"));

        // sendMessage to one user id reaches that player's text messages.
        manager.sendMessage("player", "hello", 0);
        assertTrue(player.messages.contains("hello"));
        TestPlayer other = new TestPlayer(context, "room", "other");
        // A null user id broadcasts to everyone in the room, so each player gets the message
        // exactly once.
        manager.sendBinaryMessage(null, "to everyone".getBytes());
        assertEquals(List.of("to everyone"), player.binaryMessages);
        assertEquals(List.of("to everyone"), other.binaryMessages);
    }

    @Test
    public void muteStopsFramesAndSecondaryRoomsStreamToo() {
        StreamNode node = start(0, true, "room2");
        TestPlayer player = new TestPlayer(context, "room", "player");
        // muteStream(true) drops frames at the node; unmuting lets the next one through.
        manager.muteStream(true);
        node.onFrameAvailable(frame());
        assertEquals(0, player.frames.size());
        manager.muteStream(false);
        node.onFrameAvailable(frame());
        assertEquals(1, player.frames.size());
        // publish(false) also stops frames, and publish(true) restores them, bringing the count to
        // 2.
        manager.publish(false);
        node.onFrameAvailable(frame());
        assertEquals(1, player.frames.size());
        manager.publish(true);
        node.onFrameAvailable(frame());
        assertEquals(2, player.frames.size());

        // room2 adds a second node after the main one.
        assertEquals(2, manager.getStreamNodes().size());
        StreamNode second = manager.getStreamNodes().get(1);
        TestPlayer other = new TestPlayer(context, "room2", "player2");
        // A player joining room2 is expected in that node's client user list.
        assertTrue(second.getRoomInfo().mClientUserList.contains("player2"));
        second.onFrameAvailable(frame());
        assertEquals(1, other.frames.size());
        // sendToClient finds player2 in the second room.
        manager.sendToClient("player2", 21, "to the second room");
        assertTrue(other.messages.contains("to the second room"));
    }

    @Test
    public void rotationAndInitialClarityAreKept() {
        start(0, true);
        // With rotation set to 1, switching rotation off and on must re-send it, so the last
        // ByteRTCEngineImpl log line is expected to end with changeRotation 1.
        manager.changeRotation(1);
        manager.setIsEnableRotation(false);
        manager.setIsEnableRotation(true);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ByteRTCEngineImpl");
        String last = logs.get(logs.size() - 1).msg;
        assertTrue(last, last.endsWith("changeRotation 1"));
        manager.destroyStreamingEngine();

        // The initial clarity comes from the config's own list, and under its bitrate cap.
        StreamingConfig config = new StreamingConfig();
        config.mInitClarityId = 1;
        config.mClarityInfoList = List.of(new ClarityInfo(1, 360, 640, 368, 640, 24, 700));
        // This start uses the config's own list, so the report for id 1 is 360 by 640 at 24 fps
        // and 700 kbps.
        manager.createStreamingEngine("pod", "room", "app", "token", config);
        manager.destroyStreamingEngine();
        config.mClarityInfoList = null;
        config.mMaxBitrate = 3000;
        // With no list and mMaxBitrate 3000, the report is expected as idx 5, 720 by 1280 at 30
        // fps, with kbps 3000.
        manager.createStreamingEngine("pod", "room", "app", "token", config);
        // One reportClarity callback per start, taken in order.
        List<String> reports = appEvents.stream().filter(event -> event.contains("reportClarity")).toList();
        assertTrue(reports.toString(), reports.get(0).contains("\"idx\":1,\"width\":360,\"height\":640,\"fps\":24,\"kbps\":700"));
        assertTrue(reports.toString(), reports.get(1).contains("\"idx\":5,\"width\":720,\"height\":1280,\"fps\":30,\"kbps\":3000"));

        // The description worked out for the encoder is the same on every call.
        VideoConfigManager video = new VideoConfigManager();
        // setEncodeInfo(30, 70) with kH265 is expected to give a kbps range of 1260 to 4200.
        video.setEncodeInfo(30, 70);
        video.setVideoCodecType(VideoConfigManager.VideoCodecType.kH265);
        video.setLockOrientation(false);
        video.setVideoOrientation(1);
        String first = video.getTargetStreamDsp().toString();
        assertTrue(first, first.contains("kbps 1260-4200"));
        assertEquals(first, video.getTargetStreamDsp().toString());
    }

    @Test
    public void everyCaptureTypeRunsThroughTheNode() {
        IFrameCapture[] registered = new IFrameCapture[1];
        // Type 9 needs a registered factory; this one hands out no capture, and the node must
        // still start with type 9.
        FrameCaptureFactory.setFrameCapture(9, new FrameCaptureFactory.IFactoryFrameCapture() {
            @Override
            public IFrameCapture allocFrameCapture(String sessionId) {
                return null;
            }

            @Override
            public void releaseFrameCapture(String sessionId) {
            }
        });
        // debug.capture.type picks each node's capture type, and the node is expected to report it
        // back.
        for (int type : new int[] {1, 3, 4, 6, 7, 8, 9, 10, 11}) {
            SystemProperties.set("debug.capture.type", String.valueOf(type));
            StreamNode node = start(0, false);
            assertEquals(type, node.getCaptureType());
            manager.updateResolution(720, 1280);
            manager.changeRotation(1);
            // Resolution, rotation and oversize changes, then 100 ms of main-looper time for
            // posted work, must run for every type without throwing.
            manager.changeOversize(16, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each pass destroys and releases so the next type starts from a fresh manager state.
            manager.destroyStreamingEngine();
            manager.release();
        }
    }

    @Test
    public void innerAudioReachesThePlayer() {
        // Capture type 3 is the one expected to feed inner audio to the player.
        SystemProperties.set("debug.capture.type", "3");
        start(0, false);
        TestPlayer player = new TestPlayer(context, "room", "player");
        // 1920 bytes for 480 stereo samples is 2 bytes per channel sample, so one pull asks for 10
        // ms at 48 kHz.
        byte[] pcm = new byte[1920];
        AudioFrame frame = new AudioFrame(pcm, 480, AudioSampleRate.AUDIO_SAMPLE_RATE_48000,
                AudioChannel.AUDIO_CHANNEL_STEREO);
        long end = System.currentTimeMillis() + 5000;
        // Capture runs on its own thread, so the test polls until a pull returns 0 or five seconds
        // pass.
        while (player.video.pullExternalAudioFrame(frame) != 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // Failing here means no audio arrived within the five seconds.
        assertFalse(System.currentTimeMillis() >= end);
    }

    @Test
    public void innerAudioAfterAReadErrorInItsOwnFormat() throws Exception {
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The first read reports ERROR_DEAD_OBJECT and every later one fills the whole
                // request, so capture must get past one failed read.
                return reads[0]++ == 0 ? AudioRecord.ERROR_DEAD_OBJECT : size;
            }
        });
        List<GameAudioFrame> frames = new CopyOnWriteArrayList<>();
        // 16 kHz mono is the format the pushed frames must keep after the failed read.
        ExtAudioTrackDataFilling filling = new ExtAudioTrackDataFilling(context, 16000,
                ExtAudioTrackDataFilling.ChannelConfig.CHANNEL_MONO);
        filling.setOnPushAudioDataListener((frame, elapse) -> frames.add(frame));
        filling.onAudioDeviceRecordStart();
        long end = System.currentTimeMillis() + 3000;
        // Waits up to three seconds for two frames.
        while (frames.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        int pushed = frames.size();
        filling.onAudioDeviceRecordRelease();
        ShadowAudioRecord.clearSource();
        assertTrue(pushed >= 2);
        assertEquals(GameAudioSampleRate.AUDIO_SAMPLE_RATE_16000, frames.get(0).sampleRate);
        assertEquals(GameAudioChannel.AUDIO_CHANNEL_MONO, frames.get(0).channel);
    }
}
