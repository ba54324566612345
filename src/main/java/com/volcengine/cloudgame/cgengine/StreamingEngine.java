/*
 * Abstract entry point for game streaming. The static create builds one shared
 * StreamingEngineImpl; later calls with a non-null context and podInfo return that same instance,
 * ignoring their other arguments, until destroy tears it down. The abstract methods are what
 * callers use on the instance: starting a stream to get an IGameNotify, muting, setting audio and
 * connection parameters, and moving data. create and destroy are synchronized on the class, so
 * they cannot interleave.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import com.volcengine.cloudgame.BuildConfig;

import java.util.Vector;

public abstract class StreamingEngine {

    private static final String TAG = "StreamingEngine";

    /**
     * Held as the concrete implementation so destroy can call destroyEngine on it.
     */
    private static StreamingEngineImpl mInstance = null;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_INVALID_PARAMS = -1;
    public static final int RESULT_ERROR_NOT_EXIST = -2;
    public static final int RESULT_ERROR_TRANS_FAILED = -3;
    public static final int RESULT_ERROR_TIME_OUT = -4;


    public abstract IGameNotify startGameStreaming(String podId, String gameId, String userId, String token);

    public abstract IGameNotify startGameStreaming(String podId, String gameId, String userId);


    public abstract IGameNotify startGameStreaming(String podId, String gameId, String userId, String token,String businessId,String productId);

    public abstract void muteLocalStream(boolean mute);

    /**
     * Returns the version name fixed at build time.
     */
    public static String version() {
        return BuildConfig.VERSION_NAME;
    }

    public static synchronized StreamingEngine create(Context context, PodInfo podInfo,
                                                      IEngineEventHandle eventHandler, String streamingProfile, VideoCaptureType videoCaptureType,AudioCaptureType audioCaptureType) {
        // The start time is taken on entry and passed on only when a new instance is built.
        long startTime = System.currentTimeMillis();
        // Returns null for a missing context or podInfo even when an instance already exists.
        if (context == null || podInfo == null) {
            return null;
        }
        if (mInstance == null) {
            mInstance = new StreamingEngineImpl(context, podInfo, eventHandler, streamingProfile, videoCaptureType,audioCaptureType, startTime);
        }
        return mInstance;
    }

    /**
     * Does nothing without an instance. Otherwise it shuts the engine down and clears the
     * reference so the next create builds a fresh one, then asks the JVM to collect garbage.
     */
    public static synchronized void destroy() {
        if (mInstance != null) {
            mInstance.destroyEngine();
            mInstance = null;
            System.gc();
        }
    }

    /*
    业务层主动设置音频相关配置
    @param sampleRate
    @param channels
    @param writeSamplePreChannel
     */
    public abstract void setAudioParams(int sampleRate, int channels, int writeSamplePreChannel);


    public abstract void setIceConnectPort(int rtcPort, int rtsPort);

    public abstract void setP2SConnect(String serverHost, int serverRtcPort, int serverRtsPort);

    public abstract void setIceConnectInfos(Vector<ICEInfo> vector);

    public abstract void setUserDataResultHandler(IUserDataResultHandle handler, long taskBit);

    public abstract int dataDownload(String url, String path, int timeout, int priority);

    public abstract void dataDownloadStop(int index);

    public abstract int dataUpload(String path, String url);
}
