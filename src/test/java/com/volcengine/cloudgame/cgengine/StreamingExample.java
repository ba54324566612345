/*
 * Runs the host app's side end to end under Robolectric and prints what each step yields, with no
 * assertions. It builds a two-room profile, creates one engine with outer video and audio capture,
 * streams frames and a message to a TestPlayer in the main room, and lets a game app connect to
 * ByteMessageService through its AIDL binder and send to the system and client roles. It then
 * advances the engine handler's looper so periodic monitoring logs can be read, downloads a file
 * from a local HTTP server through the engine, and destroys the engine. Every step uses the same
 * engine, so the order of the steps matters.
 */
package com.volcengine.cloudgame.cgengine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.IBinder;
import android.os.Process;

import com.android.cloudgame.utils.ScreenUtils;
import com.android.streamingengine.StreamManager.TestPlayer;
import com.bytedance.cloudplay.bytemsgsdk.AidlDataHandler;
import com.bytedance.cloudplay.bytemsgsdk.ByteMessageService;
import com.bytedance.cloudplay.bytemsgsdk.api.Constant;
import com.bytedance.cloudplay.bytemsgsdk.protocol.IConnectInterface;
import com.bytedance.cloudplay.bytemsgsdk.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part, run under Robolectric: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two rooms with the same app id; the player joins the first by its id, "room-main".
        JSONArray rooms = new JSONArray()
                .put(new JSONObject().put("rtc_app_id", "demo-app").put("rtc_room_id", "room-main")
                        .put("pod_user_id", "pod").put("token", "token-main"))
                .put(new JSONObject().put("rtc_app_id", "demo-app").put("rtc_room_id", "room-second")
                        .put("pod_user_id", "pod").put("token", "token-second"));
        // ProfileInner is given the array's JSON text rather than the array itself, the same
        // nesting StreamingEngineTest's PROFILE uses.
        String profile = new JSONObject().put("gameId", "demo-game").put("gameName", "Demo")
                .put("ProfileInner", rooms.toString()).toString();

        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), null, profile,
                VideoCaptureType.VIDEO_CAPTURE_OUTER, AudioCaptureType.AUDIO_CAPTURE_OUTER);
        System.out.println("engine version " + StreamingEngine.version());
        // The cast reaches the package-visible parsed config to print what the profile set.
        ExtraConfig parsed = ((StreamingEngineImpl) engine).mExtraConfig;
        System.out.println("game id " + parsed.mGameId + ", game name " + parsed.mGameName);
        StreamingProfile streamingProfile = parsed.mStreamingProfile;
        for (int i = 0; i < streamingProfile.getMediaSize(); i++) {
            StreamingProfile.MediaInfo room = streamingProfile.getMediainfo(i);
            System.out.println("room " + i + ": app " + room.appId + ", room " + room.roomId
                    + ", pod user " + room.podUserId);
        }

        // The game streams its own frames; a remote player in the main room watches.
        IGameNotify gameNotify = engine.startGameStreaming("pod-1", "demo-game", null);
        // The player joins after streaming has started, so it depends on the room already holding
        // the engine's publisher.
        TestPlayer player = new TestPlayer(context, "room-main", "player-1");
        Point size = ScreenUtils.getOverrideSize();
        for (int i = 0; i < 3; i++) {
            // Each buffer is direct, all zeros, and width × height × 3 / 2 bytes: for example, an
            // override size of 1280×720 gives 1,382,400 bytes.
            gameNotify.videoUpdate(ByteBuffer.allocateDirect(size.x * size.y * 3 / 2));
        }
        gameNotify.sendMsgChannel("hello player");
        // frames.get(0) throws IndexOutOfBoundsException if no frame reached the player.
        System.out.println("player got " + player.frames.size() + " frames of " + player.frames.get(0).getWidth()
                + "x" + player.frames.get(0).getHeight() + " and " + player.messages);

        // A game app on the phone binds the message service and asks for the room it streams in.
        AidlDataHandler game = new AidlDataHandler();
        // Prints what the game app receives and any send failure; stream additions are ignored.
        game.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override
            public void onMessage(String from, String to, String msg) {
                System.out.println("game app got from " + from + ": " + msg);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                System.out.println("game app send failed " + errCode + ": " + errMsg);
            }

            @Override
            public void onStreamAdd(String streamId) {
            }
        });
        // Builds the service through Robolectric's lifecycle and takes the binder onBind returns,
        // the same object a bound client would get.
        IBinder service = Robolectric.buildService(ByteMessageService.class).create().get().onBind(new Intent());
        String gamePackage = "com.example.game";
        // Makes the package manager report the game package for this process's uid, the uid the
        // in-process connect call comes from.
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), gamePackage);
        // connect takes the user id, the package, the package's MD5 and the game's receiver
        // binder; what it returns becomes the sender for sendMessageTo.
        game.setMessageSender(IConnectInterface.Stub.asInterface(service)
                .connect("game-user", gamePackage, Utils.md5Encrypt(gamePackage), game.getReceiverBinder()));
        System.out.println("game app sends get_room_info");
        // The same handler sends to two roles: this command to SYSTEM, and plain text to CLIENT on
        // the next line.
        game.sendMessageTo(Constant.Role.GAME, Constant.Role.SYSTEM, "{\"message\":{\"cmd\":\"get_room_info\"}}");
        game.sendMessageTo(Constant.Role.GAME, Constant.Role.CLIENT, "{\"text\":\"hi from the game app\"}");
        // Prints the player's newest message; get throws if the player has received none.
        System.out.println("player got " + player.messages.get(player.messages.size() - 1));

        // The engine samples the pod's traffic, memory and CPU every 10 s; let one period pass.
        shadowOf(((StreamingEngineImpl) engine).mHandler.getLooper())
                .idleFor(Duration.ofSeconds(10));
        // Robolectric's ShadowLog keeps the process's log calls, so the statistics the engine logs
        // under tag MonitorEvent can be picked out by their pod_statistics key.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorEvent")) {
            if (item.msg.contains("\"pod_statistics\"")) {
                System.out.println("monitor " + item.msg);
            }
        }
        // The host app downloads user data from a file server; the engine reports the result.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /save gets status 200 and the 10-byte body "saved game".
        files.createContext("/save", exchange -> {
            byte[] save = "saved game".getBytes();
            exchange.sendResponseHeaders(200, save.length);
            exchange.getResponseBody().write(save);
            exchange.close();
        });
        files.start();
        // The latch lets the test wait for the result handler, which the download reports to once
        // it finishes.
        CountDownLatch downloaded = new CountDownLatch(1);
        engine.setUserDataResultHandler((index, result) -> {
            System.out.println("download " + index + " result " + result);
            downloaded.countDown();
        }, 1);
        File save = new File(context.getFilesDir(), "save");
        // Port 0 in HttpServer.create picked a free port; getAddress gives the one actually bound.
        engine.dataDownload("http://127.0.0.1:" + files.getAddress().getPort() + "/save", save.getPath(), 5, 0);
        // The await result is ignored: after 10 s the test goes on, and readAllBytes throws if the
        // file was never written.
        downloaded.await(10, TimeUnit.SECONDS);
        System.out.println("downloaded \"" + new String(Files.readAllBytes(save.toPath())) + "\"");
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        files.stop(0);

        StreamingEngine.destroy();
        TestPlayer.leaveAll();
        System.out.println("engine destroyed");
    }
}
