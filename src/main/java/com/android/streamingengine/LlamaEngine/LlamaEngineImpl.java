/*
 * Adapts the LMEngine streaming SDK to the IStreamingEngine interface. init creates the engine
 * with this object's listener and works out a QP range. setVideoEncodeConfigure stores the capture
 * size and rate, and joinRoom joins, publishes both streams and applies audio and video encoder
 * configs built from those stored values. Frames and messages then go through the push and send
 * methods, and the inner listener records the remote user id, join state and first remote audio
 * format and forwards events to init's handler. Calls must run in this order: init,
 * setVideoEncodeConfigure, joinRoom, then pushing; unint destroys the engine and clears the join
 * flags.
 */
package com.android.streamingengine.LlamaEngine;

import android.content.Context;
import android.opengl.GLES30;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;
import com.android.streamingengine.StreamManager.AbParse;
import com.android.streamingengine.StreamManager.EngineFactory;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;
import com.android.streamingengine.StreamManager.StreamingConfig;
import com.bytedance.cloudgame.sllamaengine.engine.CapFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.ILMAudioFrameObserver;
import com.bytedance.cloudgame.sllamaengine.engine.ILMEngineEventHandler;
import com.bytedance.cloudgame.sllamaengine.engine.ILMVideoFrameObserver;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioDecoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioEncoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioFrame;
import com.bytedance.cloudgame.sllamaengine.engine.LMAudioFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMConstants;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngine;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngineConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalAudioPropertiesInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMLocalStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRemoteStreamKey;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoom;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMRoomStats;
import com.bytedance.cloudgame.sllamaengine.engine.LMServerConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMSubscribeConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoEncoderConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LocalAudioStats;
import com.bytedance.cloudgame.sllamaengine.engine.LocalStreamStats;
import com.bytedance.cloudgame.sllamaengine.engine.LocalVideoStats;
import com.bytedance.cloudgame.sllamaengine.engine.RemoteStreamStats;
import com.bytedance.datachannelpb.MessageData;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one engine at a time; a null mLlamaEngine is the shared signal that init has not run,
 * failed, or that unint has run.
 */
public class LlamaEngineImpl implements IStreamingEngine {

    private final String TAG = "LlamaEngineImpl";
    /**
     * Set by init and cleared by unint; the push, send and mute methods check it and return false
     * or -1 while it is null.
     */
    private LMEngine mLlamaEngine = null;
    /**
     * Receives events forwarded by LlamaEngineListener; init sets it before creating the engine,
     * so the handler is already in place if the engine calls back during creation.
     */
    private IStreamNodeEventHandler mCallbackHandler = null;
    private EngineFactory.EngineType mStreamType;
    /**
     * First entry passed to setVideoEncodeConfigure; joinRoom reads its size, frame rate and
     * bitrate bounds without a null check, so it must be set before joinRoom.
     */
    private CaptureConfigure.VideoStreamDescription mVideoEncodeInfo;
    private Context mContext;
    private String mRoomID;
    /**
     * Codec mode and codec id go into the encoder configs built here; init switches the id from 2
     * to 1 for a matching media provider, and nothing switches it back.
     */
    private int mTargetCodecMode = 2;
    private int mTargetCodecId = 2;
    /**
     * Id of the last remote user reported by onUserJoined; publish and first-frame-send events
     * report this id rather than the user id in their own stream key.
     */
    private String mUid;
    private String mAppid;
    /**
     * Set by onUserJoined, cleared by onUserLeave and by unint.
     */
    private boolean mHasUserJoined = false;
    private boolean mFirstFramePushed = false;
    /**
     * Running index stamped into each pushed frame's capture info and then incremented; unint does
     * not reset it, so indices keep rising across a re-init of the same object.
     */
    private long mFrameIndex = 0;
    /**
     * The map given to init; only its min_qp and max_qp entries are read after init.
     */
    private Map<String, Object> mParameter;
    /**
     * Built by init with zero size and rate to carry codec and QP, replaced in joinRoom by the
     * full config; setVideoEncodeConfigure reuses its codec and QP fields.
     */
    private LMVideoEncoderConfig mVideoConfig;

    private StreamingConfig mStreamingConfig;
    /**
     * Becomes true once joinRoom has issued the join; before that, setVideoEncodeConfigure only
     * stores the description because joinRoom will apply it.
     */
    private boolean mJoinRoomCalled = false;
    /**
     * Format of the first remote audio frame, set by onFirstRemoteAudioFrame and read by the
     * remote audio observer on every frame it delivers.
     */
    private LMAudioFrameInfo mAudioInfo;

    public LlamaEngineImpl(EngineFactory.EngineType type) {
        mStreamType = type;
    }

    /**
     * init engine, should be called before use any api
     *
     * @param context            This parameter is used to set the application context
     * @param appid              This parameter is used to identify the game
     * @param hwContext          This parameter is the hardware device context
     * @param handler            Used to receive engine event callback
     * @param parameter          used to set configuration parameters
     * @param streamingConfig    used to set configuration parameters
     * @return 0: success, -1: failed
     */
    @Override
    public int init(Context context, String appid, HWDeviceContext hwContext, IStreamNodeEventHandler handler, Map<String, Object> parameter, StreamingConfig streamingConfig) {
        mContext = context;
        mCallbackHandler = handler;
        mStreamingConfig = streamingConfig;
        mAppid = appid;

        // session_id is cast to String and used only in the success log; it stays empty when the
        // key is absent.
        String sessionId = "";
        if (parameter.containsKey("session_id")) {
            sessionId = (String) parameter.get("session_id");
        }

        String dataDir = mContext.getDataDir().getAbsolutePath();
        int envMode = 0;
        int logLevel = 2;
        LMEngineConfig llamaEngineConfig = new LMEngineConfig(dataDir, envMode, logLevel);
        
        mParameter = parameter;

        // The listener field is initialized when this object is constructed, so it is non-null
        // here. A null result aborts init with -1 and leaves mLlamaEngine null, so later calls
        // fail fast.
        mLlamaEngine = LMEngine.createEngine(context, llamaEngineConfig, mLlamaEngineListener, null);
        if (mLlamaEngine == null) {
            printLog(LOG_INFO,"create Llama engine fail!");
            return -1;
        }
        // When mIsBoeEnv is set, the engine gets the enable_boe flag as a JSON runtime parameter
        // string.
        if(streamingConfig.mIsBoeEnv) {
            mLlamaEngine.setRuntimeParameters("{\"enable_boe\": \"true\"}");
        }

        // Default QP range is 18 to 36. Map values must be boxed Integers for the casts. If the
        // resulting pair has a min that is not positive, a min above the max, or a max above 55,
        // both revert to the defaults; for example min_qp 40 with no max_qp gives 40 above 36 and
        // falls back to 18 to 36.
        int minQp = 18;
        int maxQp = 36;
        if(mParameter != null && mParameter.size() > 0) {
            if(mParameter.containsKey("min_qp")){
                minQp = (int)mParameter.get("min_qp");
            }
            if(mParameter.containsKey("max_qp")){
                maxQp = (int)mParameter.get("max_qp");
            }
            if(minQp <= 0 || minQp > maxQp || maxQp > 55) {
                minQp = 18;
                maxQp = 36;
            }
        }

        // system properties override the qp range when both are set and valid
        int qpMin = SystemProperties.getInt("persist.sys.miniqp", 0);
        int qpMax = SystemProperties.getInt("persist.sys.maxqp", 0);
        // Each property reads 0 when unset, so the override needs both values positive and max at
        // least min; for example 20 and 30 give 20 to 30 even if the map asked for 22 to 40. This
        // pair is not held to the ceiling of 55 that the map values are.
        if (qpMin > 0 && qpMax > 0 && (qpMax >= qpMin)) {
            minQp = qpMin;
            maxQp = qpMax;
            ALogUtil.i(TAG, "llama create force qp " + minQp + "-" + maxQp);
        }

        // Codec id 1 replaces the default 2 when the media provider string contains
        // "llama-webrtc".
        if(streamingConfig.mMediaProvider != null && streamingConfig.mMediaProvider.contains("llama-webrtc")) {
            mTargetCodecId = 1;
        }
        // Size, frame rate and bitrates are zero because the capture description may not be known
        // yet; joinRoom takes only the codec and QP fields from this object.
        mVideoConfig = new LMVideoEncoderConfig(0, 0,
                0, 0, 0,
                mTargetCodecMode, mTargetCodecId, maxQp, minQp);

        printLog(LOG_INFO,"create Llama engine success! sessionId:" + sessionId
            + " isboe:" + streamingConfig.mIsBoeEnv);
        return 0;
    }

    /**
     * unint engine
     *
     * @return 0: success
     */
    @Override
    public int unint() {
        // LMEngine.destroyEngine is static and takes no instance. mJoinRoomCalled is not cleared
        // here, so after a later init, setVideoEncodeConfigure applies configs to the engine at
        // once instead of waiting for joinRoom.
        if (mLlamaEngine != null) {
            LMEngine.destroyEngine();
            mLlamaEngine = null;
            printLog(LOG_INFO,"destrpy Llama engine success!");
        }

        mHasUserJoined = false;
        mFirstFramePushed = false;
        return 0;
    }

    /**
     * join Llama room
     *
     * @param roomID              This parameter is room id
     * @param token               This parameter is the authority token
     * @param userId              This parameter is the user id
     * @param publish             Not used by this engine
     * @param exVideoEncoder      Not used by this engine
     * @return 0: success, -1: engine not created, -2: video encoder config failed, -3: audio encoder config failed
     */
    @Override
    public int joinRoom(String roomID, String token, String userId, boolean publish, boolean exVideoEncoder) {
        // The room id is stored before the null check so printLog tags its lines with the room
        // even when this call fails.
        mRoomID = roomID;
        if (mLlamaEngine == null)
            return -1;

        // One-element room array; the provider name falls back to "llama" when mMediaProvider is
        // null or empty.
        LMRoom[] llamaRoom = new LMRoom[1];
        llamaRoom[0] = new LMRoom(roomID, userId, !TextUtils.isEmpty(mStreamingConfig.mMediaProvider)?mStreamingConfig.mMediaProvider:"llama", null);

        // The A/B label is parsed and its llama JSON object is handed to the server config as a
        // string.
        AbParse abparse = new AbParse();
        abparse.parse(mStreamingConfig.mRtcAbLabel);

        int[] innerLlamaPort = new int[1];
        innerLlamaPort[0] = mStreamingConfig.mInnerLlamaPort;

        LMLocalStreamKey streamKey = new LMLocalStreamKey(roomID, userId);
        LMRoomConfig roomConfig = new LMRoomConfig(true, true, true);
        // Besides the token, the server config gets the account and product ids, the game id as a
        // decimal string, the app id, device and pod ids, the room array, the IDC name, the server
        // address and port, the parsed A/B JSON, the client IP and the pre-join info, in the order
        // the LMServerConfig constructor takes them.
        LMServerConfig serverConfig = new LMServerConfig(innerLlamaPort, token,
                mStreamingConfig.getBizConfig().mAccountId, mStreamingConfig.getBizConfig().mProductId, Long.toString(mStreamingConfig.getBizConfig().mGameId), mAppid, mStreamingConfig.mRTCDeviceId,
                mStreamingConfig.mPodId, llamaRoom, mStreamingConfig.mLlamaIdcName,
                5000, mStreamingConfig.mLlamaIp, new int[]{mStreamingConfig.mLlamaPort}, abparse.llamaJson.toString(),
                1, mStreamingConfig.mClientIp, mStreamingConfig.mLlamaPreJoinRoomInfo);

        // The join's return value is ignored; its outcome reaches the handler through
        // onRoomStateChanged, which forwards it as onJoinRoomResult. The flag is set straight
        // after so later encoder changes go to the engine directly.
        mLlamaEngine.joinRoom(streamKey, roomConfig, serverConfig);
        mJoinRoomCalled = true;
        // Video and audio are both published before either encoder config is set.
        mLlamaEngine.publishStream(LMConstants.MEDIA_STREAM_TYPE_VIDEO);
        mLlamaEngine.publishStream(LMConstants.MEDIA_STREAM_TYPE_AUDIO);

        // Sample rate code 4 is the same code setupAudioSink uses for 48000 Hz; the other codes
        // are passed to the engine as they stand.
        int lm_sample_rate = 4;
        int lm_bit_format = 1;
        int lm_audio_channel = 2;
        int lm_audio_profile = 1;
        int lm_encoding_type = 2;
        printLog(LOG_INFO, "llama audio param : " + lm_sample_rate + ":" + lm_bit_format+ ":" + lm_audio_channel+ ":" + lm_audio_profile);
        LMAudioEncoderConfig  audioConfig = new LMAudioEncoderConfig(lm_sample_rate, lm_bit_format, lm_audio_channel, lm_audio_profile, lm_encoding_type);

        // A negative result returns -3 before any video config is set, leaving the room joined and
        // both streams published.
        int setResult = mLlamaEngine.setAudioEncoderConfig(audioConfig);
        if(setResult < 0) {
            return -3;
        }

        // These reads throw if setVideoEncodeConfigure has not been called, since mVideoEncodeInfo
        // is still null.
        int llama_videowidth = mVideoEncodeInfo.width;
        int llama_videoheight = mVideoEncodeInfo.height;
        int llama_fps = mVideoEncodeInfo.frameRate;
        int llama_kbps = mVideoEncodeInfo.maxKbps;
        int llama_minkbps = mVideoEncodeInfo.minKbps;

        printLog(LOG_INFO, "llama video param :  " + llama_videowidth + ":" + llama_videoheight
                + ":" + llama_fps + ":"  + llama_kbps + ":" + llama_minkbps
                + " qp:" + mVideoConfig.mMinQp + "-" + mVideoConfig.mMaxQp
                + " codec:" + mTargetCodecId + ":" + mTargetCodecMode);
        // Combines the stored capture size, rate and bitrates with the codec and QP carried over
        // from init's config.
        LMVideoEncoderConfig  video_cfg = new LMVideoEncoderConfig(llama_videowidth, llama_videoheight,
                 llama_fps, llama_kbps, llama_minkbps,
                mTargetCodecMode, mTargetCodecId, mVideoConfig.mMaxQp, mVideoConfig.mMinQp);
        setResult = mLlamaEngine.setVideoEncoderConfig(video_cfg);
        // mVideoConfig is replaced even when the engine rejects the config, so later
        // setVideoEncodeConfigure calls reuse its codec and QP either way.
        mVideoConfig = video_cfg;
        if(setResult < 0) {
            return -2;
        }

        return 0;
    }

    /**
     * leave Llama room
     * @return 0: success
     */
    @Override
    public int leaveRoom() {
        // Only logs and reports success; nothing is passed to the engine.
        printLog(LOG_INFO, "leaveRoom destroy");
        return 0;
    }

    /**
     * push video frame to Llama engine
     * @param videoFrame             This parameter is video frame info, refer GameVideoFrame
     * @return true: push ok, false: push failed
     */
    @Override
    public boolean pushVideoFrame(GameVideoFrame videoFrame) {
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "pushVideoFrame call failed, llama engine is null ");
            return false;
        }

       // The wrapper supplies the frame in engine form; when it carries capture info, the running
       // index is written into it and set back before the push.
       LMVideoFrame llamaVideoFrame = videoFrame.getLlamaVideoFrame();
       CapFrameInfo capFrameInfo = llamaVideoFrame.getCapInfo();
       if(capFrameInfo != null) {
           capFrameInfo.mPodCapFrameIndex = mFrameIndex ++;
           llamaVideoFrame.setCapInfo(capFrameInfo);
       }
       // Only a return value of 0 counts as a successful push.
       int ret = mLlamaEngine.pushExternalVideoFrame(llamaVideoFrame);

       boolean bRet = false;
       if (ret == 0) {
           bRet = true;
       }

        // A positive GL sync handle on the frame is deleted here after the push, whatever its
        // result, so callers must not wait on or delete it again; glDeleteSync needs a GL context
        // current on the calling thread.
        if (llamaVideoFrame != null) {
            if(llamaVideoFrame.getGLSync() > 0){
                GLES30.glDeleteSync(llamaVideoFrame.getGLSync());
            }
        }

       return bRet;
    }

    /**
     * push audio frame to Llama engine
     * @param audioFrame             This parameter is audio frame info, refer GameAudioFrame
     * @return true: push ok, false: push failed
     */
    @Override
    public boolean pushAudioFrame(GameAudioFrame audioFrame) {
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "pushAudioFrame call failed, llama engine is null ");
            return false;
        }
        // The timestamp is the wall clock at push time in milliseconds, not a time carried by the
        // frame.
        int ret = mLlamaEngine.pushExternalAudioFrame(audioFrame.buffer, System.currentTimeMillis());
        boolean bRet = false;
        if (ret == 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * send message to the specified user id
     * @param uid                This parameter is the target user id
     * @param message            This parameter is the message data
     * @param seq                This parameter is message sequence id
     * @return 0: sent, -1: engine not created, -2: message not convertible to binary
     */
    @Override
    public long sendMessage(String uid, String message, long seq) {
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "sendMessage call failed, llama engine is null ");
            return -1;
        }

        // The target is addressed by the room id stored in joinRoom plus the given uid; seq is not
        // used.
        LMRemoteStreamKey llamaRemoteStreamKey = new LMRemoteStreamKey(this.mRoomID, uid);

        // With protobuf support, the JSON text is converted to binary and sent as a binary
        // message. A conversion that yields null is logged, nothing is sent, and -2 is returned.
        if (mStreamingConfig != null && mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] data = MessageData.fromJson(message);
            if (data != null) {
                // The engine's send result is ignored; 0 is returned once the message has been
                // handed over.
                mLlamaEngine.sendUserBinaryMessage(llamaRemoteStreamKey, data, 0);
            } else {
                printLog(LOG_ERROR, "fromJson failed.");
                return -2;
            }
        } else {
            mLlamaEngine.sendUserMessage(llamaRemoteStreamKey, message, 0);
        }

        return 0;
    }

    /**
     * mute user video stream
     * @param mute      true to unpublish, false to publish
     * @return  0: success, -1: engine not created
     */
    @Override
    public int muteLocalVideoStream(boolean mute) {
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteLocalVideoStream call failed, llama engine is null ");
            return -1;
        }
        // Muting unpublishes the local video stream and unmuting publishes it again, so the remote
        // side sees stream unpublish and publish events.
        if(mute){
            mLlamaEngine.unpublishStream(LMConstants.MEDIA_STREAM_TYPE_VIDEO);
        } else {
            mLlamaEngine.publishStream(LMConstants.MEDIA_STREAM_TYPE_VIDEO);
        }
        return 0;
    }

    /**
     * mute user audio stream
     *
     * @param mute      true to unpublish, false to publish
     * @return 0: success, -1: engine not created
     */
    @Override
    public int muteLocalAudioStream(boolean mute) {
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteLocalAudioStream call failed, llama engine is null ");
            return -1;
        }
        // Same publish and unpublish pattern as the video mute, applied to the audio stream.
        if(mute){
            mLlamaEngine.unpublishStream(LMConstants.MEDIA_STREAM_TYPE_AUDIO);
        } else {
            mLlamaEngine.publishStream(LMConstants.MEDIA_STREAM_TYPE_AUDIO);
        }
        return 0;
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        // Only checks that the engine exists; remote video is left as it is and 0 is returned.
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteRemoteVideoStream call failed, llama engine is null ");
            return -1;
        }
        return 0;
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        // Only checks that the engine exists; remote audio is left as it is and 0 is returned.
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "muteRemoteAudioStream call failed, llama engine is null ");
            return -1;
        }
        return 0;
    }

    /**
     * set video encode config
     *
     * @return 0: success, -1: encoder config failed
     */
    @Override
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig) {
        // Only the first description is used; an empty list throws at get(0).
        printLog(LOG_INFO, "setVideoEncodeConfigure " + videoConfig.get(0));

        mVideoEncodeInfo = videoConfig.get(0);

        // Before joinRoom the description is only stored and joinRoom applies it; after joinRoom a
        // new config is applied right away, keeping the codec and QP from mVideoConfig.
        if(mLlamaEngine != null && mJoinRoomCalled) {
            LMVideoEncoderConfig  video_cfg = new LMVideoEncoderConfig(mVideoEncodeInfo.width, mVideoEncodeInfo.height,
                    mVideoEncodeInfo.frameRate, mVideoEncodeInfo.maxKbps, mVideoEncodeInfo.minKbps,
                    mVideoConfig.mCodecMode, mVideoConfig.mCodecId, mVideoConfig.mMaxQp, mVideoConfig.mMinQp);

            int setResult = mLlamaEngine.setVideoEncoderConfig(video_cfg);

            if(setResult < 0) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Runtime parameters passed through this interface are ignored; init sets the only runtime
     * parameter this engine receives.
     */
    @Override
    public void setRuntimeParameters(JSONObject jsonObject) {

    }

    @Override
    public int renewToken(String token) {
        // Returns 0 without passing the token to the engine.
        return 0;
    }

    @Override
    public void setMinRenderFps(int fps) {

    }

    @Override
    public void changeRotation(int rotation) {

    }

    @Override
    public void publish(boolean publish) {
        // MEDIA_STREAM_TYPE_BOTH publishes or unpublishes audio and video together; there is no
        // engine null check here, so this needs a successful init first.
        if(publish) {
            mLlamaEngine.publishStream(LMConstants.MEDIA_STREAM_TYPE_BOTH);
        }else {
            mLlamaEngine.unpublishStream(LMConstants.MEDIA_STREAM_TYPE_BOTH);
        }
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
    public void setSeiInfo(String seiInfo) {

    }


    /**
     * Dispatches on the function name: unknown names return -1, and both known names return 0
     * after registering or clearing an observer. Arguments are positional and cast without checks,
     * so their types and order must match exactly.
     */
    @Override
    public long callFun(String funName, Object[] args) {
        if("setupRemoteVideoSink".equals(funName)) {
            printLog(LOG_INFO, "callFun:" + funName);
            // Arguments are stream info, video sink and pixel format; the info and format are only
            // logged and do not change the observer.
            GameStreamInfo streamInfo = (GameStreamInfo)args[0];
            GameVideoSink videoSink = (GameVideoSink)args[1];
            int format = (int)args[2];

            printLog(LOG_INFO, "callFun:" + funName
                    + " streamInfo:" + streamInfo
                    + " pixelFormat:" + format
                    + " videoSink:" + videoSink);
            // A null sink clears the observer; this branch has no engine null check, unlike
            // setupAudioSink.
            if(videoSink == null) {
                mLlamaEngine.registerVideoFrameObserver(null);
            }else {
                // Each remote frame is converted to a GameVideoFrame and passed to the sink;
                // exceptions from the conversion or the sink are caught and logged so they do not
                // propagate into the engine's callback.
                mLlamaEngine.registerVideoFrameObserver(new ILMVideoFrameObserver() {
                    @Override
                    public void onLocalVideoFrame(LMVideoFrame videoFrame) {

                    }

                    @Override
                    public void onRemoteVideoFrame(LMRemoteStreamKey streamKey, LMVideoFrame videoFrame) {
                        try {
                            ALogUtil.i(TAG, "onRemoteVideoFrame : " + streamKey + " width:" + videoFrame.getWidth() + " height:" + videoFrame.getHeight());
                            if (videoSink != null) {
                                videoSink.onFrame(GameVideoFrame.getGameVideoFrame(videoFrame));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            printLog(LOG_INFO, "callFun:" + funName + " OnRemoteVideoFrame:" + streamKey + " exp:" + e.toString());
                        }
                    }
                });
            }
        }else if("setupAudioSink".equals(funName)) {
            // Arguments are audio sink, channel layout and sample rate; nothing is registered when
            // the engine is null, yet 0 is still returned.
            GameAudioSink audioSink = (GameAudioSink)args[0];
            GameAudioChannel channel = (GameAudioChannel)args[1];
            GameAudioSampleRate sampleRate = (GameAudioSampleRate)args[2];
            printLog(LOG_INFO, "callFun:" + funName + " channel:" + channel + " sampleRate:" + sampleRate);
            if(mLlamaEngine != null) {
                if(audioSink == null){
                    mLlamaEngine.registerAudioFrameObserver(null);
                }else {
                    // The requested format is mapped to engine codes: mono gives 1 channel and
                    // anything else 2; 8000 Hz gives 1, 16000 Hz gives 2, and 48000 Hz or any
                    // other rate gives 4.
                    int lm_channel = 2;
                    if (channel == GameAudioChannel.AUDIO_CHANNEL_MONO) {
                        lm_channel = 1;
                    }
                    int sample_rate = 4;
                    if(sampleRate == GameAudioSampleRate.AUDIO_SAMPLE_RATE_8000) {
                        sample_rate = 1;
                    }else if(sampleRate == GameAudioSampleRate.AUDIO_SAMPLE_RATE_16000) {
                        sample_rate = 2;
                    }else if(sampleRate == GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000) {
                        sample_rate = 4;
                    }

                    // The decoder config is set before the observer is registered, so the first
                    // delivered frame already uses the requested format.
                    LMAudioDecoderConfig  audioDecoderConfig = new LMAudioDecoderConfig(sample_rate, lm_channel);
                    mLlamaEngine.setAudioDecoderConfig(audioDecoderConfig);

                    mLlamaEngine.registerAudioFrameObserver(new ILMAudioFrameObserver() {
                        @Override
                        public void onRemoteAudioFrame(LMRemoteStreamKey streamKey, LMAudioFrame audioFrame) {
                            GameAudioSampleRate sampleRate;
                            GameAudioChannel channel = GameAudioChannel.AUDIO_CHANNEL_STEREO;
                            // The format reported to the sink comes from the engine's first remote
                            // audio frame info, not from the requested config. Codes 4, 2 and 1 are
                            // mapped back as setupAudioSink maps the rates, and frames with any
                            // other rate are dropped with an error log.
                            if (mAudioInfo.sampleRate == 4) {
                                sampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_48000;
                            } else if (mAudioInfo.sampleRate == 2) {
                                sampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_16000;
                            } else if (mAudioInfo.sampleRate == 1) {
                                sampleRate = GameAudioSampleRate.AUDIO_SAMPLE_RATE_8000;
                            } else {
                                printLog(LOG_ERROR, "mAudioInfo.sampleRate error sampleRate: " + mAudioInfo.sampleRate);
                                return;
                            }

                            // Channel counts other than 1 or 2 keep the stereo default set above.
                            if (mAudioInfo.channels == 1) {
                                channel = GameAudioChannel.AUDIO_CHANNEL_MONO;
                            } else if (mAudioInfo.channels == 2) {
                                channel = GameAudioChannel.AUDIO_CHANNEL_STEREO;
                            }

                            // The engine frame's data becomes a GameAudioFrame with 0 as the
                            // second argument, and the frame is marked as a SHORT buffer.
                            GameAudioFrame gameAudioFrame = new GameAudioFrame(audioFrame.getData(), 0, sampleRate, channel);
                            gameAudioFrame.type = GameAudioFrame.bufferType.SHORT;
                            audioSink.onAudioFrame(gameAudioFrame);
                        }

                        @Override
                        public void onRecordAudioFrame(LMAudioFrame audioFrame) {
                            // Locally recorded frames are only logged and never reach the sink.
                            ALogUtil.i(TAG, "onRemoteAudioFrame frame:" + audioFrame);
                        }
                    });
                }
            }
        }else {
            return -1;
        }

        return 0;
    }

    /**
     * Info and debug values map to their ALogUtil calls; any other value, including LOG_ERROR,
     * logs as an error.
     */
    private int LOG_INFO = 0;
    private int LOG_DEBUG = 1;
    private int LOG_ERROR = 2;
    private void printLog(int type, String logstr) {
        // Each line is prefixed with the current room id, which prints as null before joinRoom has
        // run.
        String print_str = "[room:" + mRoomID + "] " + logstr;
        if (type == LOG_INFO) {
            ALogUtil.i(TAG, print_str);
        } else if (type == LOG_DEBUG) {
            ALogUtil.d(TAG, print_str);
        } else {
            ALogUtil.e(TAG, print_str);
        }
    }

    /**
     * Created when this object is constructed, so init can pass it to createEngine.
     */
    private LlamaEngineListener mLlamaEngineListener = new LlamaEngineListener();
    /**
     * Translates engine callbacks into handler calls; as an inner class it reads and writes the
     * outer fields mUid, mHasUserJoined and mAudioInfo.
     */
    class LlamaEngineListener implements ILMEngineEventHandler {
        public static final String EVENT_Llama_COMMON = "llama_server";

        @Override
        public void onError(String roomId, int llamaErrorType, int llamaErrorCode) {
            printLog(LOG_ERROR, "error " + llamaErrorType + " " + llamaErrorCode + " roomid:" + roomId);
            // Only the error code goes to the handler; the error type appears only in the log.
            mCallbackHandler.onError(llamaErrorCode);
        }

        @Override
        public void onLeaveRoom(LMRoomStats llamaRoomStats) {

        }

        @Override
        public void onRoomStats(LMRoomStats llamaRoomStats) {

        }

        @Override
        public void onNetworkTypeChanged(int llamaNetworkType) {
            printLog(LOG_INFO, "onNetworkTypeChanged type:" + llamaNetworkType);
        }

        @Override
        public void onLogReport(String log_type, String log_msg) {
            try {
                // Only the message is forwarded, under the event name onLogReport; an exception
                // from the handler is caught and printed.
                mCallbackHandler.onEvent("onLogReport", log_msg);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRoomStateChanged(LMLocalStreamKey stream_key, int LMLocalState, String extraInfo) {
            // Join type and elapsed default to 0 and are read from extraInfo JSON when present and
            // non-null. Values parsed before an exception are kept; for example
            // {"elapsed":120,"join_type":"x"} gives elapsed 120 and join type 0.
            int join_type = 0;
            int elapsed = 0;
            if (!TextUtils.isEmpty(extraInfo)) {
                try {
                    JSONObject jo = new JSONObject(extraInfo);
                    if (jo.has("elapsed") && !jo.isNull("elapsed")) {
                        elapsed = jo.getInt("elapsed");
                    }
                    if (jo.has("join_type") && !jo.isNull("join_type")) {
                        join_type = jo.getInt("join_type");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            printLog(LOG_INFO, "onJoinRoomResult: " + LMLocalState + " joinType: " + join_type + " elapsed: " + elapsed + " extraInfo: " + extraInfo);
            // The engine's local state code is passed on as the join result, along with the room
            // and user ids from the local stream key.
            mCallbackHandler.onJoinRoomResult(stream_key.roomId, stream_key.userId, LMLocalState, join_type, elapsed);
        }

        @Override
        public void onUserJoined(LMRemoteStreamKey stream_key, int elapsed) {
            printLog(LOG_INFO, "onUserJoined uid = " + stream_key.userId + " roomid:" + stream_key.roomId);
            mCallbackHandler.onUserJoined(stream_key.userId, elapsed);
            // The last joined user becomes mUid, which later publish and first-send events report.
            mUid = stream_key.userId;
            mHasUserJoined = true;
        }

        @Override
        public void onUserLeave(LMRemoteStreamKey stream_key, int reason) {
            printLog(LOG_INFO, "onUserOffline uid = " + stream_key.userId + " reason = " + reason);
            mCallbackHandler.onUserLeave(stream_key.userId, reason);
            // mUid keeps the departed user's id; only the joined flag is cleared.
            mHasUserJoined = false;
        }

        @Override
        public void onUserPublishStream(LMRemoteStreamKey llamaRemoteStreamKey, int LMMediaStreamType) {
            printLog(LOG_INFO, "onPublishStream, type : " + LMMediaStreamType);
            GameMediaStreamType stream_type;
            // Video and audio types map directly; any other type, including both, maps to
            // GAME_MEDIA_STREAM_TYPE_BOTH.
            if(LMMediaStreamType == LMConstants.MEDIA_STREAM_TYPE_VIDEO)
                stream_type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO;
            else if(LMMediaStreamType == LMConstants.MEDIA_STREAM_TYPE_AUDIO)
                stream_type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO;
            else
                stream_type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_BOTH;

            // Reports mUid rather than the user id in the stream key.
            mCallbackHandler.onUserPublishStream(mUid, stream_type);
        }

        @Override
        public void onUserUnPublishStream(LMRemoteStreamKey llamaRemoteStreamKey, int LMMediaStreamType, int LMUnPublishReason) {
            printLog(LOG_INFO, "onUserUnPublishStream  " + llamaRemoteStreamKey.userId + " type:"
                    + LMMediaStreamType + " reason:" + LMUnPublishReason);
            GameMediaStreamType stream_type;
            if(LMMediaStreamType == LMConstants.MEDIA_STREAM_TYPE_VIDEO)
                stream_type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_VIDEO;
            else if(LMMediaStreamType == LMConstants.MEDIA_STREAM_TYPE_AUDIO)
                stream_type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_AUDIO;
            else
                stream_type = GameMediaStreamType.GAME_MEDIA_STREAM_TYPE_BOTH;

            // Unlike the publish callback, this reports the stream key's own user id and passes
            // the reason through.
            mCallbackHandler.onUserUnPublishStream(llamaRemoteStreamKey.userId, stream_type, LMUnPublishReason);
        }

        @Override
        public void onStreamSubscribed(LMRemoteStreamKey llamaRemoteStreamKey, int LMSubscribeState, LMSubscribeConfig llamaSubscribeConfig) {

        }

        @Override
        public void onConnectionStateChanged(LMRemoteStreamKey llamaRemoteStreamKey, int LMConnectionState, int Reason) {
            printLog(LOG_INFO, "onConnectionStateChanged state:" + LMConnectionState + " reason:" + Reason);
        }

        @Override
        public void onVideoFramePlayStateChanged(LMRemoteStreamKey llamaRemoteStreamKey, String metaData, int firstFramePlayState) {

        }

        @Override
        public void onFirstRemoteVideoFrameDecoded(LMRemoteStreamKey llamaRemoteStreamKey, LMVideoFrameInfo llamaVideoFrameInfo) {
            printLog(LOG_INFO, "onFirstRemoteVideoFrameDecoded  " + llamaRemoteStreamKey.userId + "," + llamaVideoFrameInfo);
            // The stream info is built from the key's room and user with 0 as its third value.
            GameStreamInfo gameStreamInfo = new GameStreamInfo(llamaRemoteStreamKey.roomId, llamaRemoteStreamKey.userId, 0);
            mCallbackHandler.onFirstRemoteVideoFrameDecoded(gameStreamInfo);
        }

        @Override
        public void onFirstRemoteVideoFrameRendered(LMRemoteStreamKey llamaRemoteStreamKey, LMVideoFrameInfo llamaVideoFrameInfo) {

        }

        @Override
        public void onRemoteVideoSizeChanged(LMRemoteStreamKey llamaRemoteStreamKey, LMVideoFrameInfo llamaVideoFrameInfo) {

        }

        @Override
        public void onFirstRemoteAudioFrame(LMRemoteStreamKey llamaRemoteStreamKey, LMAudioFrameInfo llamaAudioFrameInfo) {

            printLog(LOG_INFO, "onFirstRemoteAudioFrame stream_key room_id:" + llamaRemoteStreamKey.roomId
                    + ", user_id: " + llamaRemoteStreamKey.userId
                    + ", info sampleRate: " + llamaAudioFrameInfo.sampleRate
                    + ", channels: " + llamaAudioFrameInfo.channels
                    + ", bitsPerSample: " +  llamaAudioFrameInfo.bitsPerSample
                    + ", frameBytes: " +  llamaAudioFrameInfo.frameBytes
                    + ", frameDurationMs: " + llamaAudioFrameInfo.frameDurationMs);
            // This stored info decides the sample rate and channels of every frame later passed to
            // the audio sink.
            mAudioInfo = llamaAudioFrameInfo;
        }

        @Override
        public void onLocalVideoStateChanged(int LMLocalVideoState, int error) {

        }

        @Override
        public void onFirstLocalVideoFrameCaptured(LMVideoFrameInfo llamaVideoFrameInfo) {

        }

        @Override
        public void onVideoFrameSendStateChanged(int LMVideoFrameSendState) {
            printLog(LOG_INFO, "[roomid:"+ mRoomID +"]onVideoFrameSendStateChanged state " + LMVideoFrameSendState);
            // Only state 1 triggers onFirstVideoFrameSend, reported with mUid; other states are
            // only logged.
            if (LMVideoFrameSendState == 1) {
                mCallbackHandler.onFirstVideoFrameSend(mUid);
            }
        }

        @Override
        public void onAudioRouteChanged(int LMAudioRoute) {

        }

        @Override
        public void onLocalStreamStats(LocalStreamStats llamaLocalStreamStats) {
            // A null stats object is ignored and nothing is sent to the handler.
            if (llamaLocalStreamStats == null) {
                return;
            }

            try {
                // Builds {"onLocalStreamStats":{"audioStats":{...},"videoStats":{...}}};
                // targetKBitrate and targetFrameRate are always 0. Any exception, including a null
                // audio or video part, is logged and nothing is sent.
                JSONObject strJson = new JSONObject();

                LocalAudioStats audioStats = llamaLocalStreamStats.audioStats;
                LocalVideoStats videoStats = llamaLocalStreamStats.videoStats;

                JSONObject audioStatsJson = new JSONObject();
                audioStatsJson.put("audioLossRate", audioStats.audioLossRate);
                audioStatsJson.put("sendKBitrate", audioStats.sendKBitrate);
                audioStatsJson.put("recordSampleRate", audioStats.recordSampleRate);
                audioStatsJson.put("statsInterval", audioStats.statsInterval);
                audioStatsJson.put("rtt", audioStats.rtt);
                audioStatsJson.put("numChannels", audioStats.numChannels);
                audioStatsJson.put("sentSampleRate", audioStats.sentSampleRate);
                strJson.put("audioStats", audioStatsJson);

                JSONObject videoStatsJson = new JSONObject();
                videoStatsJson.put("sentKBitrate", videoStats.sentKBitrate);
                videoStatsJson.put("inputFrameRate", videoStats.inputFrameRate);
                videoStatsJson.put("sentFrameRate", videoStats.sentFrameRate);
                videoStatsJson.put("encoderOutputFrameRate", videoStats.encoderOutputFrameRate);
                videoStatsJson.put("targetKBitrate", 0);
                videoStatsJson.put("targetFrameRate", 0);
                videoStatsJson.put("statsInterval", videoStats.statsInterval);
                videoStatsJson.put("videoLossRate", videoStats.videoLossRate);
                videoStatsJson.put("rtt", videoStats.rtt);
                videoStatsJson.put("encodedBitrate", videoStats.encodedBitrate);
                videoStatsJson.put("encodedFrameWidth", videoStats.encodedFrameWidth);
                videoStatsJson.put("encodedFrameHeight", videoStats.encodedFrameHeight);
                videoStatsJson.put("encodedFrameCount", videoStats.encodedFrameCount);
                videoStatsJson.put("codecType", videoStats.codecType);
                videoStatsJson.put("isPSNROn", videoStats.isPSNROn);
                strJson.put("videoStats", videoStatsJson);

                JSONObject infoJson = new JSONObject();
                infoJson.put("onLocalStreamStats", strJson);
                mCallbackHandler.onStreamInfo(infoJson);
            } catch (Exception e) {
                printLog(LOG_ERROR, e.toString());
            }
        }

        @Override
        public void onRemoteStreamStats(LMRemoteStreamKey llamaRemoteStreamKey, RemoteStreamStats llamaRemoteStreamStats) {

        }

        @Override
        public void onLocalAudioPropertiesReport(LMLocalAudioPropertiesInfo[] LMLocalAudioPropertiesInfos) {

        }

        @Override
        public void onLocalAudioStateChanged(int LMLocalAudioState, int error) {

        }

        @Override
        public void onFirstLocalAudioFrameCaptured(LMAudioFrameInfo llamaAudioFrameInfo) {

        }

        @Override
        public void onUserMessageReceived(LMRemoteStreamKey streamKey, String msg) {
            // Text messages are dropped when no handler is set.
            if(mCallbackHandler != null) {
                mCallbackHandler.onUserMessageReceived(streamKey.userId, msg);
            }
        }

        @Override
        public void onUserBinaryMessageReceived(LMRemoteStreamKey streamKey, byte[] message) {
            if(mCallbackHandler != null) {
                // ByteBuffer.wrap shares the array rather than copying it, so the handler's buffer
                // is backed by the engine's byte array.
                mCallbackHandler.onUserBinaryMessageReceived(streamKey.userId, ByteBuffer.wrap(message));
            }
        }

        @Override
        public void onSEIMessageReceived(LMRemoteStreamKey streamKey, byte[] buf) {

        }
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        if(mLlamaEngine == null) {
            printLog(LOG_ERROR, "sendBinaryMessage call failed, llama engine is null ");
            return -1;
        }

        LMRemoteStreamKey llamaRemoteStreamKey = new LMRemoteStreamKey(this.mRoomID, uid);

        // Unlike sendMessage, there is no protobuf conversion, and the engine's own result is
        // returned as it is.
        return mLlamaEngine.sendUserBinaryMessage(llamaRemoteStreamKey, message, 0);
    }
}
