package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemProperties;

import com.android.cloudgame.utils.Constants;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.StreamManager.TestPlayer;
import com.bytedance.cloudgame.sllamaengine.engine.ILMEngineEventHandler;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineImpl;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMServerConfig;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.utils.AudioFrame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameNotifyTest {

    private static final String ROOM = "[{\"rtc_app_id\":\"app\",\"rtc_room_id\":\"room\",\"pod_user_id\":\"pod\",\"token\":\"t\"}]";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> gameGot = new CopyOnWriteArrayList<>();
    private StreamingEngineImpl engine;
    private IGameNotify game;
    private TestPlayer player;

    @After
    public void tearDown() {
        StreamingEngine.destroy();
        TestPlayer.leaveAll();
        SystemProperties.set("debug.runtime.fixrotation", "false");
    }

    private void start(JSONObject profile) throws Exception {
        engine = (StreamingEngineImpl) StreamingEngine.create(context, new PodInfo(), null,
                profile.put("ProfileInner", ROOM).toString(), VideoCaptureType.VIDEO_CAPTURE_OUTER,
                AudioCaptureType.AUDIO_CAPTURE_OUTER);
        game = engine.startGameStreaming("pod-1", "game", null);
        player = new TestPlayer(context, "room", "player");
    }

    @Test
    public void gamesOwnFramesAndAudioReachThePlayer() throws Exception {
        // Fixed rotation turns the game's frames to 270 on an unturned display, as their repeats.
        SystemProperties.set("debug.runtime.fixrotation", "true");
        start(new JSONObject());
        Point size = ScreenUtils.getOverrideSize();
        byte[] i420 = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(i420, 0, size.x * size.y, (byte) 7);
        game.videoUpdate(ByteBuffer.wrap(i420));
        assertEquals(1, player.frames.size());
        assertEquals(size.x, player.frames.get(0).getWidth());
        assertEquals(size.y, player.frames.get(0).getHeight());
        assertEquals(7, player.frames.get(0).getPlaneData(0).get(size.x * size.y - 1));
        assertEquals(VideoRotation.VIDEO_ROTATION_270, player.frames.get(0).getRotation());

        engine.setAudioParams(16000, 1, 160);
        byte[] pcm = new byte[320];
        Arrays.fill(pcm, (byte) 3);
        game.audioUpdate(ByteBuffer.wrap(pcm), pcm.length);
        byte[] heard = new byte[320];
        assertEquals(0, player.video.pullExternalAudioFrame(new AudioFrame(heard, 160,
                AudioSampleRate.AUDIO_SAMPLE_RATE_16000, AudioChannel.AUDIO_CHANNEL_MONO)));
        assertArrayEquals(pcm, heard);
    }

    @Test
    public void messageChannelReachesThePlayers() throws Exception {
        start(new JSONObject());
        game.sendMsgChannel("to all");
        assertEquals("to all", player.reply(Constants.CMD_MSG_CHANNEL));
        TestPlayer other = new TestPlayer(context, "room", "other");
        game.sendUserMessage("other", "to other");
        assertEquals("to other", other.reply(Constants.CMD_MSG_CHANNEL));
        assertEquals(1, player.messages.size());
    }

    @Test
    public void micCarriesThePlayersAudioUntilStopped() throws Exception {
        // The llama engine offers an audio sink; the player is another llama engine in the room.
        start(new JSONObject().put("engineProvider", "llama-webrtc"));
        Constructor<LMEngineImpl> build = LMEngineImpl.class.getDeclaredConstructor(Context.class,
                LMEngineConfig.class, ILMEngineEventHandler.class, String.class);
        build.setAccessible(true);
        LMEngineImpl llamaPlayer = build.newInstance(context, new LMEngineConfig("", 0, 2),
                new ILMEngineEventHandler() {
                }, null);
        llamaPlayer.joinRoom(new LMLocalStreamKey("room", "player"), new LMRoomConfig(true, true, true),
                new LMServerConfig(null, "t", null, null, null, null, null, null, null, null, 0, null, null,
                        null, 0, null, null));
        game.startMic(GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000, GameAudioChannel.AUDIO_CHANNEL_STEREO,
                (data, size) -> gameGot.add(size + ":" + data.get(0)));
        llamaPlayer.pushExternalAudioFrame(new byte[] {4, 4, 4, 4}, 0);
        assertEquals(List.of("4:4"), gameGot);
        game.stopMic();
        llamaPlayer.pushExternalAudioFrame(new byte[] {5, 5, 5, 5}, 0);
        assertEquals(1, gameGot.size());
        llamaPlayer.doDestroy();
    }

    @Test
    public void micAsksThePlayer() throws Exception {
        start(new JSONObject());
        game.startMic(GameAudioSampleRate.AUDIO_SAMPLE_RATE_16000, GameAudioChannel.AUDIO_CHANNEL_MONO,
                (data, size) -> gameGot.add(size + ":" + data.get(0) + ":" + data.get(size - 1)));
        JSONObject upstream = (JSONObject) player.reply(Constants.CMD_AUD_UPSTREAM);
        assertTrue(upstream.getBoolean("enable"));
        assertEquals(16000, upstream.getInt("sample_rate"));
        // On the default engine the game pulls what the player publishes, 10 ms at a time.
        player.room.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        for (byte value = 1; value <= 3; value++) {
            byte[] pcm = new byte[320];
            Arrays.fill(pcm, value);
            player.video.pushExternalAudioFrame(new AudioFrame(pcm, 160, AudioSampleRate.AUDIO_SAMPLE_RATE_16000,
                    AudioChannel.AUDIO_CHANNEL_MONO));
        }
        // The pull loop runs on the engine's thread, by the test's clock.
        for (int wait = 0; wait < 100 && gameGot.size() < 3; wait++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(List.of("320:1:1", "320:2:2", "320:3:3"), gameGot);
        game.stopMic();
        player.video.pushExternalAudioFrame(new AudioFrame(new byte[320], 160, AudioSampleRate.AUDIO_SAMPLE_RATE_16000,
                AudioChannel.AUDIO_CHANNEL_MONO));
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        Thread.sleep(50);
        assertEquals(3, gameGot.size());
    }

    @Test
    public void inputMethodOpensAndCarriesThePlayersText() throws Exception {
        start(new JSONObject());
        game.startIME((type, data) -> gameGot.add(type + " " + data), "bottom");
        assertEquals("bottom", ((JSONObject) player.reply(Constants.CMD_INPUT_START)).getString("align"));
        player.send("{\"op_type\":3,\"event_data\":\"abc\"}");
        player.send("{\"op_type\":33,\"event_data\":\"def\"}");
        assertEquals(List.of("3 abc", "33 def"), gameGot);
        game.stopIME();
        player.reply(Constants.CMD_INPUT_DESTROY);
        player.send("{\"op_type\":3,\"event_data\":\"ghi\"}");
        assertEquals(2, gameGot.size());
    }

    @Test
    public void galleryAndPicturesFollowTheProfile() throws Exception {
        start(new JSONObject().put("local_picture_picker_enable", "1").put("game_picture_listener_enable", "1"));
        game.configGallery(true);
        assertTrue(((JSONObject) player.reply(Constants.CMD_OPEN_GALLERY)).getBoolean("show"));
        player.messages.clear();
        game.startGallery(gameGot::add, "pick one");
        assertEquals("pick one", ((JSONObject) player.reply(Constants.CMD_OPEN_GALLERY)).getString("info"));
        player.send("{\"op_type\":60,\"event_data\":\"picture.png\"}");
        assertEquals(List.of("picture.png"), gameGot);
        game.uploadPicture("https://pictures.invalid/1.png");
        assertEquals("https://pictures.invalid/1.png",
                ((JSONObject) player.reply(Constants.CMD_LOCAL_PICTURE)).getString("url"));
    }

    @Test
    public void galleryNotAllowedSendsNothing() throws Exception {
        start(new JSONObject());
        game.configGallery(true);
        game.startGallery(gameGot::add, "pick one");
        game.uploadPicture("https://pictures.invalid/1.png");
        player.send("{\"op_type\":60,\"event_data\":\"picture.png\"}");
        assertTrue(player.messages.isEmpty());
        assertTrue(gameGot.isEmpty());
    }

    @Test
    public void gameExitTellsThePlayerAndStops() throws Exception {
        start(new JSONObject());
        game.gameExit(ExitReason.EXIT_CRASH, "crashed");
        JSONObject exit = (JSONObject) player.reply(Constants.CMD_GAME_OVERDUE);
        assertEquals(ExitReason.EXIT_CRASH.value(), exit.getInt("reason"));
        assertEquals(List.of("pod"), player.left);
    }
}
