/*
 * An engine is set up by init, whose handler gets every later event; it then joins a room, takes
 * pushed frames and messages, and is taken down by leaveRoom and unint.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A streaming engine as StreamNode drives it (EngineFactory builds one); events come back through
 * the IStreamNodeEventHandler given to init.
 */
public interface IStreamingEngine {
    int init(Context context, String appid, HWDeviceContext hwDeviceContext, IStreamNodeEventHandler handler,
             Map<String, Object> parameters, StreamingConfig config);

    int unint();

    /** publish: publish the pod's audio and video on joining. */
    int joinRoom(String roomId, String token, String userId, boolean publish, boolean exVideoEncoder);

    int leaveRoom();

    /**
     * false when the engine did not take the frame.
     */
    boolean pushVideoFrame(GameVideoFrame frame);

    boolean pushAudioFrame(GameAudioFrame frame);

    long sendMessage(String uid, String message, long seq);

    long sendBinaryMessage(String uid, byte[] message);

    int muteLocalVideoStream(boolean mute);

    int muteLocalAudioStream(boolean mute);

    int muteRemoteVideoStream(boolean mute);

    int muteRemoteAudioStream(boolean mute);

    /**
     * Takes the whole stream list; CaptureConfigure describes the engines encoding its first
     * entry.
     */
    int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig);

    int renewToken(String token);

    void setMinRenderFps(int fps);

    void changeRotation(int rotation);

    void publish(boolean publish);

    /**
     * The listener is given with the channel layout and sample rate it is to get audio in.
     */
    void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate);

    void setRTCVideoEventListener(RTCVideoEventListener listener);

    void enableAutoSubscribe(boolean auto);

    /** Engine-specific calls by name; -1 for a name the engine doesn't know. */
    long callFun(String funName, Object[] args);

    void setRuntimeParameters(JSONObject parameters);

    void setSeiInfo(String info);
}
