package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * What an engine tells the StreamNode that drives it, for the node's room.
 */
public interface IStreamNodeEventHandler {

    /**
     * Takes the same four values as IFrameAvailableListener.onStreamConfig.
     */
    void onStreamConfig(int width, int height, int fps, int bitrate);

    /** errorCode 0: joined. */
    void onJoinRoomResult(String roomId, String uid, int errorCode, int joinType, int elapsed);

    void onWarning(int warn);

    void onError(int error);

    void onLeaveRoom();

    void onUserJoined(String uid, int elapsed);

    void onUserLeave(String uid, int reason);

    void onUserMessageReceived(String uid, String message);

    /**
     * From the native engine, this buffer wraps the received array without a copy.
     */
    void onUserBinaryMessageReceived(String uid, ByteBuffer message);

    void onAudioFrameSendStateChanged(String uid, GameFirstFrameSendState state);

    /** {"onLocalStreamStats": {"videoStats": {"codecType": 1 H.264 / 2 H.265, ...}, ...}} */
    void onStreamInfo(JSONObject streamInfo);

    void onFirstVideoFrameSend(String uid);

    void onFirstAudioFrameSend(String uid);

    void onFirstRemoteVideoFrameDecoded(GameStreamInfo streamInfo);

    void onUserPublishStream(String uid, GameMediaStreamType type);

    void onUserUnPublishStream(String uid, GameMediaStreamType type, int reason);

    void onTokenWillExpire();

    void onEvent(String name, String value);

    /** New encoder settings for the capture: a bitrate, a key frame, a codec. */
    void onEncoderParameter(EncoderSetting setting);
}
