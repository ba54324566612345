/*
 * Unlike IStreamNodeEventHandler, the joined, leave and message callbacks here also carry the room
 * id, so one handler can serve several rooms. It also adds events for the first pushed frame, the
 * first non-black frame and a clarity change.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Events StreamManager hands up from its rooms.
 */
public interface IStreamManagerEventHandler {

    void onJoinRoomResult(String roomId, String sid, int error, int proxyType, int elapsed);

    void onWarning(int warn);

    void onError(int error);

    void onLeaveRoom();

    void onUserJoined(String roomId, String remoteSid, int elapsed);

    void onUserLeave(String roomId, String remoteSid, int reason);

    void onUserMessageReceived(String roomId, String uid, String message);

    void onUserBinaryMessageReceived(String roomId, String uid, ByteBuffer byteBuffer);

    void onStreamInfo(JSONObject jsonObject);

    void onFirstVideoFrameSend(String uid);

    void onFirstRemoteVideoFrameDecoded(GameStreamInfo gameStreamInfo);

    void onUserPublishStream(String uid, GameMediaStreamType type);

    void onUserUnPublishStream(String uid, GameMediaStreamType type, int removeReason);

    void onFirstVideoFramePushed();

    void onFirstNoBlackFrame();

    void onTokenWillExpire();

    void onClarityChanged(int fps, int bitrateKbps);

    /**
     * A single string, where the node handler's onEvent takes a name and a value.
     */
    void onEvent(String info);
}
