package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.ParcelFileDescriptor;

import com.bytedance.cloudplay.bytemsgsdk.AidlDataHandler;
import com.bytedance.cloudplay.bytemsgsdk.ByteMessageService;
import com.bytedance.cloudplay.bytemsgsdk.api.ByteMsgServiceSdk;
import com.bytedance.cloudplay.bytemsgsdk.api.Constant.Role;
import com.bytedance.cloudplay.bytemsgsdk.api.IUserMsgDelegate;
import com.bytedance.cloudplay.bytemsgsdk.api.StreamListener;
import com.bytedance.cloudplay.bytemsgsdk.protocol.IByteMsgInterface;
import com.bytedance.cloudplay.bytemsgsdk.protocol.IConnectInterface;
import com.bytedance.cloudplay.bytemsgsdk.protocol.ILockInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays a game app on the phone: it binds ByteMessageService and talks through the binder it gets,
 * with the message SDK's own AidlDataHandler as its end.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    static final String GAME = "com.example.game";
    static final String GAME_KEY = "909b4a778ec65d09891e812195b23071"; // MD5 of GAME

    private StreamingEngineImpl engine;
    private final AidlDataHandler game = new AidlDataHandler();
    private final List<String> toGame = new CopyOnWriteArrayList<>();
    private StreamListener gameStreamListener;

    @Before
    public void setUp() {
        // This test is the game app: its uid owns the game's package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Process.myUid(), GAME);
        engine = (StreamingEngineImpl) StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo(),
                null, StreamingEngineTest.PROFILE, VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_INNER);
        game.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override
            public void onMessage(String from, String to, String msg) {
                toGame.add(from + "->" + to + " " + msg);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
            }

            @Override
            public void onStreamAdd(String streamId) {
                game.subscribeStream(streamId, gameStreamListener);
            }
        });
    }

    @After
    public void tearDown() {
        StreamingEngine.destroy();
    }

    private IBinder connect(String accessKey) throws Exception {
        IBinder service = Robolectric.buildService(ByteMessageService.class).create().get().onBind(new Intent());
        IBinder sdk = IConnectInterface.Stub.asInterface(service).connect("user1", GAME, accessKey, game.getReceiverBinder());
        if (sdk != null) {
            game.setMessageSender(sdk);
        }
        return sdk;
    }

    @Test
    public void gameAppTalksWithThePlayerAndTheSdk() throws Exception {
        assertNotNull(connect(GAME_KEY));
        String text = "{\"user_id\":\"u1\",\"text\":\"hi\"}";
        assertEquals(0, game.sendMessageTo(Role.GAME, Role.CLIENT, text));
        String toClient = new JSONObject().put("command", 5).put("data", text).toString();
        assertTrue(ShadowLog.getLogsForTag("ByteMsgServiceSdkManager").stream()
                .anyMatch(log -> log.msg.equals("sendToClient msg=" + toClient)));

        game.sendMessageTo(Role.GAME, Role.SYSTEM, "{\"message\":{\"cmd\":\"get_extra\"}}");
        game.sendMessageTo(Role.GAME, Role.SYSTEM, "{\"message\":{\"cmd\":\"get_room_info\"}}");
        engine.mMsgServiceSdkManager.sendMsg("hello game");
        assertEquals(3, toGame.size());
        JSONObject extra = new JSONObject(toGame.get(0).substring("system->game ".length()));
        assertEquals("get_extra", extra.getString("cmd"));
        assertEquals(StreamingEngineTest.PROFILE, extra.getString("text"));
        JSONObject roomInfo = new JSONObject(new JSONObject(toGame.get(1).substring("system->game ".length()))
                .getString("text"));
        assertEquals("app", roomInfo.getString("rtc_app_id"));
        assertEquals("room1", roomInfo.getString("rtc_room_id"));
        assertEquals("pod", roomInfo.getString("pod_user_id"));
        assertEquals(roomInfo.getInt("frame_width"), roomInfo.getInt("game_width"));
        assertEquals(0, roomInfo.getInt("rotation"));
        assertEquals("client->game hello game", toGame.get(2));

        StreamingEngine.destroy();
        assertNull(ByteMsgServiceSdk.inst().getUserMsgDelegate("user1"));
    }

    @Test
    public void wrongAccessKeyIsRefused() throws Exception {
        assertNull(connect(GAME_KEY.toUpperCase()));
        assertNull(ByteMsgServiceSdk.inst().getUserMsgDelegate("user1"));
        // The right key from an app that doesn't own the package it names.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Process.myUid(), "com.other");
        assertNull(connect(GAME_KEY));
        assertNull(ByteMsgServiceSdk.inst().getUserMsgDelegate("user1"));
    }

    @Test
    public void dataStreamDeliversInOrderThenCloses() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        CountDownLatch read = new CountDownLatch(4);
        CountDownLatch closed = new CountDownLatch(1);
        gameStreamListener = new StreamListener() {
            @Override
            public void onStream(String streamId, byte[] data) {
                got.add(new String(data));
                read.countDown();
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                got.add("failed " + errorCode);
            }

            @Override
            public void onClose() {
                closed.countDown();
            }
        };
        connect(GAME_KEY);
        IUserMsgDelegate sdk = ByteMsgServiceSdk.inst().getUserMsgDelegate("user1");
        String streamId = sdk.createDataStream(16);
        for (String chunk : new String[]{"first", "second chunk", "3"}) {
            sdk.sendStreamData(streamId, chunk.getBytes(), 0, chunk.length());
        }
        sdk.sendStreamData(streamId, "..last".getBytes(), 2, 4);
        assertTrue(read.await(5, TimeUnit.SECONDS));
        sdk.releaseDataStream(streamId); // once the stream is idle
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second chunk", "3", "last"), got);
        assertEquals(-1, sdk.sendStreamData(streamId, new byte[1], 0, 1));
    }

    @Test
    public void streamTheGameAddsIsClosedWhenItEnds() throws Exception {
        File file = File.createTempFile("stream", null);
        Files.write(file.toPath(), new byte[]{-1, -1, -1, -1}); // the EOF header
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        ILockInterface written = new ILockInterface.Stub() {
            @Override
            public void isReady() {
            }

            @Override
            public void unlock() {
            }
        };
        IByteMsgInterface.Stub.asInterface(connect(GAME_KEY)).onDataStreamAdd("s1", 16, pfd, written);
        for (int i = 0; i < 50 && pfd.getFileDescriptor().valid(); i++) {
            Thread.sleep(100);
        }
        assertFalse(pfd.getFileDescriptor().valid());
    }
}
