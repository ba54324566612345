package com.bytedance.cloudgame.sllamaengine.engine;

import android.content.Context;

/**
 * LMEngine is the core interface class of the engine.
 * Before using the other APIs, you must create an LMEngine instance and keep it alive in the room.
 */
public abstract class LMEngine {

    protected static final String TAG = "LlamaEngine";

    /**
     * Static and guarded by the class lock through the synchronized factory methods; all reads and
     * writes go through createEngine and destroyEngine.
     */
    private static LMEngineImpl mInstance = null;

    /**
     * Create the LMEngine instance.
     *
     * @param context      Application context.
     * @param config       The global configuration parameters of the engine.
     * @param eventHandler Engine callback event.
     * @param parameters   The extended parameters of the engine.
     * @return Instance of the LMEngine interface. It will return null when creating the engine failed.
     * <note>
     * 1. Only one LMEngine instance exists at a time; later calls return the existing instance.
     * 2. You can check whether an LMEngine instance has been created by determining whether the return value is null.
     */
    public static synchronized LMEngine createEngine(Context context, LMEngineConfig config, ILMEngineEventHandler eventHandler, String parameters) {
        // Holds the singleton: a second call returns the existing instance and ignores the new
        // context, config, handler and parameters.
        if (null == mInstance) try {
            mInstance = new LMEngineImpl(context, config, eventHandler, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            mInstance = null;
        }
        return mInstance;
    }

    /**
     * If the engine is no longer used after invoking destroyEngine,
     * please set the reference of the instance to null directly to accelerate the cleaning of the memory.
     */
    public static synchronized void destroyEngine() {
        // Calling this with no engine, or twice, does nothing.
        if (null != mInstance) {
            // Release runs before the reference is cleared, so a createEngine call waiting on the
            // same lock cannot get an instance that is being torn down.
            mInstance.doDestroy();
            mInstance = null;
            // Only a hint to the runtime; collection is not guaranteed to happen here.
            System.gc();
        }
    }

    /**
     * Get SDK version number
     *
     * @return SDK version number
     */
    public static String getSDKVersion() {
        // Static, so the version can be read without creating an engine.
        return LMEngineImpl.getSDKVersion();
    }

    /**
     * Apply Specific Runtime Parameters, which are used for performing specific functions.
     *
     * @param parameters Additional Parameters for Certain Features.
     * @return >=0: Set successfully; <0: Set failed.
     */
    public abstract int setRuntimeParameters(String parameters);

    public abstract int registerVideoFrameObserver(ILMVideoFrameObserver observer);

    public abstract int registerAudioFrameObserver(ILMAudioFrameObserver observer);

    public abstract int setVideoRenderType(int videoRenderType);

    public abstract int setAudioRenderType(int audioRenderType);

    public abstract int setVideoSourceType(int videoSourceType);

    public abstract int setAudioSourceType(int audioSourceType);

    public abstract int joinRoom(LMLocalStreamKey streamKey, LMRoomConfig roomConfig, LMServerConfig serverConfig);

    public abstract int leaveRoom(LMLocalStreamKey streamKey);

    public abstract int sendUserMessage(LMRemoteStreamKey streamKey, String msgContent, int messageMode);

    public abstract int sendUserBinaryMessage(LMRemoteStreamKey streamKey, byte[] msgContent, int messageMode);

    public abstract int sendSEIMessage(byte[] content, int repeatCount);

    /**
     * mediaType takes the MEDIA_STREAM_TYPE values: 1 video, 2 audio, 3 both.
     */
    public abstract int publishStream(int mediaType);

    public abstract int unpublishStream(int mediaType);

    public abstract int subscribeStream(LMRemoteStreamKey streamKey, int mediaType);

    public abstract int unsubscribeStream(LMRemoteStreamKey streamKey, int mediaType);

    /**
     * mediaType takes the PAUSE_RESUME_CONTROL_MEDIA_TYPE values, where 0 is audio, unlike
     * MEDIA_STREAM_TYPE values, where 1 is video.
     */
    public abstract int pauseAllSubscribedStream(String roomId, int mediaType);

    public abstract int resumeAllSubscribedStream(String roomId, int mediaType);

    /**
     * @param frame contains the frame meta data
     * @return >= 0: method call succeeded, or < 0: method call failed
     */
    public abstract int pushExternalVideoFrame(LMVideoFrame frame);

    /**
     * @param frame contains the video frame info
     * @return >= 0: method call succeeded, or < 0: method call failed
     */
    public abstract int pushExternalVideoFrame(VideoFrameData frame);

    /**
     * The timestamp is passed through unchanged; its unit is defined by the implementation.
     */
    public abstract int pushExternalAudioFrame(byte[] frame, long timestamp);

    public abstract int setVideoEncoderConfig(LMVideoEncoderConfig videoEncoderConfig);

    public abstract int setAudioEncoderConfig(LMAudioEncoderConfig audioEncoderConfig);

    public abstract int setAudioDecoderConfig(LMAudioDecoderConfig audioDecoderConfig);

    public abstract int setRemoteVideoCanvas(LMRemoteStreamKey streamKey, LMVideoCanvas videoCanvas);

    public abstract int setLocalVideoCanvas(LMVideoCanvas videoCanvas);

    public abstract int setLocalVideoCanvasMirrorMode(int videoMirrorType);

    public abstract boolean checkCameraIsExist(int cameraID);

    public abstract int setVideoCaptureConfig(LMVideoCaptureConfig videoCaptureConfig);

    public abstract int switchCamera(int cameraID);

    public abstract int startVideoCapture();

    public abstract void stopVideoCapture();

    public abstract int setAudioCaptureConfig(LMAudioCaptureConfig audioCaptureConfig);

    public abstract int startAudioCapture();

    public abstract void stopAudioCapture();

    public abstract int setLocalAudioCaptureVolume(int volume);

    public abstract int getLocalAudioCaptureVolume();

    public abstract int setRemoteAudioPlaybackVolume(int volume);

    public abstract int getRemoteAudioPlaybackVolume();
}
