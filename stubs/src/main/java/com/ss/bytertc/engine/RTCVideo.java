package com.ss.bytertc.engine;

import android.content.Context;
import android.opengl.EGLContext;
import android.text.TextUtils;

import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.handler.IExternalVideoEncoderEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.mediaio.ILocalEncodedVideoFrameObserver;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.IVideoSink;
import com.ss.bytertc.engine.video.VideoCaptureConfig;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RTC SDK's engine, with rooms kept in this process (see RTCRoom). Video and audio
 * pushed here reach the participants of this engine's rooms that subscribe to them: frames as
 * pushed (there is no codec, network or renderer; an encoded frame arrives as its bitstream in
 * plane 0 with pixel format UNKNOWN) and PCM that they pull. Callbacks run on the caller's thread.
 */
public class RTCVideo {
    private static final IRTCVideoEventHandler NO_HANDLER = new IRTCVideoEventHandler() {
    };
    private static final int STATS_INTERVAL_MS = 2000;
    private static final int MAX_QUEUED_AUDIO_FRAMES = 100;

    private final IRTCVideoEventHandler mHandler;
    private final JSONObject mParameters;
    private final List<RTCRoom> mRooms = new CopyOnWriteArrayList<>();
    private final Map<String, IVideoSink> mSinks = new ConcurrentHashMap<>();
    private final Set<String> mDecodedStreams = ConcurrentHashMap.newKeySet();
    private final ArrayDeque<ByteBuffer> mAudio = new ArrayDeque<>();
    private volatile ILocalEncodedVideoFrameObserver mEncodedObserver;
    private volatile IExternalVideoEncoderEventHandler mExternalEncoder;
    private volatile VideoSourceType mVideoSourceType = VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL;
    private volatile VideoEncoderConfig mEncoderConfig;
    private volatile boolean mDestroyed;
    private long mStatsStartMs = 0;
    private int mStatsFrames = 0;
    private long mStatsBytes = 0;

    private RTCVideo(IRTCVideoEventHandler handler, JSONObject parameters) {
        mHandler = handler != null ? handler : NO_HANDLER;
        mParameters = parameters != null ? parameters : new JSONObject();
    }

    /**
     * Returns a fixed string, unlike the SDK, whose getSDKVersion reports the version of the SDK
     * library in use.
     */
    public static String getSDKVersion() {
        return "in-process-standin-1.0";
    }

    /** Returns null without an app id, as an engine can't be made for no app. */
    public static RTCVideo createRTCVideoMulti(Context context, String appId, IRTCVideoEventHandler handler,
                                               EGLContext eglContext, JSONObject parameters) {
        return TextUtils.isEmpty(appId) ? null : new RTCVideo(handler, parameters);
    }

    public static void destroyRTCVideoMulti(RTCVideo engine) {
        if (engine == null) {
            return;
        }
        for (RTCRoom room : engine.mRooms) {
            room.leaveRoom();
        }
        engine.mRooms.clear();
        engine.mSinks.clear();
        engine.mDestroyed = true;
    }

    public RTCRoom createRTCRoom(String roomId) {
        RTCRoom room = new RTCRoom(this, roomId);
        mRooms.add(room);
        return room;
    }

    /** Business ids only tag server-side reports, which the stand-in has none of. */
    public void setBusinessId(String businessId) {
    }

    /** There is no capture device here; frames come from pushExternalVideoFrame. */
    public void setVideoCaptureConfig(VideoCaptureConfig config) {
    }

    /** Only external (pushed) audio exists here. */
    public void setAudioSourceType(AudioSourceType type) {
    }

    public void setVideoSourceType(StreamIndex index, VideoSourceType type) {
        // The stream index is ignored: one source type is kept for the whole engine, unlike the
        // SDK, which sets it per stream.
        mVideoSourceType = type;
    }

    public void setExternalVideoEncoderEventHandler(IExternalVideoEncoderEventHandler handler) {
        mExternalEncoder = handler;
    }

    public void registerLocalEncodedVideoFrameObserver(ILocalEncodedVideoFrameObserver observer) {
        mEncodedObserver = observer;
    }

    public void setRuntimeParameters(JSONObject parameters) {
        for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                mParameters.put(key, parameters.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int setVideoEncoderConfig(VideoEncoderConfig config) {
        mEncoderConfig = config;
        return 0;
    }

    /** Simulcast layers: the first one sets the target reported in the stats. */
    public int setVideoEncoderConfig(StreamIndex index, List<VideoStreamDescription> layers) {
        if (layers.isEmpty()) {
            return -1;
        }
        VideoStreamDescription top = layers.get(0);
        mEncoderConfig = new VideoEncoderConfig(top.videoSize.first, top.videoSize.second, top.frameRate,
                top.maxKbps, top.minKbps);
        return 0;
    }

    /** A null sink stops the frames of that remote stream. */
    public void setRemoteVideoSink(RemoteStreamKey key, IVideoSink sink, int pixelFormat) {
        // The pixel format is ignored and sinks get frames exactly as pushed, unlike the SDK,
        // which hands the sink frames in the requested format.
        String stream = key.getRoomId() + "/" + key.getUserId();
        if (sink == null) {
            mSinks.remove(stream);
        } else {
            mSinks.put(stream, sink);
        }
    }

    public int pushExternalVideoFrame(VideoFrame frame) {
        if (mDestroyed) {
            return -1;
        }
        String codec = mParameters.optJSONObject("rtc.video_encoder") != null
                ? mParameters.optJSONObject("rtc.video_encoder").optString("codec_name") : "";
        sendVideo(frame, "bytevc1".equals(codec) ? VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1
                : VideoCodecType.VIDEO_CODEC_TYPE_H264, 0);
        return 0;
    }

    public int pushExternalEncodedVideoFrame(StreamIndex index, int videoIndex, RTCEncodedVideoFrame frame) {
        if (mDestroyed) {
            return -1;
        }
        VideoFrame bitstream = new CpuBufferVideoFrameBuilder(VideoPixelFormat.UNKNOWN)
                .setWidth(frame.width)
                .setHeight(frame.height)
                .setRotation(frame.rotation)
                .setTimeStampUs(frame.timestampUs)
                .setPlaneData(0, frame.buffer.duplicate())
                .setPlaneStride(0, frame.buffer.remaining())
                .build();
        sendVideo(bitstream, frame.codecType, frame.buffer.remaining());
        ILocalEncodedVideoFrameObserver observer = mEncodedObserver;
        if (observer != null) {
            observer.onLocalEncodedVideoFrame(index, new RTCEncodedVideoFrame(frame.buffer.duplicate(),
                    frame.timestampUs, frame.timestampDtsUs, frame.width, frame.height, frame.codecType,
                    frame.pictureType, frame.rotation));
        }
        return 0;
    }

    private void sendVideo(VideoFrame frame, VideoCodecType codec, int bytes) {
        for (RTCRoom room : mRooms) {
            if (!room.mJoined || !room.mPublishVideo) {
                continue;
            }
            if (!room.mVideoSent) {
                room.mVideoSent = true;
                mHandler.onVideoFrameSendStateChanged(room.mRoomId, room.mUid,
                        FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT);
            }
            for (RTCRoom to : room.others()) {
                if (to.mSubscribeVideo && !to.mPausedVideo) {
                    to.mEngine.receiveVideo(room.mRoomId, room.mUid, frame);
                }
            }
        }
        reportStats(frame, codec, bytes);
    }

    /** Stats over the frames pushed since the last report, every STATS_INTERVAL_MS. */
    private synchronized void reportStats(VideoFrame frame, VideoCodecType codec, int bytes) {
        long now = System.currentTimeMillis();
        if (mStatsStartMs == 0) {
            mStatsStartMs = now;
        }
        mStatsFrames++;
        mStatsBytes += bytes;
        long interval = now - mStatsStartMs;
        if (interval < STATS_INTERVAL_MS) {
            return;
        }
        LocalStreamStats stats = new LocalStreamStats();
        stats.sentFrameRate = (int) (mStatsFrames * 1000L / interval);
        // raw frames have no bitstream here: the encoder is taken to meet its target
        stats.sentKBitrate = mStatsBytes > 0 ? (int) (mStatsBytes * 8 / interval)
                : (mEncoderConfig != null ? mEncoderConfig.maxBitrate : 0);
        stats.encodedFrameWidth = frame.getWidth();
        stats.encodedFrameHeight = frame.getHeight();
        stats.codecType = codec;
        mStatsStartMs = now;
        mStatsFrames = 0;
        mStatsBytes = 0;
        mHandler.onLocalStreamStats(stats);
    }

    private void receiveVideo(String roomId, String uid, VideoFrame frame) {
        String stream = roomId + "/" + uid;
        if (mDecodedStreams.add(stream)) {
            mHandler.onFirstRemoteVideoFrameDecoded(new RemoteStreamKey(roomId, uid, StreamIndex.STREAM_INDEX_MAIN));
        }
        IVideoSink sink = mSinks.get(stream);
        if (sink != null) {
            sink.onFrame(frame);
        }
    }

    void forgetStream(String roomId, String uid) {
        mDecodedStreams.remove(roomId + "/" + uid);
    }

    public int pushExternalAudioFrame(AudioFrame frame) {
        if (mDestroyed) {
            return -1;
        }
        for (RTCRoom room : mRooms) {
            if (!room.mJoined || !room.mPublishAudio) {
                continue;
            }
            if (!room.mAudioSent) {
                room.mAudioSent = true;
                mHandler.onAudioFrameSendStateChanged(room.mRoomId, room.mUid,
                        FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT);
            }
            for (RTCRoom to : room.others()) {
                if (to.mSubscribeAudio && !to.mPausedAudio) {
                    to.mEngine.receiveAudio(frame.buffer);
                }
            }
        }
        return 0;
    }

    private synchronized void receiveAudio(byte[] pcm) {
        mAudio.add(ByteBuffer.wrap(pcm.clone()));
        while (mAudio.size() > MAX_QUEUED_AUDIO_FRAMES) {
            mAudio.poll();
        }
    }

    /**
     * Fills frame.buffer with the remote PCM received, in arrival order (no mixer), padding with
     * silence; returns -1 when nothing was received.
     */
    public synchronized int pullExternalAudioFrame(AudioFrame frame) {
        if (mAudio.isEmpty()) {
            return -1;
        }
        ByteBuffer out = ByteBuffer.wrap(frame.buffer);
        while (out.hasRemaining() && !mAudio.isEmpty()) {
            ByteBuffer in = mAudio.peek();
            int n = Math.min(in.remaining(), out.remaining());
            out.put(in.array(), in.position(), n);
            in.position(in.position() + n);
            if (!in.hasRemaining()) {
                mAudio.poll();
            }
        }
        Arrays.fill(frame.buffer, out.position(), frame.buffer.length, (byte) 0);
        return 0;
    }

    void externalEncoder(boolean start) {
        IExternalVideoEncoderEventHandler encoder = mExternalEncoder;
        if (encoder != null && mVideoSourceType == VideoSourceType.VIDEO_SOURCE_TYPE_ENCODED_WITH_SIMULCAST) {
            if (start) {
                encoder.onStart(StreamIndex.STREAM_INDEX_MAIN);
            } else {
                encoder.onStop(StreamIndex.STREAM_INDEX_MAIN);
            }
        }
    }

    void requestKeyFrame() {
        IExternalVideoEncoderEventHandler encoder = mExternalEncoder;
        if (encoder != null && mVideoSourceType == VideoSourceType.VIDEO_SOURCE_TYPE_ENCODED_WITH_SIMULCAST) {
            encoder.onRequestKeyFrame(StreamIndex.STREAM_INDEX_MAIN, 0);
        }
    }
}
