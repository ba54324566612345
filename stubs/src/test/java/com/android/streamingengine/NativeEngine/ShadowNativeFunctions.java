/*
 * Replaces NativeFunctions' native methods under Robolectric with one static session held in
 * volatile fields. init first tears down any earlier session through unint, then parses its
 * parameters, keeps the handler and creates the RTCVideo that later calls read, so most calls made
 * before a successful init return -1 or false or do nothing. joinRoom leaves any current room and
 * creates a new one wired to sRoomEvents; together with sVideoEvents this turns RTC callbacks into
 * NativeEngineEventHandler calls, and the send, mute and renewToken calls all need that room.
 * unint drops the audio listener but keeps the auto-subscribe flag, so setRTCAudioEventListener
 * must come after init, and enableAutoSubscribe only takes effect at the next joinRoom. Each
 * pushAudioFrame also pulls one 10 ms block for that listener, which at 48000 Hz stereo is 480
 * samples and 1920 bytes.
 */
package com.android.streamingengine.NativeEngine;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native_engine library behind NativeFunctions: one native RTC session per
 * process, run on the RTC stand-in's in-process rooms (com.ss.bytertc.engine), whose callbacks it
 * makes to the NativeEngineEventHandler given to init. The remote audio is handed to the
 * RTCAudioEventListener at the pace the pod pushes its own, in 10 ms frames.
 */
@Implements(value = NativeFunctions.class, isInAndroidSdk = false)
public class ShadowNativeFunctions {
    private static volatile RTCVideo sRtc;
    private static volatile RTCRoom sRoom;
    private static volatile NativeEngineEventHandler sHandler;
    private static volatile boolean sAutoSubscribe;
    private static volatile RTCAudioEventListener sAudioListener;
    private static volatile int sAudioChannels;
    private static volatile int sAudioSampleRate;

    private static final IRTCVideoEventHandler sVideoEvents = new IRTCVideoEventHandler() {
        @Override
        public void onWarning(int warn) {
            sHandler.onWarning(warn);
        }

        @Override
        public void onError(int err) {
            sHandler.onError(err);
        }

        @Override
        public void onVideoFrameSendStateChanged(String roomId, String uid, FirstFrameSendState state) {
            if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
                sHandler.onFirstVideoFrameSend(uid);
            }
        }

        @Override
        public void onLocalStreamStats(LocalStreamStats stats) {
            int codec = stats.codecType == VideoCodecType.VIDEO_CODEC_TYPE_H264 ? 1
                    : stats.codecType == VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1 ? 2 : 0;
            sHandler.onStreamInfo("{\"onLocalStreamStats\":{\"videoStats\":{\"codecType\":" + codec
                    + ",\"sentFrameRate\":" + stats.sentFrameRate + ",\"sentKBitrate\":" + stats.sentKBitrate
                    + ",\"encodedFrameWidth\":" + stats.encodedFrameWidth
                    + ",\"encodedFrameHeight\":" + stats.encodedFrameHeight + "}}}");
        }
    };

    private static final IRTCRoomEventHandler sRoomEvents = new IRTCRoomEventHandler() {
        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            JSONObject info;
            try {
                info = new JSONObject(extraInfo);
            } catch (JSONException e) {
                info = new JSONObject();
            }
            sHandler.onJoinRoomResult(roomId, uid, state, info.optInt("join_type"), info.optInt("elapsed"));
        }

        @Override
        public void onLeaveRoom() {
            sHandler.onLeaveRoom();
        }

        @Override
        public void onUserJoined(String uid, int elapsed) {
            sHandler.onUserJoined(uid, elapsed);
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            sHandler.onUserLeave(uid, reason);
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            sHandler.onUserMessageReceived(uid, message);
        }

        @Override
        public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
            byte[] bytes = new byte[message.remaining()];
            message.duplicate().get(bytes);
            sHandler.onUserBinaryMessageReceived(uid, bytes);
        }
    };

    @Resetter
    public static void reset() {
        unint();
        sHandler = null;
        sAutoSubscribe = false;
    }

    /** jsonString: the members of the engine's JSON parameters, without the braces. */
    @Implementation
    protected static int init(Context appcontext, long dev, String appid, String userid,
                              NativeEngineEventHandler handler, String jsonString) {
        unint();
        JSONObject parameters;
        try {
            parameters = new JSONObject("{" + jsonString + "}");
        } catch (JSONException e) {
            return -1;
        }
        sHandler = handler;
        sRtc = RTCVideo.createRTCVideoMulti(appcontext, appid, sVideoEvents, null, parameters);
        return sRtc != null ? 0 : -1;
    }

    @Implementation
    protected static int unint() {
        RTCVideo.destroyRTCVideoMulti(sRtc);
        sRtc = null;
        sRoom = null;
        sAudioListener = null;
        return 0;
    }

    @Implementation
    protected static int joinRoom(String roomID, String token, String userID, boolean publish) {
        RTCVideo rtc = sRtc;
        if (rtc == null) {
            return -1;
        }
        leaveRoom();
        RTCRoom room = rtc.createRTCRoom(roomID);
        room.setRTCRoomEventHandler(sRoomEvents);
        sRoom = room;
        return room.joinRoom(token, new UserInfo(userID, ""),
                new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, publish, sAutoSubscribe, sAutoSubscribe));
    }

    @Implementation
    protected static int leaveRoom() {
        RTCRoom room = sRoom;
        return room != null ? room.leaveRoom() : -1;
    }

    @Implementation
    protected static boolean pushVideoFrame(GameVideoFrame frame) {
        RTCVideo rtc = sRtc;
        if (rtc == null || frame == null) {
            return false;
        }
        int format = frame.format;
        if (format == GameVideoFrame.PixelFormat.AVC || format == GameVideoFrame.PixelFormat.HEVC) {
            return rtc.pushExternalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, 0, frame.getRtcVideoEncodedFrame()) == 0;
        }
        if (format == GameVideoFrame.PixelFormat.TEXTURE_2D || format == GameVideoFrame.PixelFormat.TEXTURE_OES
                || frame.buffer != null && (format == GameVideoFrame.PixelFormat.I420 || format == GameVideoFrame.PixelFormat.NV12)) {
            return rtc.pushExternalVideoFrame(frame.getRtcVideoFrame()) == 0;
        }
        // RGBA, NV21 and frames held in device memory (cuArray) go on with their size, rotation
        // and CPU data if any
        CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(
                format == GameVideoFrame.PixelFormat.RGBA ? VideoPixelFormat.RGBA : VideoPixelFormat.UNKNOWN)
                .setWidth(frame.width)
                .setHeight(frame.height)
                .setRotation(VideoRotation.fromId(frame.rotation))
                .setExternalDataInfo(frame.extentData);
        if (frame.buffer != null) {
            builder.setPlaneData(0, frame.buffer).setPlaneStride(0, frame.stride);
        }
        return rtc.pushExternalVideoFrame(builder.build()) == 0;
    }

    @Implementation
    protected static boolean pushAudioFrame(GameAudioFrame frame) {
        RTCVideo rtc = sRtc;
        if (rtc == null || frame.buffer == null) {
            return false;
        }
        boolean pushed = rtc.pushExternalAudioFrame(new AudioFrame(frame.buffer, frame.samples,
                AudioSampleRate.fromId(frame.sampleRate.value()), AudioChannel.fromId(frame.channel.value()))) == 0;
        RTCAudioEventListener listener = sAudioListener;
        if (listener != null) {
            int samples = sAudioSampleRate / 100;
            byte[] pcm = new byte[samples * sAudioChannels * 2];
            if (rtc.pullExternalAudioFrame(new AudioFrame(pcm, samples, AudioSampleRate.fromId(sAudioSampleRate),
                    AudioChannel.fromId(sAudioChannels))) == 0) {
                GameAudioSampleRate sampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000;
                for (GameAudioSampleRate rate : GameAudioSampleRate.values()) {
                    sampleRate = rate.value() == sAudioSampleRate ? rate : sampleRate;
                }
                listener.onAudioFrame(new GameAudioFrame(pcm, samples, sampleRate, sAudioChannels == 1
                        ? GameAudioChannel.AUDIO_CHANNEL_MONO : GameAudioChannel.AUDIO_CHANNEL_STEREO));
            }
        }
        return pushed;
    }

    @Implementation
    protected static long sendMessage(String messageID, String message, long seq) {
        RTCRoom room = sRoom;
        return room != null ? room.sendUserMessage(messageID, message, MessageConfig.RELIABLE_ORDERED) : -1;
    }

    @Implementation
    protected static int sendBinaryMessage(String messageID, byte[] message) {
        RTCRoom room = sRoom;
        return room != null ? (int) room.sendUserBinaryMessage(messageID, message, MessageConfig.RELIABLE_ORDERED) : -1;
    }

    @Implementation
    protected static int muteLocalVideoStream(boolean muted) {
        return muteLocal(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO, muted);
    }

    @Implementation
    protected static int muteLocalAudioStream(boolean muted) {
        return muteLocal(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO, muted);
    }

    private static int muteLocal(MediaStreamType type, boolean muted) {
        RTCRoom room = sRoom;
        if (room == null) {
            return -1;
        }
        return muted ? room.unpublishStream(type) : room.publishStream(type);
    }

    @Implementation
    protected static int muteRemoteVideoStream(boolean muted) {
        return muteRemote(PauseResumeControlMediaType.VIDEO, muted);
    }

    @Implementation
    protected static int muteRemoteAudioStream(boolean muted) {
        return muteRemote(PauseResumeControlMediaType.AUDIO, muted);
    }

    private static int muteRemote(PauseResumeControlMediaType type, boolean muted) {
        RTCRoom room = sRoom;
        if (room == null) {
            return -1;
        }
        return muted ? room.pauseAllSubscribedStream(type) : room.resumeAllSubscribedStream(type);
    }

    @Implementation
    protected static int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> descriptions) {
        RTCVideo rtc = sRtc;
        if (rtc == null || descriptions.isEmpty()) {
            return -1;
        }
        CaptureConfigure.VideoStreamDescription main = descriptions.get(0);
        return rtc.setVideoEncoderConfig(new VideoEncoderConfig(main.width, main.height, main.frameRate,
                main.maxKbps, main.minKbps));
    }

    @Implementation
    protected static int renewToken(String token) {
        RTCRoom room = sRoom;
        return room != null ? room.updateToken(token) : -1;
    }

    /** No renderer here. */
    @Implementation
    protected static void setMinRenderFps(int minRenderfps) {
    }

    /** Frames carry their own rotation. */
    @Implementation
    protected static void changeRotation(int rotation) {
    }

    @Implementation
    protected static void setRTCAudioEventListener(RTCAudioEventListener listener, int channel, int sampleRate) {
        sAudioChannels = channel;
        sAudioSampleRate = sampleRate;
        sAudioListener = listener;
    }

    @Implementation
    protected static void enableAutoSubscribe(boolean enable) {
        sAutoSubscribe = enable;
    }

    /** The player's camera and mic are switched on the player's side; nothing to do here. */
    @Implementation
    protected static long callFun(String cmd, Object[] args) {
        return "remoteCameraMicCtl".equals(cmd) ? 0 : -1;
    }

    @Implementation
    protected static void setBusinessId(String businessId) {
        RTCVideo rtc = sRtc;
        if (rtc != null) {
            rtc.setBusinessId(businessId);
        }
    }

    @Implementation
    protected static void setRuntimeParameters(String runtimeparams) {
        RTCVideo rtc = sRtc;
        if (rtc != null) {
            try {
                rtc.setRuntimeParameters(new JSONObject(runtimeparams));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The llama side of the native engine has no stand-in; its config is taken and unused. */
    @Implementation
    protected static void setEngineConfig(String jsonString) {
    }
}
