/*
 * Declares the static native entry points that NativeEngineImpl forwards to, all implemented in
 * the native_engine library. The static initializer loads that library when the class is first
 * initialized. If loading fails, the UnsatisfiedLinkError propagates from that first use.
 */
package com.android.streamingengine.NativeEngine;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;

import java.util.List;

public class NativeFunctions {
    /**
     * dev is the device context handle passed as a long. Native code delivers engine events
     * through the handler object, and jsonString is the comma-joined fragment list.
     */
    public static native int init(Context appcontext, long dev, String appid, String userid, NativeEngineEventHandler nativeEngineEventHandler, String jsonString);

    public static native int unint();

    public static native int joinRoom(String roomID, String token, String userID, boolean publish);

    public static native int leaveRoom();

    public static native boolean pushVideoFrame(GameVideoFrame gameVideoFrame);

    public static native boolean pushAudioFrame(GameAudioFrame audioFrame);

    /**
     * Returns long, while sendBinaryMessage returns int.
     */
    public static native long sendMessage(String messageID, String message, long seq);

    public static native int sendBinaryMessage(String messageID, byte[] message);

    public static native int muteLocalVideoStream(boolean muted);

    public static native int muteLocalAudioStream(boolean muted);

    public static native int muteRemoteVideoStream(boolean muted);

    public static native int muteRemoteAudioStream(boolean muted);

    public static native int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> main_video_description);

    public static native int renewToken(String token);

    public static native void setMinRenderFps(int minRenderfps);

    public static native void changeRotation(int rotation);

    public static native void publish(boolean need);

    public static native void setRTCAudioEventListener(RTCAudioEventListener RTCAudioEventListener, int channel, int sampleRate);

    public static native void setRTCVideoEventListener(RTCVideoEventListener listener);

    public static native void enableAutoSubscribe(boolean enable);

    /**
     * Generic command entry whose result meaning is defined by the native side.
     */
    public static native long callFun(String cmd, Object[] args);

    public static native void setBusinessId(String businessId);

    public static native void setRuntimeParameters(String runtimeparams);

    /**
     * Takes a complete JSON object and is called before init when an engine config is built.
     */
    public static native void setEngineConfig(String jsonString);

    static {
        // Runs once at class initialization, before any native method here can be called.
        System.loadLibrary("native_engine");
    }
}
