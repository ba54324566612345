package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the sllamaengine_android library behind LMEngineImpl's natives. Engines live in this
 * process and the engines joined under a room id are its participants: a joining engine gets its
 * room-state callback (state 0, extraInfo with "elapsed" and "join_type") and the others' joins,
 * leaves and publishes; frames, audio and messages reach the other engines of the room at once, on
 * the caller's thread. No network or codec: frames go on as pushed, and audio is announced in the
 * format the receiver decodes to (its bytes are not resampled).
 */
@Implements(value = LMEngineImpl.class, isInAndroidSdk = false)
public class ShadowLMEngineImpl {
    private static final int STATS_INTERVAL_MS = 2000;
    private static final int[] SAMPLE_RATE_HZ = {0, 8000, 16000, 24000, 48000, 44100};
    private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    private static class Engine {
        final ILMEngineEventHandler listener;
        volatile ILMVideoFrameObserver videoObserver;
        volatile ILMAudioFrameObserver audioObserver;
        volatile LMLocalStreamKey key;
        volatile LMRoomConfig roomConfig;
        volatile boolean publishVideo;
        volatile boolean publishAudio;
        volatile boolean videoSent;
        volatile LMVideoEncoderConfig videoEncoder = new LMVideoEncoderConfig();
        volatile LMAudioEncoderConfig audioEncoder = new LMAudioEncoderConfig(LMConstants.AUDIO_SAMPLE_RATE_48KHZ,
                LMConstants.AUDIO_SAMPLE_FORMAT_16BIT, LMConstants.AUDIO_CHANNELS_STEREO, 1, LMConstants.AUDIO_CODEC_ID_OPUS);
        volatile LMAudioDecoderConfig audioDecoder;
        final Set<String> heard = ConcurrentHashMap.newKeySet();
        long statsStartMs;
        int statsFrames;

        Engine(ILMEngineEventHandler listener) {
            this.listener = listener;
        }

        LMRemoteStreamKey remoteKey() {
            return new LMRemoteStreamKey(key.roomId, key.userId);
        }

        /** LMConstants.MEDIA_STREAM_TYPE_*, 0 when nothing is published. */
        int published() {
            return (publishVideo ? LMConstants.MEDIA_STREAM_TYPE_VIDEO : 0)
                    | (publishAudio ? LMConstants.MEDIA_STREAM_TYPE_AUDIO : 0);
        }

        List<Engine> others() {
            List<Engine> others = new ArrayList<>();
            LMLocalStreamKey own = key;
            for (Engine engine : sEngines.values()) {
                LMLocalStreamKey other = engine.key;
                if (engine != this && own != null && other != null && own.roomId.equals(other.roomId)) {
                    others.add(engine);
                }
            }
            return others;
        }
    }

    @Resetter
    public static void reset() {
        sEngines.clear();
    }

    @Implementation
    protected static long NativeCreateEngine(Context context, LMEngineConfig engineConfig,
                                             ILMEngineEventHandler listener, String parameters) {
        long handle = sNextHandle.getAndIncrement();
        sEngines.put(handle, new Engine(listener));
        return handle;
    }

    @Implementation
    protected static void NativeDestroyEngine(long nativeEngine) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine != null) {
            leave(engine);
            sEngines.remove(nativeEngine);
        }
    }

    @Implementation
    protected static String NativeGetSDKVersion() {
        return "in-process-standin-1.0";
    }

    @Implementation
    protected int NativeSetRuntimeParameters(long nativeEngine, String jsonString) {
        return sEngines.containsKey(nativeEngine) ? 0 : -1;
    }

    @Implementation
    protected int NativeRegisterVideoFrameObserver(long nativeEngine, ILMVideoFrameObserver observer) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        engine.videoObserver = observer;
        return 0;
    }

    @Implementation
    protected int NativeRegisterAudioFrameObserver(long nativeEngine, ILMAudioFrameObserver observer) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        engine.audioObserver = observer;
        return 0;
    }

    @Implementation
    protected int NativeJoinRoom(long nativeEngine, LMLocalStreamKey key, LMRoomConfig roomConfig,
                                 LMServerConfig config) {
        long start = System.currentTimeMillis();
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null || engine.key != null || key.roomId == null) {
            return -1;
        }
        engine.roomConfig = roomConfig;
        engine.publishVideo = roomConfig.isAutoPublish;
        engine.publishAudio = roomConfig.isAutoPublish;
        engine.videoSent = false;
        engine.key = key;
        int elapsed = (int) (System.currentTimeMillis() - start);
        engine.listener.onRoomStateChanged(key, LMConstants.ROOM_STATE_CHANGED_JOIN_ROOM, "{\"elapsed\":" + elapsed + ",\"join_type\":0}");
        for (Engine other : engine.others()) {
            engine.listener.onUserJoined(other.remoteKey(), 0);
            if (other.published() != 0) {
                engine.listener.onUserPublishStream(other.remoteKey(), other.published());
            }
            other.listener.onUserJoined(engine.remoteKey(), elapsed);
            if (engine.published() != 0) {
                other.listener.onUserPublishStream(engine.remoteKey(), engine.published());
            }
        }
        return 0;
    }

    @Implementation
    protected int NativeLeaveRoom(long nativeEngine, LMLocalStreamKey key) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        leave(engine);
        return 0;
    }

    private static void leave(Engine engine) {
        if (engine.key == null) {
            return;
        }
        for (Engine other : engine.others()) {
            other.heard.remove("video/" + engine.key.userId);
            other.heard.remove("audio/" + engine.key.userId);
            other.listener.onUserLeave(engine.remoteKey(), LMConstants.USER_OFFLINE_REASON_QUIT);
        }
        engine.key = null;
        engine.listener.onLeaveRoom(new LMRoomStats());
    }

    private static Engine addressee(Engine from, LMRemoteStreamKey to) {
        for (Engine other : from.others()) {
            if (other.key.userId.equals(to.userId)) {
                return other;
            }
        }
        return null;
    }

    @Implementation
    protected int NativeSendUserMessage(long nativeEngine, LMRemoteStreamKey key, String message, int dataMode) {
        Engine engine = sEngines.get(nativeEngine);
        Engine to = engine != null ? addressee(engine, key) : null;
        if (to == null) {
            return -1;
        }
        to.listener.onUserMessageReceived(engine.remoteKey(), message);
        return 0;
    }

    @Implementation
    protected int NativeSendUserBinaryMessage(long nativeEngine, LMRemoteStreamKey key, byte[] message, int dataMode) {
        Engine engine = sEngines.get(nativeEngine);
        Engine to = engine != null ? addressee(engine, key) : null;
        if (to == null) {
            return -1;
        }
        to.listener.onUserBinaryMessageReceived(engine.remoteKey(), message.clone());
        return 0;
    }

    @Implementation
    protected int NativePublishStream(long nativeEngine, int type) {
        return setPublished(nativeEngine, type, true);
    }

    @Implementation
    protected int NativeUnpublishStream(long nativeEngine, int type) {
        return setPublished(nativeEngine, type, false);
    }

    /** Publishing what is already published, or unpublishing what is not, tells nobody. */
    private static int setPublished(long nativeEngine, int type, boolean publish) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        int before = engine.published();
        if ((type & LMConstants.MEDIA_STREAM_TYPE_VIDEO) != 0) {
            engine.publishVideo = publish;
        }
        if ((type & LMConstants.MEDIA_STREAM_TYPE_AUDIO) != 0) {
            engine.publishAudio = publish;
        }
        if (engine.key != null && engine.published() != before) {
            for (Engine other : engine.others()) {
                if (publish) {
                    other.listener.onUserPublishStream(engine.remoteKey(), type);
                } else {
                    other.listener.onUserUnPublishStream(engine.remoteKey(), type, LMConstants.STREAM_REMOVE_REASON_UNPUBLISH);
                }
            }
        }
        return 0;
    }

    @Implementation
    protected int NativeSetVideoEncoderConfig(long nativeEngine, LMVideoEncoderConfig config) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null || config == null) {
            return -1;
        }
        engine.videoEncoder = config;
        return 0;
    }

    @Implementation
    protected int NativeSetAudioEncoderConfig(long nativeEngine, LMAudioEncoderConfig config) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        engine.audioEncoder = config;
        return 0;
    }

    @Implementation
    protected int NativeSetAudioDecoderConfig(long nativeEngine, LMAudioDecoderConfig config) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        engine.audioDecoder = config;
        return 0;
    }

    @Implementation
    protected int NativePushExternalVideoFrame(long nativeEngine, LMVideoFrame frame) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        if (engine.key == null || !engine.publishVideo) {
            return 0;
        }
        if (!engine.videoSent) {
            engine.videoSent = true;
            engine.listener.onVideoFrameSendStateChanged(LMConstants.FIRST_FRAME_SEND_STATE_SENT);
        }
        for (Engine other : engine.others()) {
            if (!other.roomConfig.isAutoSubscribeVideo) {
                continue;
            }
            if (other.heard.add("video/" + engine.key.userId)) {
                other.listener.onFirstRemoteVideoFrameDecoded(engine.remoteKey(),
                        new LMVideoFrameInfo(frame.getWidth(), frame.getHeight()));
            }
            ILMVideoFrameObserver observer = other.videoObserver;
            if (observer != null) {
                observer.onRemoteVideoFrame(engine.remoteKey(), frame);
            }
        }
        reportStats(engine, frame);
        return 0;
    }

    /** Stats over the frames pushed since the last report; the encoder is taken to meet its target. */
    private static void reportStats(Engine engine, LMVideoFrame frame) {
        long now = System.currentTimeMillis();
        if (engine.statsStartMs == 0) {
            engine.statsStartMs = now;
        }
        engine.statsFrames++;
        int interval = (int) (now - engine.statsStartMs);
        if (interval < STATS_INTERVAL_MS) {
            return;
        }
        LocalVideoStats video = new LocalVideoStats();
        video.sentFrameRate = engine.statsFrames * 1000 / interval;
        video.inputFrameRate = video.sentFrameRate;
        video.encoderOutputFrameRate = video.sentFrameRate;
        video.encodedFrameCount = engine.statsFrames;
        video.statsInterval = interval;
        video.sentKBitrate = engine.videoEncoder.mMaxBitRate;
        video.encodedBitrate = engine.videoEncoder.mMaxBitRate;
        video.encodedFrameWidth = frame.getWidth();
        video.encodedFrameHeight = frame.getHeight();
        video.codecType = engine.videoEncoder.mCodecId;
        LocalAudioStats audio = new LocalAudioStats();
        audio.numChannels = engine.audioEncoder.channels;
        audio.sentSampleRate = SAMPLE_RATE_HZ[engine.audioEncoder.sampleRate];
        audio.recordSampleRate = audio.sentSampleRate;
        audio.statsInterval = interval;
        engine.statsStartMs = now;
        engine.statsFrames = 0;
        engine.listener.onLocalStreamStats(new LocalStreamStats(audio, video));
    }

    @Implementation
    protected int NativePushExternalAudioFrame(long nativeEngine, byte[] data, long timestamp) {
        Engine engine = sEngines.get(nativeEngine);
        if (engine == null) {
            return -1;
        }
        if (engine.key == null || !engine.publishAudio) {
            return 0;
        }
        for (Engine other : engine.others()) {
            if (!other.roomConfig.isAutoSubscribeAudio) {
                continue;
            }
            if (other.heard.add("audio/" + engine.key.userId)) {
                LMAudioDecoderConfig decoder = other.audioDecoder;
                int sampleRate = decoder != null ? decoder.sampleRate : engine.audioEncoder.sampleRate;
                int channels = decoder != null ? decoder.channels : engine.audioEncoder.channels;
                int bytesPerMs = SAMPLE_RATE_HZ[sampleRate] * channels * 2 / 1000;
                other.listener.onFirstRemoteAudioFrame(engine.remoteKey(), new LMAudioFrameInfo(sampleRate,
                        channels, 16, data.length, bytesPerMs > 0 ? data.length / bytesPerMs : 0));
            }
            ILMAudioFrameObserver observer = other.audioObserver;
            if (observer != null) {
                observer.onRemoteAudioFrame(engine.remoteKey(), new LMAudioFrame(data.clone()));
            }
        }
        return 0;
    }
}
