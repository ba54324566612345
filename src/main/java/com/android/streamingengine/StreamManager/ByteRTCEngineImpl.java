/*
 * Bridges the streaming node's engine interface to the RTC SDK, publishing captured game video and
 * audio into a room and relaying messages both ways. `init` merges the parameter map, system
 * properties and the `StreamingConfig` into one JSON configuration and creates the engine.
 * `setVideoEncodeConfigure` stores the encode description, and a later `joinRoom` applies it, sets
 * the video and audio source types and creates and joins the room. Frames then flow in through the
 * push methods, and messages through the send methods. The class also registers itself as the
 * SDK's external-encoder event handler, turning rate, key-frame and codec callbacks into
 * `EncoderSetting` objects for the stream node's handler. `mRtcVideo` and `mRtcRoom` are the
 * shared state; most methods return -1 or false while the one they need is null, and `unint` tears
 * both down.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.opengl.GLES30;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;
import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.VideoStreamDescription;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.handler.IExternalVideoEncoderEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.IVideoSink;
import com.ss.bytertc.engine.video.RemoteVideoRenderPosition;
import com.ss.bytertc.engine.video.RemoteVideoSinkConfig;
import com.ss.bytertc.engine.video.VideoCaptureConfig;
import com.ss.bytertc.engine.video.VideoFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the SDK's external-encoder event handler so that `joinRoom` can register this object
 * when an external encoder supplies already-encoded frames.
 */
public class ByteRTCEngineImpl extends IExternalVideoEncoderEventHandler implements IStreamingEngine{

    private final static String TAG = "ByteRTCEngineImpl";
    /**
     * Created only when the encoded-video dump property is set in `init`; `unint` stops it.
     */
    private EncodedVideoFrameObserver mEncodedObserver = null;

    private RTCVideo mRtcVideo;
    private RTCRoom mRtcRoom;

    /**
     * Receives the `EncoderSetting` objects built by the encoder callbacks at the end of the
     * class.
     */
    IStreamNodeEventHandler mStreamNodeEventHandler;

    /**
     * Wraps the stream node handler for the SDK. `joinRoom` gives it the room id, and
     * `setVideoEncodeConfigure` gives it the target bitrate and frame rate.
     */
    private RtcEventHandler mEventHandler;

    /**
     * Set by `joinRoom` and read only by `printLog` as the log prefix; until the first join, logs
     * show "[room:null]".
     */
    private String mRoomId = null; 
    /**
     * Set by `joinRoom`, cleared by `leaveRoom`, `unint` and a rejoin; it decides whether `unint`
     * must call `leaveRoom` before destroying the room.
     */
    private volatile boolean mHasPushStream = false;
    /**
     * Defaults to false; read only when `joinRoom` builds the room config, so a change takes
     * effect on the next join.
     */
    private boolean mIsAutoSub;

    /**
     * Stored by `changeRotation` and only written to the join log.
     */
    private int mRotation = 0;

    private StreamingConfig mStreamingConfig;
    /**
     * Null until `setVideoEncodeConfigure` runs; `joinRoom` builds its encoder config from it.
     */
    private CaptureConfigure.VideoStreamDescription mVideoEncodeInfo = null;

    /**
     * Holds the codec currently targeted for the external encoder; `onTargetCodec` compares
     * against it to detect a codec change.
     */
    private VideoCodecType mExVideoEncoderType = VideoCodecType.VIDEO_CODEC_TYPE_UNKNOWN;


    @Override
    public int init(Context context, String appid, HWDeviceContext hwDeviceContext, IStreamNodeEventHandler handler, Map<String, Object> par, StreamingConfig config) {
        mEventHandler = new RtcEventHandler(handler);
        mStreamNodeEventHandler = handler;
        mStreamingConfig = config;

        // Seeds the codec from the configured web codec string; an unrecognised string leaves it
        // `UNKNOWN`.
        setCodecType(mStreamingConfig.mWebVideoCodec);

        // QP bounds default to 18..36 and codec selection to "auto". A playout delay of -1 is
        // still written to the config as is.
        int min_qp = 18;
        int max_qp = 36;
        String code_name = "auto";
        String expected_idc = null;
        String business_id = "";
        String device_id = "";
        int playout_min = -1 ;
        int playout_max = -1;
        String rtcAbConfig = "";

        // Each value is cast to the type its key expects, so an entry of another type throws
        // `ClassCastException` out of `init`.
        if (par != null && par.size() > 0) {
            if (par.containsKey("min_qp")) {
                min_qp = (Integer) par.get("min_qp");
            }

            if (par.containsKey("max_qp")) {
                max_qp = (Integer) par.get("max_qp");
            }

            // Map-supplied QP bounds are checked as a pair and both are reset on failure. For
            // example, min_qp 20 with max_qp 60 exceeds 55, so the pair becomes 18..36. min_qp 30
            // with max_qp 25 is reset the same way.
            if (min_qp <= 0 || min_qp > max_qp || max_qp > 55) {
                min_qp = 18;
                max_qp = 36;
            }

            if (par.containsKey("expected_idc")) {
                expected_idc = (String) par.get("expected_idc");
            }

            if (par.containsKey("business_id")) {
                business_id = (String) par.get("business_id");
            }

            if (par.containsKey("device_id")) {
                device_id = (String) par.get("device_id");
            }

            if (par.containsKey("playout_min")) {
                playout_min = (Integer) par.get("playout_min");
            }

            if (par.containsKey("playout_max")) {
                playout_max = (Integer) par.get("playout_max");
            }

            if (par.containsKey("rtcab_config")) {
                rtcAbConfig = (String) par.get("rtcab_config");
            }
        }

        ALogUtil.i(TAG, "rtcAbConfig " + rtcAbConfig);

        // The persist.sys QP properties override any earlier value when both are positive and max
        // >= min, with no 55 cap. For example, miniqp 22 and maxqp 30 force 22..30. If either
        // property is 0, the map or default pair stands.
        int minQp = SystemProperties.getInt("persist.sys.miniqp", 0);
        int maxQp = SystemProperties.getInt("persist.sys.maxqp", 0);
        if (minQp > 0 && maxQp > 0 && maxQp >= minQp) {
            min_qp = minQp;
            max_qp = maxQp;
            ALogUtil.i(TAG,"rtc create force qp " + minQp + "-" +maxQp);
        }
        // A non-empty codec-name property replaces both the "auto" default and any other value.
        String codecName = SystemProperties.get("persist.sys.codec_name", "");
        if (!TextUtils.isEmpty(codecName)) {
            code_name = codecName;
        }

        // The data-centre property is consulted only when the map gave no expected_idc.
        if (TextUtils.isEmpty(expected_idc)) {
            expected_idc = SystemProperties.get("persist.sys.expected_idc", "");
        }

        // Each section is added in its own try block, so a JSON failure in one section drops only
        // that section while the engine is still created.
        JSONObject rtcConfig = new JSONObject();
        JSONObject codecConfig = new JSONObject();
        JSONObject videoEncoderConfig = new JSONObject();
        try {
            videoEncoderConfig.put("max_qp",max_qp);
            videoEncoderConfig.put("min_qp",min_qp);
            // GOP length, rate-control mode and preset are fixed here and cannot be set from the
            // map or properties.
            videoEncoderConfig.put("gop",60);
            videoEncoderConfig.put("bitrate_mode","CBR");
            videoEncoderConfig.put("preset_mode", "medium");
            rtcConfig.put("rtc.video_encode_config", videoEncoderConfig);

            if (!TextUtils.isEmpty(code_name)) {
                // Only these three names produce an encoder section, always in hardware mode. Any
                // other name, for example "vp8", leaves the encoder choice to the SDK.
                if ("bytevc1".equals(code_name) ||
                        "h264".equals(code_name) || "auto".equals(code_name)) {
                    codecConfig.put("codec_name", code_name);
                    codecConfig.put("codec_mode", "hardware");
                    rtcConfig.put("rtc.video_encoder", codecConfig);
                }
            }

            if (!TextUtils.isEmpty(expected_idc)) {
                rtcConfig.put("rtc.expected_idc", expected_idc);
            }

            // Automatic audio capture is turned off because audio arrives through `pushAudioFrame`
            // and an external audio source.
            rtcConfig.put("rtc.autoaudiocapture", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The A/B string is parsed by `AbParse`, and its RTC part is embedded as a JSON string. A
        // parse error only skips this label.
        if (!TextUtils.isEmpty(rtcAbConfig)) {
            try {
                final AbParse abParse = new AbParse();
                abParse.parse(rtcAbConfig);
                ALogUtil.i(TAG, "abConfig " + abParse);
                if (abParse.hasRtc) {
                    rtcConfig.put("rtc.ab_label", abParse.byteRtcJson.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An explicit ICE port range wins when start > 0 and end >= start. Otherwise a single port
        // comes from debug.host.port. With start 0 and no property set, the range is 7778..7778.
        int startPort = 0;
        int endPort = 0;
        if (config.mIceStartPort > 0 && config.mIceEndPort >= config.mIceStartPort) {
            startPort = config.mIceStartPort;
            endPort = config.mIceEndPort;
        } else {
            startPort = SystemProperties.getInt("debug.host.port", 7778);
            endPort = startPort;
        }

        if (startPort > 0 && endPort >= startPort) {
            JSONObject portConfig = new JSONObject();
            try {
                portConfig.put("start_port", startPort);
                portConfig.put("end_port", endPort);
                rtcConfig.put("rtc.iceconnection_localportrange", portConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The peer-to-server range follows the same rule, but its property defaults to 0. Unless
        // configured, the range check below therefore fails and no p2s section is written.
        int p2sStartPort = 0;
        int p2sEndPort = 0;
        if (config.mP2sStartPort > 0 && config.mP2sEndPort >= config.mP2sStartPort) {
            p2sStartPort = config.mP2sStartPort;
            p2sEndPort = config.mP2sEndPort;
        } else {
            p2sStartPort = SystemProperties.getInt("debug.host.port_p2s", 0);
            p2sEndPort = p2sStartPort;
        }
        if (p2sStartPort > 0 && p2sEndPort >= p2sStartPort) {
            try {
                JSONObject p2sPortConfig = new JSONObject();
                p2sPortConfig.put("start_port", p2sStartPort);
                p2sPortConfig.put("end_port", p2sEndPort);
                p2sPortConfig.put("ip", TextUtils.isEmpty(config.mP2sIp) ? "0.0.0.0" : config.mP2sIp);
                rtcConfig.put("rtc.iceconnection_p2sportrange", p2sPortConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject playoutDelay = new JSONObject();
            playoutDelay.put("min_ms", playout_min);
            playoutDelay.put("max_ms", playout_max);
            JSONObject videoSendConfig = new JSONObject();
            videoSendConfig.put("playout_delay", playoutDelay);
            rtcConfig.put("rtc.video_send_config", videoSendConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a supplied device id, one is derived from the pod id, so pod 42 becomes
        // "game-42".
        if (TextUtils.isEmpty(device_id)) {
            device_id = "game-" + config.mPodId;
        }
        try {
            rtcConfig.put("rtc.device_id", device_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(mStreamingConfig.mEngineLogPath)) {
            try {
                rtcConfig.put("rtc.log_path", mStreamingConfig.mEngineLogPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ALogUtil.i(TAG, "rtc version >>" + RTCVideo.getSDKVersion());
        ALogUtil.i(TAG, "createRTCVideo parameters >>" + rtcConfig.toString());
        // The engine shares the caller's EGL context, which texture frames pushed later rely on.
        // On failure, `init` returns -1 before any engine setting below is applied.
        mRtcVideo = RTCVideo.createRTCVideoMulti(context, appid, mEventHandler, hwDeviceContext.eglCtx, rtcConfig);
        if (mRtcVideo == null) {
            ALogUtil.e(TAG, "create rtc engine error");
            return -1;
        }

        if (!TextUtils.isEmpty(business_id)) {
            mRtcVideo.setBusinessId(business_id);
        }

        // Width, height and frame rate are left at zero with an automatic performance preference;
        // the actual encode size comes later from `setVideoEncodeConfigure` and `joinRoom`.
        VideoCaptureConfig videoCaptureConfig = new VideoCaptureConfig(0, 0, 0);
        videoCaptureConfig.capturePreference = VideoCaptureConfig.CapturePreference.AUTO_PERFORMANCE;
        mRtcVideo.setVideoCaptureConfig(videoCaptureConfig);

        // Only "true" or "1" enables dumping. The observer is started before registration so it is
        // running before the SDK delivers the first encoded frame.
        final String videoEncDump = SystemProperties.get("debug.capture.encoded_video_dump", "false");
        if ("true".equals(videoEncDump) ||
            "1".equals(videoEncDump)    ) {
            mEncodedObserver = new EncodedVideoFrameObserver("/sdcard/dump.bitstream");
            mEncodedObserver.start();
            mRtcVideo.registerLocalEncodedVideoFrameObserver(mEncodedObserver);
        }

        return 0;
    }

    @Override
    public int unint() {
        // Teardown runs in dependency order: leave the room, destroy it, destroy the engine, then
        // stop the dump observer.
        printLog(LOG_INFO,"unint had stream " + mHasPushStream);
        // `leaveRoom` is called only while a join is recorded; a room that was created but already
        // left is just destroyed.
        if (mRtcRoom != null && mHasPushStream) {
            mRtcRoom.leaveRoom();
            mHasPushStream = false;
        }
        if (mRtcRoom != null) {
            mRtcRoom.destroy();
            mRtcRoom = null;
        }
        // The engine is destroyed even if the room was never joined, and only once: the field is
        // cleared so later calls find no engine.
        if (mRtcVideo != null) {
            RTCVideo.destroyRTCVideoMulti(mRtcVideo);
            mRtcVideo = null;
        }

        if (mEncodedObserver != null) {
            mEncodedObserver.stop();
            mEncodedObserver = null;
        }

        return 0;
    }

    public int setVideoResolutions(CaptureConfigure videoConfig) {

        // Converts every description into SDK form, but only the first one is applied, so the list
        // must be non-empty.
        List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

        for ( int index = 0; index < videoConfig.videoStreamDescriptions.size(); index ++ ) {
            CaptureConfigure.VideoStreamDescription des = videoConfig.videoStreamDescriptions.get(index);
            videoStreamDescriptions.add(new VideoStreamDescription(des.width, des.height, des.frameRate, des.maxKbps, des.minKbps));
        }

        ALogUtil.i(TAG, "videoStreamDescriptions:"+ videoStreamDescriptions.toString());

        // When a simulcast label is configured and yields layers for the first stream's size,
        // those layers replace the single-layer config. An empty parse result falls through to the
        // single-layer config below.
        if (mStreamingConfig.mVideoSimulcast != null && !mStreamingConfig.mVideoSimulcast.isEmpty() &&
            setVideoSimulcast(videoStreamDescriptions.get(0).videoSize.first, videoStreamDescriptions.get(0).videoSize.second)) {

            return 0;
        }

        // The single-layer config takes size, frame rate and bitrate bounds from the first
        // description.
        VideoEncoderConfig config = new VideoEncoderConfig(videoStreamDescriptions.get(0).videoSize.first,
                                                           videoStreamDescriptions.get(0).videoSize.second,
                                                           videoStreamDescriptions.get(0).frameRate,
                                                           videoStreamDescriptions.get(0).maxKbps,
                                                           videoStreamDescriptions.get(0).minKbps);
        mRtcVideo.setVideoEncoderConfig(config);
        return 0;
    }

    @Override
    public int joinRoom(String roomId, String token, String podUserId, boolean publish, boolean exEncoder) {
        // Requires a successful `init`; without an engine, nothing is changed and -1 is returned.
        if (mRtcVideo == null) {
            printLog(LOG_ERROR,"startPush error engine is null");
            return -1;
        }

        // A second join while joined first leaves the current room. The flag is cleared before
        // leaving so `unint` will not leave twice.
        if (mHasPushStream) {
            printLog(LOG_INFO,"stopPush ....");
            mHasPushStream = false;
            if (mRtcRoom != null) {
              mRtcRoom.leaveRoom();
            }
        }

        // The event handler is told the room id before the join so callbacks from the new room are
        // tagged with it.
        mEventHandler.setRoomId(roomId);

        mRoomId = roomId;

        // With an external encoder, this object receives the encoder events and the SDK expects
        // encoded frames, possibly simulcast. Otherwise it expects raw frames from
        // `pushVideoFrame`.
        if (exEncoder) {
            mRtcVideo.setExternalVideoEncoderEventHandler(this);
            mRtcVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN, VideoSourceType.VIDEO_SOURCE_TYPE_ENCODED_WITH_SIMULCAST);
        } else {
            mRtcVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN, VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL);
        }

        // `setVideoEncodeConfigure` must have run first: `mVideoEncodeInfo` is dereferenced in
        // `setVideoResolutions`, so a null value throws there.
        CaptureConfigure videoConfig = new CaptureConfigure();
        videoConfig.videoStreamDescriptions.add(mVideoEncodeInfo);
        setVideoResolutions(videoConfig);

        AudioFormat audioFormat = new AudioFormat(AudioSampleRate.AUDIO_SAMPLE_RATE_48000,
                          AudioChannel.AUDIO_CHANNEL_STEREO);
        // External audio source matches the disabled automatic capture in `init`; audio comes only
        // from `pushAudioFrame`.
        mRtcVideo.setAudioSourceType(AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL);

        printLog(LOG_INFO, "joinChannel userId = " + podUserId + " roomId = " + roomId);

        final UserInfo userInfo = new UserInfo(podUserId, "");
        // A room of an earlier join is destroyed before its replacement is created.
        if (mRtcRoom != null) {
            mRtcRoom.destroy();
        }
        // A fresh room object is created for every join, and its events are routed through the
        // shared event handler.
        mRtcRoom = mRtcVideo.createRTCRoom(roomId);
        mRtcRoom.setRTCRoomEventHandler(mEventHandler.getRoomEventHandler());

        // The room is joined publishing when publish is true, as StreamNode asks. Remote audio is
        // always subscribed (StreamNode pauses it after the join unless the mic is on); the
        // auto-subscribe flag from enableAutoSubscribe applies to video, so it must be set before
        // joining.
        final RTCRoomConfig roomConfig = new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME,
                publish, true, mIsAutoSub);
        mRtcRoom.setUserVisibility(true);
        mRtcRoom.joinRoom(token, userInfo, roomConfig);

        printLog(LOG_INFO, "startPush roomId = " + roomId +
                " podUserId = " + podUserId + " mRotation = " + mRotation);

        // The flag is set once the join call returns, without checking its result or waiting for a
        // join callback.
        mHasPushStream = true;

        return 0;
    }

    @Override
    public int leaveRoom() {
        // Only leaves; the room object stays until the next `joinRoom` or `unint` destroys it, so
        // the mute and message methods still find a room.
        printLog(LOG_INFO, " leaveRoom");
        if (mRtcRoom != null) {
            mRtcRoom.leaveRoom();
        }
        mHasPushStream = false;
        return 0;
    }

    @Override
    public boolean pushVideoFrame(GameVideoFrame frame) {
        // Chooses the push path by pixel format and returns true only when the SDK call returns 0.
        if (mRtcVideo == null) {
            printLog(LOG_INFO, "pushVideoFrame failed engine is null");
            return false;
        }
        boolean ret = false;
        // format 11 carries a GL sync object; formats 4 and 5 are already encoded
        if (frame.format == GameVideoFrame.PixelFormat.TEXTURE_OES) {
            VideoFrame videoFrame = frame.getRtcVideoFrame();
            ret = (0 ==  mRtcVideo.pushExternalVideoFrame(videoFrame));
            // The frame's GL sync object is deleted right after the push returns, on the calling
            // thread, which needs a current GL context.
            releaseGLSyncObject(videoFrame);
        } else if (frame.format == GameVideoFrame.PixelFormat.AVC ||
                frame.format == GameVideoFrame.PixelFormat.HEVC) {
            // Encoded AVC/HEVC frames go to the main stream at video index 0.
            ret = (0 == mRtcVideo.pushExternalEncodedVideoFrame(StreamIndex.STREAM_INDEX_MAIN, 0,
                    frame.getRtcVideoEncodedFrame()));
        } else {
            // Any other format is pushed as a raw frame without sync cleanup.
            ret = (0 ==  mRtcVideo.pushExternalVideoFrame(frame.getRtcVideoFrame()));
        }
        return ret;
    }

    public void releaseGLSyncObject(VideoFrame frame) {
        // A sync handle of 0 means the frame carries no sync object, so there is nothing to
        // delete.
        if (frame.getGLSync() == 0) {
            return;
        }
        GLES30.glDeleteSync(frame.getGLSync());
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame frame) {
        if (mRtcVideo == null) {
            printLog(LOG_INFO, "pushAudioFrame failed engine is null");
            return false;
        }
        // Sample rate and channel enums are mapped by their numeric ids, so both enum sets must
        // use the same id values.
        AudioFrame audioFrame = new AudioFrame(frame.buffer, frame.samples,
                AudioSampleRate.fromId(frame.sampleRate.value()),
                AudioChannel.fromId(frame.channel.value()));
        return (0 ==  mRtcVideo.pushExternalAudioFrame(audioFrame));
    }

    @Override
    public long sendMessage(String userId, String message, long msgId) {
        // Needs a joined room object; returns -1 without one, otherwise the SDK's return value.
        if (mRtcRoom == null) {
            printLog(LOG_INFO, "sendMessage failed engine is null");
            return -1L;
        }

        long nRet = 0;
        // With protobuf support, the JSON text is converted to binary first. If conversion yields
        // null, nothing is sent, an error is logged and 0 is returned.
        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] binaryMessage = MessageData.fromJson(message);

            if (binaryMessage != null) {
                nRet = mRtcRoom.sendUserBinaryMessage(userId, binaryMessage, MessageConfig.RELIABLE_ORDERED);
            } else {
                ALogUtil.e(TAG, "fromJson failed.");
            }
        } else {
            nRet = mRtcRoom.sendUserMessage(userId, message, MessageConfig.RELIABLE_ORDERED);
        }

        return nRet;
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        printLog(LOG_INFO, " muteLocalVideoStream " + mute);
        int ret = 0;
        if (mRtcRoom != null) {
            if (mute) {
                // Muting local video unpublishes the video stream and unmuting republishes it;
                // returns -1 when there is no room.
                ret = mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
            } else {
                ret = mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        printLog(LOG_INFO, " muteLocalAudioStream " + mute);
        if (mRtcRoom == null) {
            printLog(LOG_INFO, "muteLocalAudioStream failed engine is null " + mute);
            return -1;
        }
        int ret = 0;
        if (mute) {
            ret = mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        } else {
            ret = mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        }
        return ret;
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        printLog(LOG_INFO, " muteRemoteVideoStream " + mute);
        if (mRtcRoom == null) {
            printLog(LOG_INFO,"muteRemoteVideoStream failed engine is null");
            return -1;
        }
        int ret = 0;
        if (mute) {
            // Remote muting pauses or resumes every subscribed stream of this media type, without
            // choosing per user.
            ret = mRtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
        } else {
            ret = mRtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
        }
        return ret;
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        printLog(LOG_INFO, " muteRemoteAudioStream " + mute);
        if (mRtcRoom == null) {
            printLog(LOG_INFO,"muteRemoteAudioStream failed engine is null");
            return -1;
        }
        int ret = 0;
        if (mute) {
            ret = mRtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
        } else {
            ret = mRtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
        }
        return ret;
    }

    @Override
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig) {

        // Only the first description is used and the list must be non-empty. An engine from `init`
        // is required, since `mRtcVideo` is not null-checked here.
        CaptureConfigure configure = new CaptureConfigure();
        configure.videoStreamDescriptions.add(videoConfig.get(0));
        // Kept so that the next `joinRoom` reapplies the same description after choosing its video
        // source type.
        mVideoEncodeInfo = videoConfig.get(0);

        printLog(LOG_INFO, " setVideoEncodeConfigure " + mVideoEncodeInfo);

        List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

        for ( int index = 0; index < configure.videoStreamDescriptions.size(); index ++ ) {
            CaptureConfigure.VideoStreamDescription des = configure.videoStreamDescriptions.get(index);
            videoStreamDescriptions.add(new VideoStreamDescription(des.width, des.height, des.frameRate, des.maxKbps, des.minKbps));
        }

        // When simulcast layers are applied, the method returns 0 without updating the handler's
        // target info below.
        if (mStreamingConfig.mVideoSimulcast != null && !mStreamingConfig.mVideoSimulcast.isEmpty() &&
            setVideoSimulcast(videoStreamDescriptions.get(0).videoSize.first, videoStreamDescriptions.get(0).videoSize.second)) {

            return 0;
        }

        VideoEncoderConfig config = new VideoEncoderConfig(videoStreamDescriptions.get(0).videoSize.first,
                videoStreamDescriptions.get(0).videoSize.second,
                videoStreamDescriptions.get(0).frameRate,
                videoStreamDescriptions.get(0).maxKbps,
                videoStreamDescriptions.get(0).minKbps);

        // The event handler gets the single-layer target bitrate and frame rate before the config
        // is applied.
        mEventHandler.setTargetInfo(mVideoEncodeInfo.maxKbps, mVideoEncodeInfo.frameRate);

        return mRtcVideo.setVideoEncoderConfig(config);
    }

    @Override
    public int renewToken(String token) {
        printLog(LOG_INFO, " renewToken");
        // Without a room, the token is dropped and 0 is still returned.
        int ret = 0;
        if (mRtcRoom != null) {
            ret = mRtcRoom.updateToken(token);
        } else {
            printLog(LOG_INFO, "rtc engine  is null renewToken");
        }
        return ret;
    }

    @Override
    public void setMinRenderFps(int fps) {
        // Accepted and ignored; only logged.
        printLog(LOG_INFO, " setMinRenderFps " + fps + " no support");
        return;
    }

    @Override
    public void changeRotation(int rotation) {
        printLog(LOG_INFO, " changeRotation " + rotation);
        // Stored only; nothing here sends the rotation to the engine.
        mRotation = rotation;
    }

    @Override
    public void publish(boolean publish) {
        printLog(LOG_INFO, " publish " + publish);
        if (mRtcRoom == null) {
            printLog(LOG_INFO, "publish failed engine is null");
            return;
        }
        if (publish) {
            // Publishes or unpublishes audio and video together; the SDK result is discarded.
            mRtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
        } else {
            mRtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
        }
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        // Accepted and ignored, as is the video listener below; neither listener is stored.
        printLog(LOG_INFO, " setRTCAudioEventListener " + listener + " no support");
        return;
    }


    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
        printLog(LOG_INFO, " setRTCVideoEventListener " + listener + " no support");
        return;
    }

    @Override
    public void enableAutoSubscribe(boolean auto) {
        printLog(LOG_INFO, " enableAutoSubscribe " + auto);
        // Takes effect only at the next `joinRoom`, which reads the flag into the room config.
        mIsAutoSub = auto;
    }

    @Override
    public long callFun(String funName, Object[] args) {
        // Dispatches by name with positional arguments. It returns 0 without an engine, -1 for an
        // unknown name, and otherwise 0 or the SDK result.
        long result = -1;
        if (mRtcVideo == null) {
            printLog(LOG_INFO, "callFun:" + funName + " engine is null");
            return 0;
        }
        if ("setupRemoteVideoSink".equals(funName)) {
            // Expects args[0] as the stream info, args[1] as the sink (may be null) and args[2] as
            // an int pixel format.
            final GameStreamInfo streamInfo = (GameStreamInfo) args[0];
            final GameVideoSink videoSink = (GameVideoSink) args[1];
            final int pixelFormat = (int) args[2];

            printLog(LOG_INFO, "callFun:" + funName + " streamInfo:" + streamInfo + " pixelFormat:" + pixelFormat + " videoSink:" + videoSink);

            RemoteVideoSinkConfig remoteSinkConfig = new RemoteVideoSinkConfig();
            remoteSinkConfig.position = RemoteVideoRenderPosition.AFTER_DECODER;
            remoteSinkConfig.pixelFormat = pixelFormat;
            RemoteStreamKey remoteStreamKey = new RemoteStreamKey( streamInfo.getRoomId(),
                    streamInfo.getUserId(),
                    StreamIndex.fromId(streamInfo.getStreamIndex()));

            // A null sink clears any sink set earlier for that remote stream.
            if (videoSink == null) {
                mRtcVideo.setRemoteVideoSink(remoteStreamKey, null, pixelFormat);
            } else {
                mRtcVideo.setRemoteVideoSink(remoteStreamKey, new IVideoSink() {
                    @Override
                    public void onFrame(VideoFrame videoFrame) {
                        // Each decoded frame is converted to a `GameVideoFrame`. Any exception
                        // from conversion or the sink is caught and logged, so it does not reach
                        // the SDK's callback.
                        try {
                            if (videoSink != null) {
                                videoSink.onFrame(GameVideoFrame.getGameVideoFrame(videoFrame));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ALogUtil.i(TAG, e.toString());
                        }
                    }

                    @Override
                    public int getRenderElapse() {
                        return 0;
                    }
                }, pixelFormat);
            }

            result = 0;
        } else if ("setBusinessId".equals(funName)) {
            final String bid = (String) args[0];
            printLog(LOG_INFO, "callFun:" + funName);
            mRtcVideo.setBusinessId(bid);
            result = 0;
        } else if ("pullExternalAudioFrame".equals(funName)) {
            // The caller's buffer is wrapped so the SDK can fill it with mixed remote audio; the
            // SDK's return value becomes the result.
            final GameAudioFrame frame = (GameAudioFrame) args[0];
            AudioFrame audioFrame = new AudioFrame(frame.buffer, frame.samples,
                    AudioSampleRate.fromId(frame.sampleRate.value()),
                    AudioChannel.fromId(frame.channel.value()));
            result = mRtcVideo.pullExternalAudioFrame(audioFrame);
        } else {
            printLog(LOG_ERROR, " call Fun " + funName + " not support");
        }
        return result;
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        if (mRtcRoom == null) {
            printLog(LOG_INFO, "sendBinaryMessage failed engine is null");
            return -1L;
        }
        // Sends raw bytes with no protobuf conversion, always reliable and ordered.
        return mRtcRoom.sendUserBinaryMessage(uid, message, MessageConfig.RELIABLE_ORDERED);
    }

    @Override
    public void setRuntimeParameters(JSONObject roomEntryInfo) {
        // Without an engine, the parameters are silently dropped.
        if (mRtcVideo != null) {
            mRtcVideo.setRuntimeParameters(roomEntryInfo);
        }
    }

    @Override
    public void setSeiInfo(String info) {
    }

    /**
     * Levels compared by `printLog`; any value other than these three logs as an error.
     */
    private int LOG_INFO = 0;
    private int LOG_DEBUG = 1;
    private int LOG_ERROR = 2;

    private void printLog(int logLevel, String message) {
        // Every message is prefixed with the current room id so logs from consecutive rooms can be
        // told apart.
        String logString = "[room:" + mRoomId + "] " + message ;
        if (logLevel == LOG_INFO) {
            ALogUtil.i(TAG, logString);
        } else if (logLevel == LOG_DEBUG) {
            ALogUtil.d(TAG, logString);
        } else {
            ALogUtil.e(TAG, logString);
        }
    }

    private boolean setVideoSimulcast(int width, int height) {
        // Builds simulcast layers from the configured label, scaled against the given base size.
        // False means no layers, so the caller applies a single-layer config instead.
        List<VideoStreamDescription> streamDescriptions = PodLabelConfig.parseSimulcast(mStreamingConfig.mVideoSimulcast, width, height);
        if (streamDescriptions.size() == 0) {
            return false;
        }
        mRtcVideo.setVideoEncoderConfig(StreamIndex.STREAM_INDEX_MAIN, streamDescriptions);
        return true;
    }

    private void setCodecType(String type) {
        ALogUtil.i("setCodecType video node", "setCodecType " + type);
        // Only the exact strings "H.264" and "H.265" change the codec; "H.265" maps to the SDK's
        // BYTEVC1 type.
        if ("H.264".equals(type)) {
            mExVideoEncoderType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
        } else if ("H.265".equals(type)) {
            mExVideoEncoderType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
        }
    }

    @Override
    public void onStart(StreamIndex index) {
        ALogUtil.i(TAG,"IExternalVideoEncoderEventHandler::onStart " + index.toString());
    }

    @Override
    public void onStop(StreamIndex index) {
        ALogUtil.i(TAG,"IExternalVideoEncoderEventHandler::onStop " + index.toString());
    }

    @Override
    public void onRateUpdate(StreamIndex index, int video_index, int fps, int bitrateKbps) {
        // Only the new bitrate is forwarded to the encoder; fps and the layer index are just
        // logged.
        ALogUtil.i(TAG,"IExternalVideoEncoderEventHandler::onRateUpdate " + index.toString()
                + " video_index " + video_index
                + " fps " + fps + " bitrateKbps " + bitrateKbps);
        mStreamNodeEventHandler.onEncoderParameter(new EncoderSetting(bitrateKbps));
    }

    @Override
    public void onRequestKeyFrame(StreamIndex index, int video_index) {
        ALogUtil.i(TAG,"IExternalVideoEncoderEventHandler::onRequestKeyFrame "
                + index.toString() + " video_index " + video_index);
        // A key-frame request becomes an `EncoderSetting` with its key-frame flag set, for any
        // layer.
        mStreamNodeEventHandler.onEncoderParameter(new EncoderSetting(true));
    }

    @Override
    public void onActiveVideoLayer(StreamIndex streamIndex, int videoIndex, boolean active) {
        ALogUtil.i("TAG","onActiveVideoLayer streamIndex:" + streamIndex + " videoIndex:" + videoIndex + " active:" + active);
    }

    @Override
    public void onTargetCodec(StreamIndex streamIndex, VideoCodecType codecType) {
        ALogUtil.i(TAG,"onTargetCodec " + codecType);
        // Acts only on a real codec change. For example, starting from "H.264", a BYTEVC1 target
        // updates the field and may emit "H.265"; repeating BYTEVC1 does nothing.
        if (mExVideoEncoderType != codecType) {
            mExVideoEncoderType = codecType;
            if (FrameCaptureFactory.getFrameCapturerType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER && mStreamNodeEventHandler != null) {
                // Sent only for the surface-texture encoder capturer. Size, rate and bitrate
                // fields are zero, the QP bounds come from the config, and the codec name is
                // "H.265" for BYTEVC1 and "H.264" for anything else.
                mStreamNodeEventHandler.onEncoderParameter(new EncoderSetting(0,0,0,0,
                        mStreamingConfig.mMinQP, mStreamingConfig.mMaxQP,
                        mExVideoEncoderType == VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1 ? "H.265" : "H.264"));
            }
        }
    }
}
