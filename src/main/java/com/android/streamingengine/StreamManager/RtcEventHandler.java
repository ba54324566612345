/*
 * Adapts the RTC engine's callbacks into IStreamNodeEventHandler calls. Callbacks from the engine
 * itself arrive on this class and are kept only for the room set with setRoomId. Callbacks from
 * the room arrive on the inner handler returned by getRoomEventHandler, which has to be registered
 * with the room. Until setRoomId is called, a send callback whose room id is non-null is dropped.
 * setTargetInfo stores the encoder target that onLocalStreamStats adds to its JSON report.
 */
package com.android.streamingengine.StreamManager;

import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the RTC engine's and its room's callbacks into IStreamNodeEventHandler calls for
 * ByteRTCEngineImpl's room.
 */
public class RtcEventHandler extends IRTCVideoEventHandler {
    private static final String TAG = "RtcEventHandler";

    private final IStreamNodeEventHandler mHandler;
    /**
     * Volatile, so a value set on one thread is seen by whichever thread the engine calls back on.
     */
    private volatile String mRoomId;
    /**
     * Stays 0 until setTargetInfo is called, and is reported as 0 in that case.
     */
    private volatile int mTargetKbps = 0;
    private volatile int mTargetFps = 0;

    /**
     * Passes each room callback on unchanged, except that stream types are mapped and the join's
     * extraInfo is parsed.
     */
    private final IRTCRoomEventHandler mRoomEventHandler = new IRTCRoomEventHandler() {
        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            // Both stay 0 when extraInfo is empty, is not JSON, or lacks a key.
            int elapsed = 0;
            int joinType = 0;
            if (!TextUtils.isEmpty(extraInfo)) {
                try {
                    JSONObject info = new JSONObject(extraInfo);
                    elapsed = info.optInt("elapsed", 0);
                    joinType = info.optInt("join_type", 0);
                } catch (JSONException e) {
                    // The constructor is the only call here that can throw, so after a parse
                    // failure both values are still 0.
                    e.printStackTrace();
                }
            }
            ALogUtil.i(TAG, "onRoomStateChanged " + roomId + " uid:" + uid + " state:" + state + " " + extraInfo);
            // The join type comes before elapsed in this call; for example,
            // {"elapsed":120,"join_type":1} gives onJoinRoomResult(roomId, uid, state, 1, 120).
            mHandler.onJoinRoomResult(roomId, uid, state, joinType, elapsed);
        }

        @Override
        public void onLeaveRoom() {
            mHandler.onLeaveRoom();
        }

        @Override
        public void onUserJoined(String uid, int elapsed) {
            mHandler.onUserJoined(uid, elapsed);
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            mHandler.onUserLeave(uid, reason);
        }

        @Override
        public void onUserPublishStream(String uid, MediaStreamType type) {
            mHandler.onUserPublishStream(uid, gameStreamType(type));
        }

        @Override
        public void onUserUnpublishStream(String uid, MediaStreamType type, int reason) {
            // The handler's method is spelled onUserUnPublishStream, with a capital P.
            mHandler.onUserUnPublishStream(uid, gameStreamType(type), reason);
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            mHandler.onUserMessageReceived(uid, message);
        }

        @Override
        public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
            mHandler.onUserBinaryMessageReceived(uid, message);
        }
    };

    public RtcEventHandler(IStreamNodeEventHandler handler) {
        mHandler = handler;
    }

    public IRTCRoomEventHandler getRoomEventHandler() {
        return mRoomEventHandler;
    }

    /** The engine-wide send callbacks are taken for this room only. */
    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    /** The encoder's target, reported with the local stream stats. */
    public void setTargetInfo(int kbps, int fps) {
        mTargetKbps = kbps;
        mTargetFps = fps;
    }

    /**
     * Any type other than audio or video maps to BOTH. Switching on a null enum throws
     * NullPointerException, so type must be non-null.
     */
    private static GameMediaStreamType gameStreamType(MediaStreamType type) {
        switch (type) {
            case RTC_MEDIA_STREAM_TYPE_AUDIO:
                return GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO;
            case RTC_MEDIA_STREAM_TYPE_VIDEO:
                return GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO;
            default:
                return GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_BOTH;
        }
    }

    @Override
    public void onWarning(int warn) {
        mHandler.onWarning(warn);
    }

    @Override
    public void onError(int err) {
        mHandler.onError(err);
    }

    @Override
    public void onVideoFrameSendStateChanged(String roomId, String uid, FirstFrameSendState state) {
        // Forwards only the SENT state, and only for this room; every other state is dropped.
        if (TextUtils.equals(roomId, mRoomId) && state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            mHandler.onFirstVideoFrameSend(uid);
        }
    }

    @Override
    public void onAudioFrameSendStateChanged(String roomId, String uid, FirstFrameSendState state) {
        if (!TextUtils.equals(roomId, mRoomId)) {
            return;
        }
        // Maps the state by its ordinal. GameFirstFrameSendState must declare its constants in the
        // same order and have at least as many; otherwise the wrong state is sent or the index
        // goes out of bounds. Every state change is forwarded, and SENT also triggers
        // onFirstAudioFrameSend.
        mHandler.onAudioFrameSendStateChanged(uid, GameFirstFrameSendState.values()[state.ordinal()]);
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            mHandler.onFirstAudioFrameSend(uid);
        }
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey key) {
        // Not filtered by room: the key's own room, user and stream index value are passed on.
        mHandler.onFirstRemoteVideoFrameDecoded(new GameStreamInfo(key.getRoomId(), key.getUserId(),
                key.getStreamIndex().value()));
    }

    /** codecType as VideoConfigManager.VideoCodecType counts it: 1 H.264, 2 H.265. */
    @Override
    public void onLocalStreamStats(LocalStreamStats stats) {
        // Builds {"onLocalStreamStats":{"videoStats":{...}}}, which mixes the engine's measured
        // values with the stored targets.
        try {
            JSONObject videoStats = new JSONObject();
            videoStats.put("sentKBitrate", stats.sentKBitrate);
            videoStats.put("sentFrameRate", stats.sentFrameRate);
            videoStats.put("encodedFrameWidth", stats.encodedFrameWidth);
            videoStats.put("encodedFrameHeight", stats.encodedFrameHeight);
            videoStats.put("targetKBitrate", mTargetKbps);
            videoStats.put("targetFrameRate", mTargetFps);
            // Any codec other than H.264 and BYTEVC1 is reported as 0.
            videoStats.put("codecType", stats.codecType == VideoCodecType.VIDEO_CODEC_TYPE_H264 ? 1
                    : stats.codecType == VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1 ? 2 : 0);
            JSONObject streamStats = new JSONObject();
            streamStats.put("videoStats", videoStats);
            JSONObject info = new JSONObject();
            info.put("onLocalStreamStats", streamStats);
            mHandler.onStreamInfo(info);
        } catch (JSONException e) {
            // If the report cannot be built, only the error is logged, and the handler gets
            // nothing for this interval.
            ALogUtil.e(TAG, e.toString());
        }
    }
}
