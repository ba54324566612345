/*
 * Implements IStreamingEngine with no transport behind it. init records the handler and the
 * endpoint. A non-null handler is the readiness flag that gates most other calls, which return
 * success when ready and -1 otherwise. Joining and leaving call the handler at once, on the
 * caller's thread. unint leaves any room first, so the handler still receives onLeaveRoom before
 * it is released. Pushed media, messages and settings have no effect beyond that return code.
 */
package com.android.streamingengine.WebTransportEngine;

import android.content.Context;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;
import com.android.streamingengine.StreamManager.StreamingConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the WebTransport engine, whose WebTransport stack and media server can't be had
 * here. It takes the media server's endpoint from its parameters ("ip", "port"), reports joining
 * and leaving through the handler, and accepts frames and messages once initialised (refusing them
 * before), sending them nowhere.
 */
public class WebTransportEngineImpl implements IStreamingEngine {
    private static final String TAG = "WebTransportEngineImpl";

    /**
     * Non-null only between a successful init and unint.
     */
    private IStreamNodeEventHandler mHandler = null;
    private String mEndpoint = null;
    /**
     * Null while not in a room; leaveRoom relies on this to report a leave only once.
     */
    private String mRoomId = null;

    private boolean ready() {
        return mHandler != null;
    }

    @Override
    public int init(Context context, String appid, HWDeviceContext hwDeviceContext, IStreamNodeEventHandler handler,
                    Map<String, Object> parameters, StreamingConfig config) {
        // The parameters map may be null; both keys must be present, and their values can be of
        // any type.
        Object ip = parameters != null ? parameters.get("ip") : null;
        Object port = parameters != null ? parameters.get("port") : null;
        if (handler == null || ip == null || port == null) {
            ALogUtil.e(TAG, "init without handler or endpoint");
            return -1;
        }
        mEndpoint = ip + ":" + port;
        // Assigned only after validation, so a failed init leaves the previous handler and
        // endpoint in place.
        mHandler = handler;
        ALogUtil.i(TAG, "init endpoint " + mEndpoint);
        return 0;
    }

    @Override
    public int unint() {
        // Must run before the handler is cleared so that onLeaveRoom reaches it. Its -1 when there
        // is no room is ignored.
        leaveRoom();
        mHandler = null;
        return 0;
    }

    @Override
    public int joinRoom(String roomId, String token, String userId, boolean publish, boolean exVideoEncoder) {
        if (!ready()) {
            return -1;
        }
        // A second join overwrites the room id without any leave callback.
        mRoomId = roomId;
        ALogUtil.i(TAG, "join " + roomId + " as " + userId + " at " + mEndpoint);
        // Reports success (state 0, join type 0, elapsed 0) synchronously, before joinRoom
        // returns.
        mHandler.onJoinRoomResult(roomId, userId, 0, 0, 0);
        return 0;
    }

    @Override
    public int leaveRoom() {
        if (!ready() || mRoomId == null) {
            return -1;
        }
        // Cleared before the callback, so a leaveRoom called again from inside onLeaveRoom returns
        // -1.
        mRoomId = null;
        mHandler.onLeaveRoom();
        return 0;
    }

    @Override
    public boolean pushVideoFrame(GameVideoFrame frame) {
        // The frame is dropped; true means only that init has succeeded.
        return ready();
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame frame) {
        return ready();
    }

    @Override
    public long sendMessage(String uid, String message, long seq) {
        return ready() ? 0 : -1;
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        return ready() ? 0 : -1;
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        return ready() ? 0 : -1;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        return ready() ? 0 : -1;
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        return ready() ? 0 : -1;
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        return ready() ? 0 : -1;
    }

    @Override
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig) {
        // Returns 0 even before init, unlike the calls gated by ready().
        return 0;
    }

    @Override
    public int renewToken(String token) {
        return ready() ? 0 : -1;
    }

    @Override
    public void setMinRenderFps(int fps) {
    }

    @Override
    public void changeRotation(int rotation) {
    }

    @Override
    public void publish(boolean publish) {
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
    }

    @Override
    public void enableAutoSubscribe(boolean auto) {
    }

    @Override
    public long callFun(String funName, Object[] args) {
        // Always -1, whatever the function name.
        return -1;
    }

    @Override
    public void setRuntimeParameters(JSONObject parameters) {
    }

    @Override
    public void setSeiInfo(String info) {
    }
}
