/*
 * Wraps a native media engine behind the LMEngine API. The constructor asks native code for an
 * engine handle. Most methods then check that handle, pass their arguments to a matching native
 * method, and turn a negative native result into a small negative Java code. mNativeLlamaEnginePtr
 * is the shared state: -1 means no usable engine, and doDestroy resets it to that value.
 * sendSEIMessage stores bytes that both pushExternalVideoFrame overloads attach to the next frames
 * they push. After doDestroy, every handle-checking method returns -1 without reaching native
 * code.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LMEngineImpl extends LMEngine {
    static {
        // Runs once when the class is initialised, so the native methods below can resolve before
        // any instance exists. If the library cannot be found, the UnsatisfiedLinkError propagates
        // out of class initialisation.
        System.loadLibrary("sllamaengine_android");
    }

    // log tag
    private static final String TAG = "llama";
    /**
     * Used by the constructor to resolve a default file directory, and cleared by doDestroy.
     */
    private Context mContext = null;
    /**
     * Receives onError from joinRoom and the local state callbacks from the two encoder-config
     * methods.
     */
    private ILMEngineEventHandler mListener;
    /**
     * Opaque native handle; -1 is the "no engine" marker tested by the handle-checking methods.
     * The constructor throws on 0, so a constructed object never holds 0 here.
     */
    private long mNativeLlamaEnginePtr = -1;
    /**
     * Private copy of the pending SEI payload, attached to pushed video frames while
     * mSeiRepeatCount is positive.
     */
    private byte[] mSeiData = null;
    /**
     * Frames still to receive mSeiData, decremented once per frame that gets it. Example: a count
     * of 3 makes the next three pushed frames carry the bytes, and the fourth goes without.
     */
    private int mSeiRepeatCount = 0;

    /**
     * Validates arguments, fills in a default file directory, then creates the native engine.
     * Every failure throws, so a returned object holds a non-zero handle.
     */
    protected LMEngineImpl(Context context, LMEngineConfig config,
                           ILMEngineEventHandler listener, String parameters) throws Exception {
        Log.i(TAG, "+create SLlamaEngineImpl");
        this.mContext = context;
        // Runs after mContext is assigned but before it is used, so a null context throws here
        // rather than in getExternalFilesDir.
        if (context == null || config == null || listener == null) {
            throw new IllegalArgumentException("input param null, please check");
        }
        /*
         * init internal params
         */
        mListener = listener;
        // Only an absent or empty fileDir is replaced. The caller's config object is changed in
        // place, so the chosen directory is visible both to the caller and to native code.
        if ((null == config.fileDir) || (config.fileDir.equals(""))) {
            try {
                // Uses the app-specific external Downloads directory. getExternalFilesDir can
                // return null when external storage is unavailable; getAbsolutePath then throws
                // and control lands in the catch.
                File path = this.mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                config.fileDir = path.getAbsolutePath();
            } catch (Exception e) {
                // Falls back to an empty string, so native code still receives a non-null
                // directory.
                config.fileDir = "";
            }
        }
        // Passes the context, config, listener and parameters string to native code. The return
        // value is the engine handle, and 0 signals failure.
        long ret = NativeCreateEngine(context, config, listener, parameters);
        if (ret == 0) {
            Log.e(TAG, "create native engine error, native engine is invalid.");
            throw new NullPointerException("create naive engine error");
        }
        mNativeLlamaEnginePtr = ret;
        Log.i(TAG, "-create SLlamaEngineImpl");
    }

    /**
     * Releases the native engine once. A second call finds -1 and returns early, so the native
     * destroy does not run twice on the same handle.
     */
    public void doDestroy() {
        Log.i(TAG, "+destroy SLlamaEngineImpl.");

        if (mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid, no need to destroy now.");
            return;
        }
        NativeDestroyEngine(mNativeLlamaEnginePtr);

        this.mContext = null;
        // Resetting to -1 makes later handle-checking calls return -1 instead of passing a freed
        // handle to native code.
        mNativeLlamaEnginePtr = -1;

        Log.i(TAG, "-destroy SLlamaEngineImpl.");
    }

    /**
     * Static and needs no handle, so it can be called before any engine exists. Calling it still
     * triggers the static block that loads the library.
     */
    public static String getSDKVersion() {
        return NativeGetSDKVersion();
    }


    /**
     * Returns -1 without an engine, -2 for null JSON and -3 when native code returns a negative
     * value. A non-negative native result is returned unchanged.
     */
    @Override
    public int setRuntimeParameters(String jsonString) {
        Log.i(TAG, "setRuntimeParameters");
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (jsonString == null) {
            Log.e(TAG, "jsonString is null");
            return -2;
        }
        int ret = NativeSetRuntimeParameters(mNativeLlamaEnginePtr, jsonString);
        if (ret < 0) {
            Log.e(TAG, "native error, ret is : " + ret);
            return -3;
        } else {
            return ret;
        }
    }

    /**
     * Uses the same code mapping as setRuntimeParameters. A null observer is rejected with -2
     * before native code sees it.
     */
    @Override
    public int registerVideoFrameObserver(ILMVideoFrameObserver observer) {
        Log.i(TAG, "registerVideoFrameObserver: " + observer);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (observer == null) {
            Log.e(TAG, "observer is null");
            return -2;
        }
        int ret = NativeRegisterVideoFrameObserver(this.mNativeLlamaEnginePtr, observer);
        if (ret < 0) {
            Log.e(TAG, "native error, ret is : " + ret);
            return -3;
        } else {
            return ret;
        }
    }

    /**
     * Mirrors registerVideoFrameObserver for audio: -1 without an engine, -2 for a null observer,
     * -3 on native failure.
     */
    @Override
    public int registerAudioFrameObserver(ILMAudioFrameObserver observer) {
        Log.i(TAG, "registerAudioFrameObserver: " + observer);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (observer == null) {
            Log.e(TAG, "observer is null");
            return -2;
        }
        int ret = NativeRegisterAudioFrameObserver(this.mNativeLlamaEnginePtr, observer);
        if (ret < 0) {
            Log.e(TAG, "native_register_audio_frame_observer error, ret is : " + ret);
            return -3;
        } else {
            return ret;
        }
    }

    /**
     * The type is forwarded with no range check. A negative native result becomes -3, and anything
     * else is returned as is; the other three render and source type setters follow this pattern.
     */
    @Override
    public int setVideoRenderType(int type) {
        Log.i(TAG, "setVideoRenderType: " + type);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetVideoRenderType(this.mNativeLlamaEnginePtr, type);
        if (ret < 0) {
            Log.e(TAG, "native_set_video_render_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setAudioRenderType(int type) {
        Log.i(TAG, "setAudioRenderType: " + type);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetAudioRenderType(this.mNativeLlamaEnginePtr, type);
        if (ret < 0) {
            Log.e(TAG, "native_set_audio_render_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setVideoSourceType(int type) {
        Log.i(TAG, "setVideoSourceType: " + type);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetVideoSourceType(this.mNativeLlamaEnginePtr, type);
        if (ret < 0) {
            Log.e(TAG, "native_set_video_source_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setAudioSourceType(int type) {
        Log.i(TAG, "setAudioSourceType: " + type);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSetAudioSourceType(this.mNativeLlamaEnginePtr, type);
        if (ret < 0) {
            Log.e(TAG, "native_set_audio_source_type error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int setVideoCaptureConfig(LMVideoCaptureConfig config) {
        return 0;
    }

    @Override
    public boolean checkCameraIsExist(int cameraId) {
        return false;
    }

    @Override
    public int switchCamera(int cameraId) {
        return 0;
    }

    @Override
    public int startVideoCapture() {
        return 0;
    }

    @Override
    public void stopVideoCapture() {
    }

    @Override
    public int setLocalVideoCanvas(LMVideoCanvas canvas) {
        return 0;
    }

    @Override
    public int setAudioCaptureConfig(LMAudioCaptureConfig config) {
        return 0;
    }

    @Override
    public int startAudioCapture() {
        return 0;
    }

    @Override
    public void stopAudioCapture() {
    }

    @Override
    public int setRemoteVideoCanvas(LMRemoteStreamKey streamKey,
                                    LMVideoCanvas canvas) {
        return 0;
    }

    @Override
    public int setLocalVideoCanvasMirrorMode(int mirrorMode) {
        return 0;
    }

    @Override
    public int setLocalAudioCaptureVolume(int volume) {
        return 0;
    }

    @Override
    public int getLocalAudioCaptureVolume() {
        return 0;
    }

    @Override
    public int setRemoteAudioPlaybackVolume(int volume) {
        return 0;
    }

    @Override
    public int getRemoteAudioPlaybackVolume() {
        return 0;
    }

    /**
     * Rejects a missing config, userId or token before the native join. It reports the reason
     * through mListener.onError, with 0 as the middle argument, and returns -2. A successful
     * native join returns 0, so any positive native value is dropped.
     */
    @Override
    public int joinRoom(LMLocalStreamKey streamKey,
                        LMRoomConfig roomConfig,
                        LMServerConfig config) {
        Log.i(TAG, "joinRoom: " + streamKey.roomId);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (config == null) {
            Log.e(TAG, "config is null");
            if (mListener != null) {
                mListener.onError(streamKey.roomId, 0, LMConstants.ERROR_CODE_PARAM_CONNECTION_CONFIG_IS_NULL);
            }
            return -2;
        }
        if (streamKey.userId == null || config.token == null) {
            Log.e(TAG, "some params in config are invalid");
            if (mListener != null) {
                // The outer condition guarantees that one of the two branches below matches, so
                // this default is always overwritten. When both userId and token are null, the
                // userId code wins because it is tested first.
                int errorCode = LMConstants.ERROR_CODE_PARAM;
                if (streamKey.userId == null) {
                    errorCode = LMConstants.ERROR_CODE_PARAM_CONNECTION_CONFIG_LOCAL_USERID_IS_NULL;
                } else if (config.token == null) {
                    errorCode = LMConstants.ERROR_CODE_PARAM_CONNECTION_CONFIG_TOKEN_IS_NULL;
                }
                mListener.onError(streamKey.roomId, 0, errorCode);
            }
            return -2;
        }
        int ret = NativeJoinRoom(mNativeLlamaEnginePtr, streamKey, roomConfig, config);
        if (ret < 0) {
            Log.e(TAG, "native_join_room error, ret is : " + ret);
            return -3;
        } else {
            return 0;
        }
    }

    /**
     * Unlike most methods here, a native failure maps to -2, not -3.
     */
    @Override
    public int leaveRoom(LMLocalStreamKey streamKey) {
        Log.i(TAG, "leaveRoom: " + streamKey.roomId);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeLeaveRoom(mNativeLlamaEnginePtr, streamKey);
        if (ret < 0) {
            Log.e(TAG, "native_LeaveRoom error, ret is : " + ret);
            return -2;
        }
        return ret;
    }

    /**
     * Only userId and message are checked; roomId and mode pass through as given. Returns -2 for a
     * null userId or message, and -3 for a native failure.
     */
    @Override
    public int sendUserMessage(LMRemoteStreamKey streamKey, String message, int mode) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (streamKey.userId == null || message == null) {
            Log.e(TAG, "userId or data is null");
            return -2;
        }
        int ret = NativeSendUserMessage(mNativeLlamaEnginePtr, streamKey, message, mode);
        if (ret < 0) {
            Log.e(TAG, "native_sendMessage error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * Same checks and codes as sendUserMessage, with raw bytes in place of a string.
     */
    @Override
    public int sendUserBinaryMessage(LMRemoteStreamKey streamKey, byte[] message,
                                     int mode) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (streamKey.userId == null || message == null) {
            Log.e(TAG, "userId or data is null");
            return -2;
        }
        int ret = NativeSendUserBinaryMessage(mNativeLlamaEnginePtr, streamKey, message, mode);
        if (ret < 0) {
            Log.e(TAG, "native_sendBinaryMessage error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * Sends nothing itself. It keeps a copy of the bytes and the repeat count, replacing any
     * earlier pending payload, and later pushExternalVideoFrame calls attach them. With a
     * repeatCount of 0 or less the data is stored, but no frame carries it.
     */
    @Override
    public int sendSEIMessage(byte[] message, int repeatCount) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (message == null) {
            Log.e(TAG, "data is null");
            return -2;
        }
        // The copy means later changes to the caller's array do not alter the pending payload.
        mSeiData = Arrays.copyOf(message, message.length);
        mSeiRepeatCount = repeatCount;
        return 0;
    }

    /**
     * A negative native result maps to -2; a non-negative one is returned unchanged.
     * unpublishStream follows the same mapping.
     */
    @Override
    public int publishStream(int streamType) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativePublishStream(mNativeLlamaEnginePtr, streamType);
        if (ret < 0) {
            return -2;
        }
        return ret;
    }

    @Override
    public int unpublishStream(int streamType) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeUnpublishStream(mNativeLlamaEnginePtr, streamType);
        if (ret < 0) {
            return -2;
        }
        return ret;
    }

    /**
     * The stream key is forwarded without a null check. A negative native result becomes -3.
     */
    @Override
    public int subscribeStream(LMRemoteStreamKey streamKey, int streamType) {
        Log.i(TAG, "subscribeStream, type: " + streamType);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeSubscribeStream(mNativeLlamaEnginePtr, streamKey, streamType);
        if (ret < 0) {
            Log.e(TAG, "native_subcribe_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int unsubscribeStream(LMRemoteStreamKey streamKey, int streamType) {
        Log.i(TAG, "unsubscribeStream, type: " + streamType);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeUnsubscribeStream(mNativeLlamaEnginePtr, streamKey, streamType);
        if (ret < 0) {
            Log.e(TAG, "native_unsubscribe_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * The roomId and mediaType are forwarded without checks. A negative native result becomes -3,
     * and resumeAllSubscribedStream mirrors this.
     */
    @Override
    public int pauseAllSubscribedStream(String roomId, int mediaType) {
        Log.i(TAG, "pauseAllSubscribedStream, type: " + mediaType);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativePauseAllSubscribedStream(mNativeLlamaEnginePtr, roomId, mediaType);
        if (ret < 0) {
            Log.e(TAG, "native_pause_all_subscribed_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    @Override
    public int resumeAllSubscribedStream(String roomId, int mediaType) {
        Log.i(TAG, "resumeAllSubscribedStream, type: " + mediaType);
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativeResumeAllSubscribedStream(mNativeLlamaEnginePtr, roomId, mediaType);
        if (ret < 0) {
            Log.e(TAG, "native_resume_all_subscribe_stream error, ret is : " + ret);
            return -3;
        }
        return ret;
    }

    /**
     * Attaches the pending SEI bytes only when the repeat count is positive and the payload is
     * non-empty. Returns 0 for any non-negative native result and -2 on failure.
     */
    @Override
    public int pushExternalVideoFrame(LMVideoFrame videoFrame) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (mSeiRepeatCount > 0 && mSeiData != null && mSeiData.length > 0){
            // ByteBuffer.wrap does not copy, so every frame in a repeat run refers to the same
            // stored array.
            videoFrame.setExternalDataInfo(ByteBuffer.wrap(mSeiData));
            // The decrement happens before the native push, so a repeat is used up even if that
            // push fails.
            --mSeiRepeatCount;
        }
        int ret = NativePushExternalVideoFrame(mNativeLlamaEnginePtr, videoFrame);
        if (ret < 0) {
            return -2;
        }
        return 0;
    }

    /**
     * Applies the same SEI rule as the LMVideoFrame overload. It also replaces the frame's SEI
     * buffer and each plane buffer with direct buffers before the native push, changing the
     * caller's object in place.
     */
    @Override
    public int pushExternalVideoFrame(VideoFrameData videoFrame) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (mSeiRepeatCount > 0 && mSeiData != null && mSeiData.length > 0){
            videoFrame.seiData = ByteBuffer.wrap(mSeiData);
            --mSeiRepeatCount;
        }
        // native side needs direct buffers
        videoFrame.seiData = ensureDirectBuffer(videoFrame.seiData);
        // A null plane array is skipped. Null entries inside the array stay null, because
        // ensureDirectBuffer returns null for them.
        if (videoFrame.planeData != null){
            for (int i = 0; i < videoFrame.planeData.length; ++i){
                videoFrame.planeData[i] = ensureDirectBuffer(videoFrame.planeData[i]);
            }
        }
        int ret = NativePushExternalVideoFrame2(mNativeLlamaEnginePtr, videoFrame);
        if (ret < 0) {
            return -2;
        }
        return 0;
    }

    /**
     * The byte array and timestamp are forwarded as given. A negative native result maps to -2,
     * and anything else to 0.
     */
    @Override
    public int pushExternalAudioFrame(byte[] data, long timestamp) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int ret = NativePushExternalAudioFrame(mNativeLlamaEnginePtr, data, timestamp);
        if (ret < 0) {
            return -2;
        }
        return 0;
    }

    /**
     * Applies the encoder settings, then reports the outcome through onLocalVideoStateChanged.
     * Success reports ENCODING with OK; a negative native result reports FAILED with
     * ENCODE_FAILURE.
     */
    @Override
    public int setVideoEncoderConfig(LMVideoEncoderConfig config) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        int localVideoStreamState = LMConstants.LOCAL_VIDEO_STREAM_STATE_ENCODING; // for onLocalVideoStateChanged callback
        int localVideoStreamError = LMConstants.LOCAL_VIDEO_STREAM_ERROR_OK;
        int ret = NativeSetVideoEncoderConfig(mNativeLlamaEnginePtr, config);
        if (ret < 0) {
            Log.e(TAG, "NativeSetVideoEncoderConfig error, ret is : " + ret);
            ret = -2;
            localVideoStreamState = LMConstants.LOCAL_VIDEO_STREAM_STATE_FAILED;
            localVideoStreamError = LMConstants.LOCAL_VIDEO_STREAM_ERROR_ENCODE_FAILURE;
        }
        if (mListener != null) {
            mListener.onLocalVideoStateChanged(localVideoStreamState, localVideoStreamError);
        }
        return 0;
    }

    /**
     * A null config returns -3 without any callback. Otherwise the native result is reported
     * through onLocalAudioStateChanged, as ENCODING with OK or as FAILED with ENCODE_FAILURE.
     */
    @Override
    public int setAudioEncoderConfig(LMAudioEncoderConfig config) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (config == null) {
            return -3;
        }
        int localAudioStreamState = LMConstants.LOCAL_AUDIO_STREAM_STATE_ENCODING; // for onLocalAudioStateChanged callback
        int localAudioStreamError = LMConstants.LOCAL_AUDIO_STREAM_ERROR_OK;
        int ret = NativeSetAudioEncoderConfig(mNativeLlamaEnginePtr, config);
        if (ret < 0) {
            Log.e(TAG, "NativeSetAuidoEncoderConfig error, ret is : " + ret);
            ret = -2;
            localAudioStreamState = LMConstants.LOCAL_AUDIO_STREAM_STATE_FAILED;
            localAudioStreamError = LMConstants.LOCAL_AUDIO_STREAM_ERROR_ENCODE_FAILURE;
        }
        if (mListener != null) {
            mListener.onLocalAudioStateChanged(localAudioStreamState, localAudioStreamError);
        }
        return 0;
    }

    /**
     * Returns null for null and the same object for a direct buffer. Otherwise it returns a new
     * direct buffer holding the bytes between src's position and limit. Example: a heap buffer
     * with position 2 and limit 10 gives a direct buffer of capacity 8 holding those 8 bytes, and
     * put advances src to 10.
     */
    private ByteBuffer ensureDirectBuffer(ByteBuffer src){
        if (src == null){
            return null;
        }
        if (src.isDirect()){
            return src;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(src.remaining());
        byteBuffer.position(0);
        byteBuffer.put(src);
        // Moves the position back to 0 after put, so native code reads the copied bytes from the
        // start.
        byteBuffer.rewind();
        return byteBuffer;
    }

    /**
     * Returns -3 for a null config, -2 when native code fails and 0 on success. Unlike the encoder
     * setters, it invokes no listener callback.
     */
    @Override
    public int setAudioDecoderConfig(LMAudioDecoderConfig config) {
        if (this.mNativeLlamaEnginePtr == -1) {
            Log.e(TAG, "native engine is invalid");
            return -1;
        }
        if (config == null) {
            return -3;
        }
        int ret = NativeSetAudioDecoderConfig(mNativeLlamaEnginePtr, config);
        if (ret < 0) {
            Log.e(TAG, "NativeSetAuidoEncoderConfig error, ret is : " + ret);
            return -2;
        }
        return 0;
    }

    /**
     * The static natives need no instance: create returns the handle the constructor stores,
     * destroy frees that handle, and the version query uses no engine.
     */
    private native static long NativeCreateEngine(
            Context context,
            LMEngineConfig engineConfig,
            ILMEngineEventHandler listener,
            String parameters);

    private native static void NativeDestroyEngine(
            long native_engine);

    private native static String NativeGetSDKVersion();

    /**
     * Each instance native takes the engine handle as its first argument. Its int result is the
     * raw value that the wrappers above map to their own codes.
     */
    private native int NativeSetRuntimeParameters(
            long native_engine,
            String jsonString);

    private native int NativeRegisterVideoFrameObserver(
            long native_engine,
            ILMVideoFrameObserver observer);

    private native int NativeRegisterAudioFrameObserver(
            long native_engine,
            ILMAudioFrameObserver observer);

    private native int NativeSetVideoRenderType(
            long native_engine,
            int type);

    private native int NativeSetAudioRenderType(
            long native_engine,
            int type);

    private native int NativeSetVideoSourceType(
            long native_engine,
            int type);

    private native int NativeSetAudioSourceType(
            long native_engine,
            int type);

    private native int NativeJoinRoom(
            long native_engine,
            LMLocalStreamKey key,
            LMRoomConfig roomConfig,
            LMServerConfig config);

    private native int NativeLeaveRoom(
            long native_engine,
            LMLocalStreamKey key);

    private native int NativeSendUserMessage(
            long native_engine,
            LMRemoteStreamKey key,
            String message,
            int dataMode);

    private native int NativeSendUserBinaryMessage(
            long native_engine,
            LMRemoteStreamKey key,
            byte[] message,
            int dataMode);

    private native int NativePushExternalAudioFrame(
            long native_engine,
            byte[] data,
            long timestamp);

    private native int NativePushExternalVideoFrame(
            long native_engine,
            LMVideoFrame videoFrame);

    private native int NativePushExternalVideoFrame2(
            long native_engine,
            VideoFrameData videoFrame);

    private native int NativeSetVideoEncoderConfig(
            long native_engine,
            LMVideoEncoderConfig config);

    private native int NativeSetAudioEncoderConfig(
            long native_engine,
            LMAudioEncoderConfig config);

    private native int NativeSetAudioDecoderConfig(
            long native_engine,
            LMAudioDecoderConfig config);


    private native int NativePublishStream(
            long native_engine,
            int type);

    private native int NativeUnpublishStream(
            long native_engine,
            int type);

    private native int NativeSubscribeStream(
            long native_engine,
            LMRemoteStreamKey key,
            int type);

    private native int NativeUnsubscribeStream(
            long native_engine,
            LMRemoteStreamKey key,
            int type);

    private native int NativePauseAllSubscribedStream(
            long native_engine,
            String roomId,
            int mediaType);

    private native int NativeResumeAllSubscribedStream(
            long native_engine,
            String roomId,
            int mediaType);
}
