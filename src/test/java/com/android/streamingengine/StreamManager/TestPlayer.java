package com.android.streamingengine.StreamManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.video.IVideoSink;
import com.ss.bytertc.engine.video.VideoFrame;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A remote player in a room of the RTC stand-in, watching the pod "pod". */
public class TestPlayer extends IRTCRoomEventHandler implements IVideoSink {
    private static final List<TestPlayer> sPlayers = new CopyOnWriteArrayList<>();

    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<String> binaryMessages = new CopyOnWriteArrayList<>();
    public final List<String> left = new CopyOnWriteArrayList<>();
    public final List<VideoFrame> frames = new CopyOnWriteArrayList<>();
    public final RTCVideo video;
    public final RTCRoom room;

    public TestPlayer(Context context, String roomId, String uid) {
        video = RTCVideo.createRTCVideoMulti(context, "app", null, null, new JSONObject());
        video.setRemoteVideoSink(new RemoteStreamKey(roomId, "pod", StreamIndex.STREAM_INDEX_MAIN), this, 0);
        room = video.createRTCRoom(roomId);
        room.setRTCRoomEventHandler(this);
        room.joinRoom("token", new UserInfo(uid, ""),
                new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, false, true, true));
        sPlayers.add(this);
    }

    /** The stand-in's rooms live as long as the process: each test's players leave after it. */
    public static void leaveAll() {
        for (TestPlayer player : sPlayers) {
            RTCVideo.destroyRTCVideoMulti(player.video);
        }
        sPlayers.clear();
    }

    public void send(String message) {
        room.sendUserMessage("pod", message, MessageConfig.RELIABLE_ORDERED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the first {"command": command, "data": ...} received, waiting up to a second. */
    public Object reply(int command) throws Exception {
        for (int wait = 0; wait < 100; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : messages) {
                JSONObject json = new JSONObject(message);
                if (json.optInt("command", -1) == command) {
                    return json.get("data");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + command + " in " + messages);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        messages.add(message);
    }

    @Override
    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
        binaryMessages.add(new String(message.array()));
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        left.add(uid);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        frames.add(videoFrame);
    }

    @Override
    public int getRenderElapse() {
        return 0;
    }
}
