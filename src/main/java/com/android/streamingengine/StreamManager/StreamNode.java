/*
 * Runs one room's outbound stream. In init it picks and starts a frame capture for non-host nodes
 * and applies the configured clarity. createStreamingEngine then builds and initialises the
 * engine, joins the room through startPush and sets mEngineReady only at the very end, and
 * destroyStreamingEngine undoes all of this. Captured frames arrive in onFrameAvailable, which can
 * drop black frames, schedules a re-push of the last raw frame or a repaint, and hands each frame
 * to pushVideoFrame for SEI tagging and sending. Engine callbacks return through the
 * IStreamNodeEventHandler methods, which track client users, feed the delay and network tests, run
 * client clarity and parameter requests on mHandler, and pass events to StreamManager tagged with
 * the room id.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.Constants;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.Bytedance.SurfaceControl;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.GameStreamInfo;
import com.bytedance.datachannelpb.MessageData;
import com.bytedance.datachannelpb.command.CommandDelayTest;
import com.ss.bytertc.engine.RTCVideo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The node passes itself as the listener both to the frame capture, through
 * FrameCaptureFactory.getFrameCapture and mFrameCapture.init, and to the engine, through
 * mStreamingEngine.init. Captured frames and engine events therefore all come back into this one
 * object, and from there they reach the shared fields.
 */
public class StreamNode implements IFrameAvailableListener, IStreamNodeEventHandler {
    /**
     * init appends "[roomId]" to this tag, so every log line after init names the room. Calling
     * init a second time appends the room id again.
     */
    private String TAG = "StreamNode";
    private Context mContext;
    private IStreamingEngine mStreamingEngine = null;
    DelayTest mDelayTest = new DelayTest();
    NetTest mNetTest = new NetTest();
    /**
     * Guards every swap of mStreamingEngine in create and destroy, as well as frame pushes, token
     * renewal, encoder reconfiguration, mLastFrame in the refresh runnable and the client send
     * loop. Paths that first test mEngineReady without the lock still re-check mStreamingEngine
     * for null inside it, because destroy nulls the engine while holding this lock.
     */
    private final Object mEngineLock = new Object();
    private int mRotation = ScreenUtils.getOrientation();
    /**
     * Integer division gives 1000 / 20 = 50 ms. When no new raw frame arrives within 50 ms,
     * mRefreshRunnable pushes the last one again, so a still screen keeps sending about 20 frames
     * per second.
     */
    private static final long UPDATE_SCREEN_PERIOD = 1000 / 20;
    /**
     * Integer division gives 1000 / 29 = 34 ms, not 34.48. This is the delay mRepaintRunnable uses
     * to re-arm itself for encoded AVC or HEVC capture.
     */
    private static final long REPAINT_SCREEN_PERIOD = 1000 / 29;
    /**
     * Host nodes start no capture in init, never set a target resolution in createStreamingEngine
     * or updateVideoProfile, send the app SEI straight to the engine, and are the only nodes that
     * number CMD_MSGSDK messages with mTrackSequence.
     */
    private boolean mIsHost;
    private StreamManager mStreamManager;
    /**
     * Set to true only as the last step of createStreamingEngine, and cleared as the first step of
     * destroyStreamingEngine. It is volatile so that push, token and message paths on other
     * threads see the change before they take mEngineLock.
     */
    private volatile boolean mEngineReady = false;
    /**
     * startPush sets this to true. The first frame pushed on the main room while the engine is
     * ready clears it and fires the first-frame reports, so those reports go out once per
     * startPush.
     */
    private volatile boolean mFirstFrame;
    /**
     * Holds the latest raw-format frame so that mRefreshRunnable can send it again.
     * updateVideoProfile clears it so that a frame at the old size is not re-sent, and destroy
     * clears it too.
     */
    private GameVideoFrame mLastFrame = null;
    /**
     * Wall-clock time of the last SEI build. videoFrameAddSei and generateSei both read and
     * overwrite it, so the interval passed to the delay test is measured from whichever of the two
     * ran last.
     */
    private long mLastFrameTime = 0;
    /**
     * While this is true and the config disables black-frame pushing, ignoreBlackFrame drops
     * frames that the capture reports as black. The first frame that passes the check clears it.
     * createStreamingEngine, muteStream and onAppLaunched can set it again.
     */
    private volatile boolean mIsBlackFrame = true;
    private volatile boolean isUserFramePushed = false;
    /**
     * startPush sets this to true after joinRoom. stopPush and muteStream(true) clear it. While it
     * is false, pushVideoFrame returns before sending anything.
     */
    private volatile boolean mHasPushStream = false;
    /**
     * Raised by updateVideoProfile for the time the capture is stopped and reconfigured, and
     * lowered in its finally block. pushVideoFrame drops frames while it is raised.
     */
    private volatile boolean mPausePushStream = false;
    private boolean isMainRoom = false;
    private RoomInfo mRoomInfo = new RoomInfo();
    private final Handler mHandler;
    private StreamingConfig mStreamingConfig;
    private ClarityManager mClarityManager = new ClarityManager();
    /**
     * A value of -1 means no clarity has been chosen yet. init loads it from the config.
     * selectClarity writes it only while it is still negative, and sets it back to -1 when a
     * resolution mode of 2 or 6 replaces the clarity's size. Clarity events store the index they
     * settle on.
     */
    private int mClarityIndex = -1;
    private VideoConfigManager mVideoConfigManager = new VideoConfigManager();
    /**
     * selectClarity sets this to true for an index of 0 or below. While it is true, and the system
     * property read in onClarityIndexEvent is not "1", clarity requests go through updateClarity,
     * which changes only the bitrate.
     */
    private boolean mUseDefaultClarityList = true;
    /**
     * The next receipt sequence number for host CMD_MSGSDK sends. It starts at 1, grows by one per
     * recipient, and nothing resets it. Every other send uses sequence 0.
     */
    private long mTrackSequence = 1;
    private IFrameCapture mFrameCapture;
    /**
     * Stays 0 on host nodes, because only initAndStartFrameCapture assigns it. All capture-type
     * checks read it through getCaptureType.
     */
    private int mCaptureType = 0;
    /**
     * Created only in initAndStartFrameCapture, so it stays null on host nodes, and destroy sets
     * it back to null. Every use is therefore null-checked.
     */
    private StreamStatistics mStreamStatistics;
    private boolean mFirstAudioFrame = false;
    /**
     * onAppLaunched arms this flag. The next raw or OES frame that is not dropped as black calls
     * StreamManager.onFirstNoBlackFrame once and disarms it.
     */
    private boolean mAppLaunched = false;

    /**
     * Result codes placed in the "result" field of replies to clients. The clarity branch for one
     * particular package id also sends the literal 2 after a successful bitrate change.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_PARAMETER_ERROR = 2;

    /**
     * Only stores its collaborators. mHandler runs the refresh and repaint runnables and the
     * clarity and streaming-parameter handlers. Nothing is usable until init has run.
     */
    public StreamNode(Handler handler, StreamManager manager, boolean isHosted) {
        mHandler = handler;
        mStreamManager = manager;
        mIsHost = isHosted;
    }

    /**
     * Always returns true. The capture is started here, before any engine exists, so that
     * createStreamingEngine can take the hardware context from it.
     */
    public boolean init(Context context, StreamingConfig config, RoomInfo roomInfo,
            boolean isMainRoom) {
        MonitorEngineHelper.initStreamEngine(roomInfo.appId, roomInfo.roomId, roomInfo.podUserId);
        MonitorEngineHelper.reportStreamCreateEngine(roomInfo.roomId);
        mContext = context;
        mStreamingConfig = config;
        TAG += "[" + roomInfo.roomId + "]";
        mRoomInfo = roomInfo;
        this.isMainRoom = isMainRoom;
        ALogUtil.i(TAG, "init ,setExCaptureType " + mStreamingConfig.mExCaptureType + " ,isbtd2:"
                + config.mIsBTD2 + " ,max_bitrate:" + config.mMaxBitrate + " ,clarity_index:"
                + mStreamingConfig.mInitClarityId);
        // The list is rebuilt and reset before the config-specific clarity entries are applied, so
        // a node that is initialised again does not keep entries from a previous room.
        mClarityManager.initList();
        mClarityManager.reset();
        mClarityIndex = -1;

        FrameCaptureFactory.setExCaptureType(mStreamingConfig.mExCaptureType);

        // Only non-host nodes own a capture. On host nodes mFrameCapture stays null, so every
        // later capture call is skipped.
        if (!mIsHost) {
            initAndStartFrameCapture(mRoomInfo.roomId);
        }
        // The encode percentages and the bitrate cap must be in place before selectClarity runs,
        // because selectClarity goes through updateVideoProfile, which builds the target stream
        // description from them.
        mVideoConfigManager.setEncodeInfo(config.mMinBitratePer, config.mH265BitratePer);
        mClarityManager.mMaxBitrate = config.mMaxBitrate;
        if (config.mIsBTD2) {
            ALogUtil.i(TAG, "init setClarityInfos Ex");
            mClarityManager.setClarityInfosExBTD2();
        } else {
            if (config.mClarityInfoList != null) {
                mClarityManager.setClarityInfos(config.mClarityInfoList);
            }
        }
        // The initial clarity is applied after the clarity list and the bitrate cap are set, so
        // selectClarity looks up the index in the list the config chose.
        mClarityIndex = mStreamingConfig.mInitClarityId;
        // The engine is not ready at this point, so updateVideoProfile only records the target
        // values, restarts the capture and returns false, and StreamManager is not told of a
        // clarity change here. startPush later sends these targets to the engine through
        // getTargetStreamDsp.
        selectClarity(mClarityIndex, mStreamingConfig.mInitFps, mStreamingConfig.mInitBitrate);

        return true;
    }

    /**
     * Returns without doing anything when there is no engine. The encoder configuration and the
     * rotation are both sent before joinRoom, so the stream starts with the current target size,
     * rate and orientation.
     */
    public void startPush() {
        if (mStreamingEngine == null) {
            ALogUtil.e(TAG, "startPush error engine is null");
            return;
        }
        // When this node is already pushing it first calls stopPush. Inside createStreamingEngine
        // mEngineReady is still false, so that stopPush only clears the flag and does not call
        // leaveRoom.
        if (mHasPushStream) {
            stopPush();
        }
        List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
        videoStreamDescriptions.add(mVideoConfigManager.getTargetStreamDsp());
        setVideoEncodeConfigure(videoStreamDescriptions);
        mFirstFrame = true;
        reportStartPush();
        ALogUtil.i(TAG, "joinChannel userId = " + mRoomInfo.podUserId + " roomId = " + mRoomInfo.roomId);
        boolean needAutoPublish = true;

        mStreamingEngine.changeRotation(mRotation);
        MonitorEngineHelper.reportStreamJoinRoom(mRoomInfo.roomId);
        // The last argument is true only for surface-texture-encoder capture. The auto-publish
        // flag passed here is always true.
        mStreamingEngine.joinRoom(mRoomInfo.roomId, mRoomInfo.token, mRoomInfo.podUserId,
                needAutoPublish, getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER);
        mHasPushStream = true;
        reportPodJoinRoom(mRoomInfo.token, getCaptureType(), mRotation);
        ALogUtil.i(TAG, "startPush roomId = " + mRoomInfo.roomId + " podUserId = " + mRoomInfo.podUserId + " mRotation = " + mRotation);
    }

    /**
     * The flag is cleared before the ready check, so frame pushing stops even when the engine is
     * not ready and leaveRoom is skipped.
     */
    public void stopPush() {
        ALogUtil.i(TAG, "stopPush mEngineReady:" + mEngineReady);
        mHasPushStream = false;
        if (!mEngineReady) {
            return;
        }
        if (mStreamingEngine != null) {
            mStreamingEngine.leaveRoom();
        }
    }

    /**
     * Returns 0 without calling the engine when it is not ready or is null. Otherwise it returns
     * whatever renewToken returns, with the call made under mEngineLock so that destroy cannot
     * null the engine in the middle of it.
     */
    public int refreshToken(String token) {
        int refreshResult = 0;
        if (!mEngineReady) {
            return refreshResult;
        } else {
            synchronized (mEngineLock) {
                if (mStreamingEngine != null) {
                    refreshResult = mStreamingEngine.renewToken(token);
                }
            }
        }

        return refreshResult;
    }

    public void publish(boolean nativePublish) {
        ALogUtil.i(TAG, "publish " + nativePublish);
        if (mStreamingEngine != null) {
            mStreamingEngine.publish(nativePublish);
        }
    }

    /**
     * Returns the engine result for the given user id, or 0 when the engine is missing or not
     * ready, in which case the message is only logged as an error. With a null id, each user in
     * mClientUserList gets the message first with the same sequence, and the result returned is
     * that of the final null-id call.
     */
    public long sendMessage(String userId, String message, long sequence) {
        if (mStreamingEngine != null && mEngineReady) {
            if (userId == null) {
                for (String uid : mRoomInfo.mClientUserList) {
                    ALogUtil.i(TAG, " uid is null , broadcast to " + uid);
                    mStreamingEngine.sendMessage(uid, message, sequence);
                }
            }
            return mStreamingEngine.sendMessage(userId, message, sequence);
        } else {
            ALogUtil.e(TAG, "sendMessage err ");
        }
        return 0;
    }

    /**
     * Returns 0 without sending anything when the engine is missing or not ready.
     */
    public long sendBinaryMessage(String userId, byte[] message) {
        if (mStreamingEngine != null && mEngineReady) {
            // As sendMessage: a null user id sends to every known client, then makes the null call.
            if (userId == null) {
                for (String uid : mRoomInfo.mClientUserList) {
                    mStreamingEngine.sendBinaryMessage(uid, message);
                }
            }
            return mStreamingEngine.sendBinaryMessage(userId, message);
        }
        return 0;
    }

    /**
     * The call is forwarded by name through callFun, so the array has to keep the order stream
     * info, sink, mirror mode. Sinks set before createStreamingEngine are dropped.
     */
    public void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink videoSink,
            int videoRenderMirrorMode) {
        ALogUtil.i(TAG, "setupRemoteVideoSink " + videoSink);
        if (mStreamingEngine != null) {
            mStreamingEngine.callFun("setupRemoteVideoSink",
                    new Object[] {streamInfo, videoSink, videoRenderMirrorMode});
        }
    }

    /**
     * Like setupRemoteVideoSink, this forwards by name. The argument order sink, channel, sample
     * rate is part of the contract, and calls made before the engine exists are lost.
     */
    public void setupAudioSink(GameAudioSink audioFrameSink, GameAudioChannel audioRenderDataChannel,
            GameAudioSampleRate audioRenderDataSampleRate) {
        ALogUtil.i(TAG, "GameAudioSink " + audioFrameSink);
        if (mStreamingEngine != null) {
            mStreamingEngine.callFun("setupAudioSink", new Object[] {audioFrameSink, audioRenderDataChannel,
                audioRenderDataSampleRate});
        }
    }

    /**
     * Returns false until the engine is ready. The first audio frame is reported to monitoring
     * only once, since nothing in this class clears mFirstAudioFrame again, and not even after
     * destroyStreamingEngine.
     */
    public boolean pushAudioFrame(GameAudioFrame frame, long timestampMs) {
        if (!mEngineReady) {
            return false;
        } else {
            synchronized (mEngineLock) {
                if (mStreamingEngine != null) {
                    if (!mFirstAudioFrame) {
                        mFirstAudioFrame = true;
                        MonitorEngineHelper.reportStreamFirstAudioFrame(mRoomInfo.roomId,
                                mRoomInfo.podUserId);
                        ALogUtil.i(TAG, "push first AudioFrame");
                    }
                    return mStreamingEngine.pushAudioFrame(frame);
                }
            }
        }
        return false;
    }

    /**
     * Only the first description is recorded as the statistics target. The engine's return value
     * is passed back, and updateVideoProfile counts 0 as success. When no engine exists the method
     * also returns 0, but nothing is sent.
     */
    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions) {
        if (mStreamingEngine != null) {
            if (!videoStreamDescriptions.isEmpty() && mStreamStatistics != null) {
                mStreamStatistics.setTargetInfo(videoStreamDescriptions.get(0).width,
                        videoStreamDescriptions.get(0).height,
                        videoStreamDescriptions.get(0).maxKbps,
                        videoStreamDescriptions.get(0).minKbps,
                        videoStreamDescriptions.get(0).frameRate);
            }
            return mStreamingEngine.setVideoEncodeConfigure(videoStreamDescriptions);
        } else {
            ALogUtil.i(TAG, "setVideoEncodeConfigure failed");
        }

        return 0;
    }

    /**
     * Fails when the engine is not ready or missing. Muting clears mHasPushStream, so video frames
     * stop here before they reach the engine. Unmuting sets mIsBlackFrame, so black frames are
     * filtered again until a non-black one passes. The result is false if either the video mute or
     * the audio mute returns nonzero.
     */
    public boolean muteStream(boolean bMute) {
        ALogUtil.i(TAG, "muteStream " + bMute);
        boolean result = true;
        if (!mEngineReady) {
            return false;
        }
        if (mStreamingEngine == null) {
            return false;
        }

        mHasPushStream = !bMute;
        mIsBlackFrame = !bMute;
        synchronized (mEngineLock) {
            if (mStreamingEngine.muteLocalVideoStream(bMute) != 0) {
                result = false;
            }
            if (mStreamingEngine.muteLocalAudioStream(bMute) != 0) {
                result = false;
            }
        }
        // After the mute change, encoder capture receives two encoder settings in a row, the
        // second one built from the configured codec and encoder parameters. Every other capture
        // type calls SurfaceControl.repaintEverything instead.
        if (getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
            if (mFrameCapture != null) {
                mFrameCapture.setEncoderParameter(new EncoderSetting(true));
                mFrameCapture.setEncoderParameter(new EncoderSetting(mStreamingConfig.mWebVideoCodec, mStreamingConfig.mEncoderPar));
            }
        } else {
            SurfaceControl.repaintEverything();
        }
        return result;
    }

    /**
     * The flag is inverted for the engine, so publishing means muteLocalAudioStream(false). The
     * method returns true only when the engine reports 0.
     */
    public boolean publishAudioStream(boolean nativePublish) {
        ALogUtil.i(TAG, "publishAudioStream " + nativePublish);
        return mStreamingEngine.muteLocalAudioStream(!nativePublish) == 0;
    }

    public void setRTCAudioEventListener(RTCAudioEventListener rtcAudioEventListener,
            GameAudioChannel audioFrameSourceChannel, GameAudioSampleRate audioFrameSourceSampleRate) {
        ALogUtil.i(TAG, "setRTCAudioEventListener " + rtcAudioEventListener + " channel:" + audioFrameSourceChannel +
                " sampleRate:" + audioFrameSourceSampleRate);
        if (mStreamingEngine != null) {
            mStreamingEngine.setRTCAudioEventListener(rtcAudioEventListener, audioFrameSourceChannel,
                    audioFrameSourceSampleRate);
        }

    }

    public void setRTCVideoEventListener(RTCVideoEventListener rtcVideoEventListener) {
        ALogUtil.i(TAG, "setRTCVideoEventListener " + rtcVideoEventListener);
        if (mStreamingEngine != null) {
            mStreamingEngine.setRTCVideoEventListener(rtcVideoEventListener);
        }
    }

    /**
     * Returns false only when engine init fails. In that case the engine is set back to null so a
     * later call can try again. Everything after creation runs on every successful call, even when
     * the engine already existed: the black-frame reset, remote stream setup, startPush, remote
     * mute and minimum render fps.
     */
    public boolean createStreamingEngine(EngineFactory.EngineType type) {
        int clarityFps = mStreamingConfig.mInitFps;
        int clarityKbps = mStreamingConfig.mInitBitrate;

        // A positive clarity index that is found in the list supplies the target fps and kbps,
        // unless the config asks for its own values. It supplies the resolution only on non-host
        // nodes without NVHWC RGBA capture. The BTD2 config skips this block entirely.
        if (mClarityIndex > 0 && !mStreamingConfig.mIsBTD2) {
            ClarityInfo clarityInfo = mClarityManager.getClarityInfo(mClarityIndex);
            if (clarityInfo != null) {
                if (!mStreamingConfig.mExpectFpsKbps) {
                    mVideoConfigManager.setTargetFps(clarityInfo.fps);
                    mVideoConfigManager.setTargetKbps(clarityInfo.kbps);
                }
                if (!mIsHost && getCaptureType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
                    mVideoConfigManager.setTargetResolution(clarityInfo.width, clarityInfo.height);
                }
                if (mStreamingConfig.mExpectWidth > 0 && mStreamingConfig.mExpectHeight > 0) {
                    mVideoConfigManager.setExpectResolution(mStreamingConfig.mExpectWidth,
                            mStreamingConfig.mExpectHeight);
                }
            }
        }

        // This runs whether or not the clarity block ran, so an expected width and height in the
        // config always end up recorded.
        if (mStreamingConfig.mExpectWidth > 0 && mStreamingConfig.mExpectHeight > 0) {
            mVideoConfigManager.setExpectResolution(mStreamingConfig.mExpectWidth, mStreamingConfig.mExpectHeight);
        }

        // The configured rate always starts from the config's initial fps and bitrate, and is not
        // forced. The two checks below fill in only targets that are still 0. For example, with no
        // usable clarity and mInitFps 30, a target fps of 0 becomes 30.
        mVideoConfigManager.setConfigureFpsKbps(clarityFps, clarityKbps, false);
        if (mVideoConfigManager.getTargetFps() == 0) {
            mVideoConfigManager.setTargetFps(clarityFps);
        }
        if (mVideoConfigManager.getTargetKbps() == 0) {
            mVideoConfigManager.setTargetKbps(clarityKbps);
        }

        synchronized (mEngineLock) {
            ALogUtil.i(TAG, "createRtcEngine " + " fps:" + clarityFps + " kbps:" + clarityKbps +
                    " podid: rtcVersion = " + RTCVideo.getSDKVersion()
                    + " mClarityIndex:" + mClarityIndex + " capture:" + mFrameCapture);

            // A new engine is created only when none exists, which prevents a second engine from
            // being built and its predecessor from being lost.
            if (mStreamingEngine == null) {
                HWDeviceContext hwDeviceContext = new HWDeviceContext();
                // The hardware context is filled from the capture so that the engine receives it
                // at init. Host nodes have no capture and pass an empty context.
                if (mFrameCapture != null) {
                    mFrameCapture.getHwContext(hwDeviceContext);
                }
                mStreamingEngine = EngineFactory.createStreamingEngine(type);

                Map<String, Object> engineParameters = new HashMap<>();
                engineParameters.put("min_qp", mStreamingConfig.mMinQP);           //设置最小qp阈值
                engineParameters.put("max_qp", mStreamingConfig.mMaxQP);           //设置最大qp阈值
                engineParameters.put("playout_min", mStreamingConfig.mPlayoutMinMs);//设置最小playout缓存ms
                engineParameters.put("playout_max", mStreamingConfig.mPlayoutMaxMs);//设置最大playout缓存ms
                engineParameters.put("encode_name", mStreamingConfig.mVideoStandard);   //编码格式
                engineParameters.put("expected_idc", mStreamingConfig.mRtcExpectIDC);
                engineParameters.put("business_id", mStreamingConfig.mRtcBusiness);  //设置业务id
                engineParameters.put("device_id", mStreamingConfig.mRTCDeviceId);     //设置设备id
                engineParameters.put("ip", mStreamingConfig.mWebTransportEndPointIp);    //设置流端ip地址
                engineParameters.put("port", mStreamingConfig.mWebTransportEndPointPort);  //设置端口
                engineParameters.put("rtcab_config", mStreamingConfig.mRtcAbLabel);
                engineParameters.put("session_id", mRoomInfo.roomId);
                ALogUtil.i(TAG, "init parameter  min_qp " + mStreamingConfig.mMinQP +
                        " max_qp " + mStreamingConfig.mMaxQP + " encode_name " + mStreamingConfig.mVideoStandard +
                         " device_id " + mStreamingConfig.mRTCDeviceId + " ip " + mStreamingConfig.mWebTransportEndPointIp +
                         " port " + mStreamingConfig.mWebTransportEndPointPort + " bid " + mStreamingConfig.mRtcBusiness);
                // A negative init result is treated as failure. The parameter map carries the QP
                // bounds, playout window, codec name, endpoint and session id as the engine
                // expects them.
                if (mStreamingEngine.init(mContext, mRoomInfo.appId, hwDeviceContext, this, engineParameters, mStreamingConfig) < 0) {
                    ALogUtil.i(TAG, "streamingengine  init error ");
                    mStreamingEngine = null;
                    return false;
                }
                // StreamManager hears the target fps and kbps once, at the moment a new engine is
                // initialised.
                mStreamManager.onClarityChanged(mRoomInfo.roomId, mVideoConfigManager.getTargetFps(), mVideoConfigManager.getTargetKbps());
            } else {
                ALogUtil.i(TAG, "streamingEngine not is null !!!");
            }

            // Re-arms the black-frame filter for the new session, so that black frames the capture
            // produces after the engine starts are not pushed.
            if (mStreamingConfig.mDisablePushBlackFrame) {
                mIsBlackFrame = true;
            }
            isUserFramePushed = false;
            boolean enableCamera = AppConfigManager.getInstance().mEnableCamera;
            boolean enableMic = AppConfigManager.getInstance().mEnableMic;
            // Auto-subscribe is touched only when the camera or the mic is enabled. The remote
            // mutes below are applied after startPush so that they hold for the room that was just
            // joined.
            enableRemoteStreams(enableCamera, enableMic);

            mStreamingEngine.callFun("remoteCameraMicCtl", new Object[]{enableCamera, enableMic});

            startPush();

            // 同步本地设置订阅设置
            mStreamingEngine.muteRemoteVideoStream(!enableCamera);
            mStreamingEngine.muteRemoteAudioStream(!enableMic);

            mStreamingEngine.setMinRenderFps(mStreamingConfig.mTargetMinFps);

            // Marked ready only after joinRoom and the remote settings, so lock-free checks in the
            // push, token and message paths stay closed until the room has been joined.
            mEngineReady = true;

            return true;
        }
    }

    /**
     * When both the camera and the mic are disabled, auto-subscribe is left as it was. Otherwise
     * it is switched on for non-host nodes and off for host nodes.
     */
    private void enableRemoteStreams(boolean enableCamera, boolean enableMic) {
        if (enableCamera || enableMic) {
            ALogUtil.i(TAG, "enableRemoteStreams: " + enableCamera + ", " + enableMic);
        } else {
            return;
        }

        if (mStreamingEngine != null) {
            mStreamingEngine.enableAutoSubscribe(!mIsHost);
        }
    }

    /**
     * Clears mEngineReady before taking the lock, so concurrent push paths give up early. When no
     * engine exists it returns at once, before the user list, clarity state, capture and scheduled
     * runnables are reset.
     */
    public void destroyStreamingEngine() {
        mEngineReady = false;
        ALogUtil.i(TAG, "destroyStreamingEngine start");
        synchronized (mEngineLock) {
            ALogUtil.i(TAG, "destroyRtcEngine: mStreamingEngine=" + mStreamingEngine);
            if (mStreamingEngine == null) {
                return;
            }
            reportDestroy();
            if (mStreamingEngine != null) {
                mStreamingEngine.callFun("remoteCameraMicCtl", new Object[]{
                    false, false
                });
                // The remote camera and mic control is sent as off before unint, and the reference
                // is nulled while still under mEngineLock.
                mStreamingEngine.unint();
                mStreamingEngine = null;
            }
        }
        mRoomInfo.mClientUserList.clear();
        mVideoConfigManager.reset();
        mClarityManager.reset();
        mClarityIndex = -1;
        if (mStreamStatistics != null) {
            mStreamStatistics.clear();
            mStreamStatistics = null;
        }

        if (mFrameCapture != null) {
            mFrameCapture.stop();
            // NVHWC RGBA captures are stopped but not released here. Every capture is handed back
            // to FrameCaptureFactory under this room id and capture type.
            if (getCaptureType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
                mFrameCapture.release();
            }
            FrameCaptureFactory.releaseFrameCapture(mRoomInfo.roomId, mCaptureType);
            mFrameCapture = null;
        }

        if (mHandler != null) {
            // On API 29 and later, hasCallbacks lets the loop repeat until nothing of either
            // runnable is pending. Earlier versions lack that method and make a single
            // removeCallbacks call, which drops every pending post of that runnable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                while (mHandler.hasCallbacks(mRefreshRunnable)) {
                    mHandler.removeCallbacks(mRefreshRunnable);
                }
                while (mHandler.hasCallbacks(mRepaintRunnable)) {
                    mHandler.removeCallbacks(mRepaintRunnable);
                }
            } else {
                mHandler.removeCallbacks(mRefreshRunnable);
                mHandler.removeCallbacks(mRepaintRunnable);
            }
        }
        mLastFrame = null;
        ALogUtil.i(TAG, "destroyStreamingEngine end");
    }

    /**
     * Returns -1 when there is no engine. Otherwise the callFun result is cast and unboxed to int.
     */
    public int pullExternalAudioFrame(GameAudioFrame frame) {
        int ret = -1;
        if (mStreamingEngine != null) {
            return (int) mStreamingEngine.callFun("pullExternalAudioFrame", new Object[] {frame});
        }
        return ret;
    }


    public IStreamingEngine getStreamEngine() {
        return mStreamingEngine;
    }

    /**
     * Reconfigures the encoder and the capture only when the rotation actually changes, but always
     * stores it and forwards it to the engine. Surface-texture-encoder capture is resized from the
     * new stream description. Other types use the target width and height.
     */
    public void changeRotation(int rotation) {
        ALogUtil.i(TAG, "changeRotation " + rotation);
        if (rotation != mRotation) {
            mVideoConfigManager.setVideoOrientation(rotation);
            List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
            videoStreamDescriptions.add(mVideoConfigManager.getTargetStreamDsp());
            synchronized (mEngineLock) {
                setVideoEncodeConfigure(videoStreamDescriptions);
            }
            ALogUtil.i(TAG, "changeRotation captureType:" + getCaptureType());
            if (mFrameCapture != null) {
                if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                    mFrameCapture.updateResolution(mVideoConfigManager.getTargetWidth(), mVideoConfigManager.getTargetHeight());
                } else {
                    CaptureConfigure.VideoStreamDescription description = mVideoConfigManager.getTargetStreamDsp();
                    mFrameCapture.updateResolution(description.width, description.height);
                    ALogUtil.i(TAG, "changeRotation updateResolution width:" + description.width + " height:" + description.height);
                }
                // The oversize is passed as 0 by 0, while the current crop setting and locked
                // orientation are re-sent so the capture applies them to the new size.
                mFrameCapture.changeOversize(0, 0, mVideoConfigManager.getCrop() ? 1 : 0, mVideoConfigManager.getLockOrientation());
            }
        }
        mRotation = rotation;
        if (mStreamingEngine != null) {
            mStreamingEngine.changeRotation(rotation);
        }
    }

    /**
     * The base type is NVHWC RGBA for NV cards, otherwise surface texture to YUV, and the factory
     * may adjust it by board generation. The multi-room rule comes next. The media provider
     * string, when it equals the literal shown, wins last. Statistics are created even when the
     * factory returns no capture.
     */
    private void initAndStartFrameCapture(String roomId) {
        int targetCaptureType = FrameCaptureFactory.selectCaptureType(
                mStreamingConfig.mIsNvCard ? FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA : FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV,
                mStreamingConfig.mBoardCard2Gen);
        targetCaptureType = selectMultiRoomCaptureType(targetCaptureType);
        if (Objects.equals(mStreamingConfig.mMediaProvider, "llama")) {
            targetCaptureType = FrameCaptureFactory.TYPE_SURFACE_TEXTURE;
        }
        ALogUtil.i(TAG, "initAndStartFrameCapture  target " + targetCaptureType + " room:" + roomId);
        mFrameCapture = FrameCaptureFactory.getFrameCapture(targetCaptureType, roomId, this);
        MonitorCaptureVideoHelper.getInstance().setCaptureReportInterval(mStreamingConfig.mCaptureReportInterval);
        mStreamStatistics = MonitorCaptureVideoHelper.getInstance().createStreamStatistics(roomId, targetCaptureType);
        mCaptureType = targetCaptureType;
        // Only the main room records its capture type in the factory as the global one.
        if (isMainRoom) {
            FrameCaptureFactory.setFrameCaptureType(targetCaptureType);
        }

        // The factory has no capture for a multi-room type 9 that nobody registered.
        if (mFrameCapture != null) {
            mFrameCapture.setStreamStatistics(mStreamStatistics);
            mFrameCapture.init(mContext, this);
            mFrameCapture.enableRotation(FrameCaptureFactory.isEnableRotation());
            mFrameCapture.enableSharpen(mStreamingConfig.mEnableSharpen, mStreamingConfig.mSharpnessJsonStr);

            mFrameCapture.start();
        }
    }

    /**
     * Applies only in multi-player mode. For example, with mode 0 the main room keeps its base
     * type and every other room switches to TYPE_GAME_SURFACE. Mode 1 switches every room. Any
     * other mode, and single-player mode, leaves the type unchanged.
     */
    private int selectMultiRoomCaptureType(int captureType) {

        if (mStreamManager.isMultiPlayerMode()) {
            ALogUtil.i(TAG, " selectMultiRoomCaptureType mode " + mStreamingConfig.mMultiRoomPushStreamMode);
            switch (mStreamingConfig.mMultiRoomPushStreamMode) {
                case 0:
                    if (!isMainRoom) {
                        captureType = FrameCaptureFactory.TYPE_GAME_SURFACE;
                    }
                    break;
                case 1:
                    captureType = FrameCaptureFactory.TYPE_GAME_SURFACE;
                    break;
                default:
                    break;
            }
        }

        ALogUtil.i(TAG, " selectMultiRoomCaptureType " + captureType);
        return captureType;
    }

    public void fixedRotation(boolean isFixedRotation) {
        if (mFrameCapture != null) {
            mFrameCapture.fixedRotation(isFixedRotation);
        }
    }

    public void enableRotation(boolean isEnableRotation) {
        if (mFrameCapture != null) {
            mFrameCapture.enableRotation(isEnableRotation);
        }
    }

    /**
     * Surface-texture-encoder capture ignores the given size and takes the current target stream
     * description instead, so the capture stays in step with the encoder settings.
     */
    public void updateResolution(int width, int height) {
        ALogUtil.i(TAG, "updateResolution " + width + "x" + " capture_type " + getCaptureType());
        if (mFrameCapture != null) {
            CaptureConfigure.VideoStreamDescription description = mVideoConfigManager.getTargetStreamDsp();
            if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                mFrameCapture.updateResolution(width, height);
            } else {
                mFrameCapture.updateResolution(description.width, description.height);
            }
        }
    }

    /**
     * Records the crop info first, so that both the capture call and the encoder description built
     * afterwards use the new crop and lock-orientation values.
     */
    public void changeOversize(int widthOverSize, int heightOverSize) {
        ALogUtil.i(TAG, "changeOversize " + widthOverSize + "x" + heightOverSize + " crop:" + mStreamingConfig.mCropMode);
        mVideoConfigManager.setVideoCropInfo(widthOverSize, heightOverSize, mStreamingConfig.mCropMode);
        if (mFrameCapture != null) {
            mFrameCapture.changeOversize(widthOverSize, heightOverSize, mVideoConfigManager.getCrop() ? 1 : 0, mVideoConfigManager.getLockOrientation());
        }
        synchronized (mEngineLock) {
            if (mStreamingEngine != null) {
                List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
                videoStreamDescriptions.add(mVideoConfigManager.getTargetStreamDsp());
                setVideoEncodeConfigure(videoStreamDescriptions);
            }
        }
    }

    /**
     * Checks run in this order under mEngineLock: engine present, frame non-null, pushing and not
     * paused. SEI is attached even when the engine is not ready yet. A false result from the
     * engine is reported as a lost frame. Any exception is printed and the frame is dropped.
     */
    private void pushVideoFrame(GameVideoFrame frame) {
        synchronized (mEngineLock) {
            if (mStreamingEngine == null) {
                return;
            }

            boolean result = false;
            if (frame == null) {
                return;
            }

            if (!mHasPushStream || mPausePushStream)
                return;

            videoFrameAddSei(frame);
            try {
                if (mEngineReady) {
                    // Only the main room fires the first-frame callback and its two reports, once
                    // after each startPush.
                    if (mFirstFrame && isMainRoom) {
                        mFirstFrame = false;

                        mStreamManager.onFirstVideoFramePushed(mRoomInfo.roomId);
                        reportPodFirstFramePushed();
                        MonitorEngineHelper.reportStreamFirstVideoFrame(mRoomInfo.roomId, mRoomInfo.podUserId);
                    }
                    result = mStreamingEngine.pushVideoFrame(frame);

                    if (result) {
                        if (!isUserFramePushed) {
                            isUserFramePushed = true;
                        }
                        if (mStreamStatistics != null) {
                            mStreamStatistics.onPushFrame(frame.stride, frame.height);
                        }
                    } else {
                        reportLostVideoFrame();
                        ALogUtil.e(TAG, "lost a frame......");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getCaptureType() {
        return mCaptureType;
    }

    public boolean isHasPushStream() {
        return mHasPushStream;
    }

    /**
     * For example, with black-frame pushing disabled, the filter armed, prelauncher off and a
     * frame the capture reports as black, the frame is dropped. The first frame that passes, or
     * any frame while prelauncher is on, disarms the filter, after which no frame is checked.
     */
    private boolean ignoreBlackFrame(GameVideoFrame frame) {
        if (mStreamingConfig != null && mStreamingConfig.mDisablePushBlackFrame && mIsBlackFrame) {
            if (!mStreamingConfig.getBizConfig().mPreLauncher && mFrameCapture.isBlackFrame(frame)) {
                ALogUtil.d(TAG, "ignore black frame ......");
                return true;
            }
            mIsBlackFrame = false;
        }

        return false;
    }

    /**
     * Repeats the last raw frame with fresh timestamps. Going back through onFrameAvailable
     * re-posts this runnable 50 ms later, so the frame repeats until a new one arrives.
     * Texture-format frames are never repeated. The call re-enters mEngineLock inside
     * pushVideoFrame, which Java monitors allow.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEngineReady) {
                synchronized (mEngineLock) {
                    if ((mLastFrame != null) && (mLastFrame.format != GameVideoFrame.PixelFormat.TEXTURE_OES)
                            && (mLastFrame.format != GameVideoFrame.PixelFormat.TEXTURE_2D)) {
                        // Capture type 10 keeps whatever rotation the frame already carries.
                        if (getCaptureType() != FrameCaptureFactory.TYPE_STREAMING_SDK) {
                            mLastFrame.rotation = mStreamManager.getFrameRotation();
                        }
                        // Milliseconds times TimeUnit.MILLISECONDS.toNanos(1), which is 1,000,000,
                        // gives nanoseconds. For example, 1,000 ms becomes 1,000,000,000 ns.
                        mLastFrame.timestamp = System.currentTimeMillis() * TimeUnit.MILLISECONDS.toNanos(1);
                        mLastFrame.mSeiDetectId = 0;   //非用户帧会有脏数据
                        mLastFrame.mPodCapFrameNano = System.nanoTime();
                        mLastFrame.mPodRgb2YuvBeginNano = System.nanoTime();
                        mLastFrame.mPodRgb2YuvEndNano = System.nanoTime();
                        onFrameAvailable(mLastFrame);
                        if (mStreamStatistics != null) {
                            mStreamStatistics.onDuplicateFrame();
                        }
                    }
                }
            }
        }
    };

    /**
     * Used for AVC and HEVC capture. It repaints under mEngineLock and re-posts itself every 34 ms
     * while the engine is ready and a capture exists. Each new encoded frame moves the next run
     * back by removing and re-posting it.
     */
    private final Runnable mRepaintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEngineReady) {
                synchronized (mEngineLock) {
                    SurfaceControl.repaintEverything();
                    if (mStreamStatistics != null) {
                        mStreamStatistics.onDuplicateFrame();
                    }
                }

                if (mFrameCapture != null) {
                    mHandler.postDelayed(mRepaintRunnable, REPAINT_SCREEN_PERIOD);
                }
            }
        }
    };

    public RoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    /**
     * Only a numeric "check_id" inside a non-null "extra_data" object reaches the delay test.
     * Malformed JSON is printed and ignored.
     */
    private void onTouchEvent(String eventData) {
        try {
            JSONObject eventObject = new JSONObject(eventData);
            if (eventObject.has("extra_data") && !eventObject.isNull("extra_data")) {
                JSONObject extraObject = eventObject.getJSONObject("extra_data");
                if (extraObject.has("check_id") && !extraObject.isNull("check_id")) {
                    int checkid = extraObject.getInt("check_id");
                    mDelayTest.offer(checkid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing for the two surface-texture capture types. The interval is 0 on the first call.
     * After that it is the time since the last SEI build: a build at 1,000 ms followed by one at
     * 1,033 ms passes 33. The old extentData is cleared first, because repeated frames are reused
     * objects.
     */
    public void videoFrameAddSei(GameVideoFrame frame) {
        if (getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE
                || getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV) {
            return;
        }
        long currentTimeMillis = 0L;
        if (mLastFrameTime != 0) {
            currentTimeMillis = System.currentTimeMillis() - mLastFrameTime;
        }
        mLastFrameTime = System.currentTimeMillis();
        frame.extentData = null;
        boolean netTestSEI = mNetTest.getNetTestSEI();
        JSONObject jsonObject = null;
        try {
            // A pending network test takes priority over the delay test. Delay events use the
            // protobuf wrapper only when the business config supports it, the device is not bybox,
            // and either fusion is on or the client SDK version qualifies. Otherwise the JSON text
            // bytes are attached.
            if (netTestSEI) {
                jsonObject = mNetTest.generateNetTestEvent(frame.captureElapse, frame.convertElapse);
                frame.extentData = ByteBuffer.wrap(jsonObject.toString().getBytes());
            } else {
                jsonObject = mDelayTest.generateDelayTestEvent(currentTimeMillis);
                if (jsonObject != null) {
                    if (mStreamingConfig.getBizConfig().mIsSupportPb
                            && !mStreamingConfig.mIsBybox && (mStreamingConfig.mIsFusion || isSupportSeiPB())) {

                        byte[] dataBuffer = CommandDelayTest.wrapData(jsonObject);
                        if (dataBuffer != null) {
                            frame.extentData = ByteBuffer.wrap(dataBuffer);
                        }

                    } else {
                        frame.extentData = ByteBuffer.wrap(jsonObject.toString().getBytes());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same SEI payload as videoFrameAddSei but returns it instead of attaching it to a
     * frame, and passes 0 for both network-test elapses. When both commands exist, the current
     * delay-test command's frames, check id and offer time are copied into the caller's object.
     * Returns null when there is nothing to send.
     */
    public ByteBuffer generateSei(DelayTest.TestCheckCmd testCheckCmd) {
        long currentTimeMillis = 0L;
        if (mLastFrameTime != 0) {
            currentTimeMillis = System.currentTimeMillis() - mLastFrameTime;
        }
        mLastFrameTime = System.currentTimeMillis();
        boolean netTestSEI = mNetTest.getNetTestSEI();
        JSONObject jsonObject = null;
        ByteBuffer extentData = null;
        try {
            if (netTestSEI) {
                jsonObject = mNetTest.generateNetTestEvent(0L, 0L);
                extentData = ByteBuffer.wrap(jsonObject.toString().getBytes());
            } else {
                jsonObject = mDelayTest.generateDelayTestEvent(currentTimeMillis);
                if (jsonObject != null) {
                    DelayTest.TestCheckCmd currentCheckCmd = mDelayTest.getCurrentCheckCmd();
                    if (testCheckCmd != null && currentCheckCmd != null) {
                        testCheckCmd.frames = currentCheckCmd.frames;
                        testCheckCmd.check_id = currentCheckCmd.check_id;
                        testCheckCmd.offer_time_nano = currentCheckCmd.offer_time_nano;
                    }
                    if (mStreamingConfig.getBizConfig().mIsSupportPb
                            && !mStreamingConfig.mIsBybox && (mStreamingConfig.mIsFusion || isSupportSeiPB())) {

                        byte[] dataBuffer = CommandDelayTest.wrapData(jsonObject);
                        if (dataBuffer != null) {
                            extentData = ByteBuffer.wrap(dataBuffer);
                        }

                    } else {
                        extentData = ByteBuffer.wrap(jsonObject.toString().getBytes());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return extentData;
    }

    /**
     * A null frame still reaches pushVideoFrame, which ignores it. Raw formats are checked for
     * black through either their buffer or their cuArray. Encoded formats only reschedule the
     * repaint. OES frames get the black check and the launch signal, then fall through to default
     * without scheduling a refresh.
     */
    @Override
    public void onFrameAvailable(GameVideoFrame frame) {
        if (frame != null) {
            switch (frame.format) {
                case GameVideoFrame.PixelFormat.RGBA:
                case GameVideoFrame.PixelFormat.I420:
                case GameVideoFrame.PixelFormat.NV12:
                case GameVideoFrame.PixelFormat.NV21:
                    if (frame.buffer != null && ignoreBlackFrame(frame)) {
                        ALogUtil.d(TAG, "onFrameAvailable ignore black frame");
                        return;
                    }
                    if (frame.cuArray != 0 && ignoreBlackFrame(frame)) {
                        ALogUtil.d(TAG, "onFrameAvailable nv hw ignore black frame");
                        return;
                    }
                    if (mAppLaunched) {
                        mStreamManager.onFirstNoBlackFrame(mRoomInfo.roomId);
                        mAppLaunched = false;
                    }
                    mLastFrame = frame;
                    // Removing before posting keeps at most one refresh pending, so the last frame
                    // is re-sent only after 50 ms pass with no new raw frame.
                    mHandler.removeCallbacks(mRefreshRunnable);
                    mHandler.postDelayed(mRefreshRunnable, UPDATE_SCREEN_PERIOD);
                    DumpYUVBeforePush.getInstance().dumpByteBuffer(frame.buffer, frame.stride, frame.height, true);
                    break;

                case GameVideoFrame.PixelFormat.AVC:
                case GameVideoFrame.PixelFormat.HEVC:
                    mHandler.removeCallbacks(mRepaintRunnable);
                    mHandler.postDelayed(mRepaintRunnable, REPAINT_SCREEN_PERIOD);
                    break;
                case GameVideoFrame.PixelFormat.TEXTURE_OES:
                    if (ignoreBlackFrame(frame)) {
                        return;
                    }
                    if (mAppLaunched) {
                        mStreamManager.onFirstNoBlackFrame(mRoomInfo.roomId);
                        mAppLaunched = false;
                    }
                default:
                    break;
            }
        }
        pushVideoFrame(frame);
    }

    /**
     * The target values are updated even without an engine. The encoder is reconfigured only when
     * one exists. The capture resolution is not changed here.
     */
    @Override
    public void onStreamConfig(int width, int height, int fps, int bitrate) {
        ALogUtil.i(TAG, "onStreamConfig " + width + "x" + height + " fps:" + fps + " bitrate:" + bitrate);
        mVideoConfigManager.setTargetResolution(width, height);
        mVideoConfigManager.setTargetKbps(bitrate);
        mVideoConfigManager.setTargetFps(fps);

        if (mStreamingEngine != null) {
            List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
            videoStreamDescriptions.add(mVideoConfigManager.getTargetStreamDsp());

            setVideoEncodeConfigure(videoStreamDescriptions);
        }
    }

    public boolean pushExternalAudioFrame(GameAudioFrame frame, long videoCaptureTime) {
        // mStreamStatistics is null on host nodes, whose audio comes from the game, and after
        // destroy.
        if (mStreamStatistics != null) {
            mStreamStatistics.onCaptureAudioFrame();
        }
        // Unlike pushAudioFrame, this path takes no lock, does not wait for mEngineReady and skips
        // the first-audio-frame report.
        if (mStreamingEngine != null) {
            return mStreamingEngine.pushAudioFrame(frame);
        }
        return false;
    }

    public boolean isMainRoom() {
        return isMainRoom;
    }

    @Override
    public void onJoinRoomResult(String roomId, String uid, int errorCode, int joinType,
            int elapsed) {
        // An error code of 0 counts as a successful join and reports the elapsed time. Any other
        // code reports a join failure. StreamManager gets the result either way.
        if (errorCode == 0) {
            MonitorEngineHelper.reportStreamPodJoined(roomId, elapsed);
        } else {
            MonitorEngineHelper.reportStreamPodJoinFailed(roomId, errorCode);
        }
        mStreamManager.onJoinRoomResult(roomId, uid, errorCode, joinType, elapsed);
    }

    @Override
    public void onWarning(int warn) {
        mStreamManager.onWarning(mRoomInfo.roomId, warn);
    }

    @Override
    public void onError(int error) {
        MonitorEngineHelper.reportStreamEngineError(mRoomInfo.roomId, error);
        mStreamManager.onError(mRoomInfo.roomId, error);
    }

    @Override
    public void onLeaveRoom() {
        mStreamManager.onLeaveRoom(mRoomInfo.roomId);
    }


    /**
     * Duplicate joins are ignored, so each user appears once in the list that null-id sends and
     * sendToClient use.
     */
    @Override
    public void onUserJoined(String uid, int elapsed) {
        if (!mRoomInfo.mClientUserList.contains(uid)) {
            mRoomInfo.mClientUserList.add(uid);
        }

        MonitorEngineHelper.reportStreamClientUserJoined(mRoomInfo.roomId, uid);
        mStreamManager.onUserJoined(mRoomInfo.roomId, uid, elapsed);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        // Removes the user by value, so a user who never joined is simply skipped, and
        // StreamManager is still told.
        mRoomInfo.mClientUserList.remove(uid);
        mStreamManager.onUserLeave(mRoomInfo.roomId, uid, reason);
    }

    /**
     * One literal message string is dropped before parsing. Missing or malformed "op_type" throws,
     * and the exception handler prints it, so such messages are not forwarded. Touch and key
     * events fall to the default branch and are forwarded after their delay-test and statistics
     * handling.
     */
    @Override
    public void onUserMessageReceived(String uid, String message) {
        if ("__web__rtc__rtt__".equals(message)) return;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(message);
            int command = jsonObj.getInt("op_type");

            if (command == Constants.EVENT_TYPE_TOUCH) {
                onTouchEvent(message);
            }

            if (command == Constants.EVENT_TYPE_STARTUP) {
                MonitorEngineHelper.reportStreamClientStartUP(mRoomInfo.roomId, uid);
            }

            if (command == Constants.EVENT_TYPE_TOUCH
                    || command == Constants.EVENT_TYPE_KEY
                    || command == Constants.EVENT_TYPE_INPUTMETHOD) {
                if (mStreamStatistics != null) {
                    mStreamStatistics.onInputMessage();
                }
            }

            switch (command) {
                case Constants.EVENT_TYPE_INPUTMETHOD:
                    mStreamManager.onUserMessageReceived(mRoomInfo.roomId, uid, message);
                    break;
                case Constants.EVENT_TEST_DELAY:
                    String delayEventData = jsonObj.getString("event_data");
                    mDelayTest.offer(delayEventData);
                    break;
                case Constants.EVENT_TEST_NET:
                    String eventData = jsonObj.getString("event_data");
                    mNetTest.offer(eventData);
                    break;
                // Handles two event names from the host. "first_frame_pushed" fires the manager's
                // first-frame callback. "OnLocalStreamStats" feeds onStreamInfo. Any other name is
                // ignored.
                case Constants.EVENT_TYPE_HOSTEVENTINFO:
                    ALogUtil.i(TAG, "EVENT_TYPE_HOSTEVENTINFO");
                    if (!jsonObj.isNull("event")) {
                        JSONObject eventData2 = jsonObj.getJSONObject("event");
                        if (!eventData2.isNull("event_name")) {
                            String eventName = eventData2.getString("event_name");
                            switch (eventName) {
                                case "first_frame_pushed":
                                    mStreamManager.onFirstVideoFramePushed(mRoomInfo.roomId);
                                    break;
                                case "OnLocalStreamStats":
                                    if (!eventData2.isNull("event_data")) {
                                        JSONObject eventObject = eventData2.getJSONObject("event_data");
                                        onStreamInfo(eventObject);
                                        break;
                                    } else {
                                        break;
                                    }
                            }
                        }
                    }
                    break;
                case Constants.EVENT_TYPE_STREAMING_PARAMETER:
                    ALogUtil.i(TAG, "EVENT_TYPE_STREAMING_PARAMETER");
                    onStreamingParameterEvent(jsonObj);
                    break;
                case Constants.EVENT_TYPE_CLARITY_INDEX:
                    ALogUtil.e(TAG, "received EVENT_TYPE_CLARITY_INDEX");
                    onClarityIndexEvent(jsonObj);
                    break;
                default:
                    mStreamManager.onUserMessageReceived(mRoomInfo.roomId, uid, message);
                    return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFrameSendStateChanged(String uid, GameFirstFrameSendState state) {
    }

    /**
     * A missing "videoStats" or "codecType" throws, which skips the codec check, but StreamManager
     * still receives the stats, even when they are null. When the codec type changes while
     * pushing, the encoder is reconfigured with the new target description.
     */
    @Override
    public void onStreamInfo(JSONObject localStreamStats) {
        if (localStreamStats != null && !localStreamStats.isNull("onLocalStreamStats")) {
            try {
                JSONObject jsonObject = localStreamStats.getJSONObject("onLocalStreamStats");
                int codecType = 0;
                if (jsonObject != null) {
                    JSONObject videoStatsJson = jsonObject.getJSONObject("videoStats");
                    codecType = videoStatsJson.getInt("codecType");
                    boolean isPSNROn = videoStatsJson.optBoolean("isPSNROn", false);
                    int videoRtt = videoStatsJson.optInt("rtt", -1);
                    double videoLossRate = videoStatsJson.optDouble("videoLossRate", 0.0);
                    MonitorCaptureVideoHelper.getInstance().updateStreamInfo(videoRtt, videoLossRate, isPSNROn);
                }

                if (mVideoConfigManager.setVideoCodecType(codecType) && isHasPushStream()) {
                    List<CaptureConfigure.VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
                    videoStreamDescriptions.add(mVideoConfigManager.getTargetStreamDsp());
                    setVideoEncodeConfigure(videoStreamDescriptions);
                    ALogUtil.d(TAG, "code type " + codecType + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mStreamManager.onStreamInfo(mRoomInfo.roomId, localStreamStats);
    }

    @Override
    public void onFirstVideoFrameSend(String uid) {
        MonitorEngineHelper.reportStreamFirstVideoFrameSuccess(mRoomInfo.roomId, uid);
        mStreamManager.onFirstVideoFrameSend(mRoomInfo.roomId, uid);
    }

    @Override
    public void onFirstAudioFrameSend(String uid) {
        MonitorEngineHelper.reportStreamFirstAudioFrameSuccess(mRoomInfo.roomId, uid);
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(GameStreamInfo streamInfo) {
        mStreamManager.onFirstRemoteVideoFrameDecoded(mRoomInfo.roomId, streamInfo);
    }

    @Override
    public void onUserPublishStream(String uid, GameMediaStreamType type) {
        mStreamManager.onUserPublishStream(mRoomInfo.roomId, uid, type);
    }

    @Override
    public void onUserUnPublishStream(String uid, GameMediaStreamType type, int reason) {
        mStreamManager.onUserUnPublishStream(mRoomInfo.roomId, uid, type, reason);
    }

    /**
     * StreamManager gets the raw buffer first. A non-empty JSON form of the decoded message then
     * goes through onUserMessageReceived, so binary commands reach the same handlers as text ones.
     */
    @Override
    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
        MessageData messageData;
        try {
            messageData = MessageData.obtain(message);
            mStreamManager.onUserBinaryMessageReceived(mRoomInfo.roomId, uid, message);
            String msg = MessageData.toJson(messageData);
            if (!TextUtils.isEmpty(msg)) {
                onUserMessageReceived(uid, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenWillExpire() {
        mStreamManager.onTokenWillExpire(mRoomInfo.roomId);
    }

    /**
     * Wraps each engine event as {"key":"onEvent","event_key":name,"value":value} before handing
     * it to StreamManager.
     */
    @Override
    public void onEvent(String name, String value) {
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("key", "onEvent");
            rootObject.put("event_key", name);
            rootObject.put("value", value);
            mStreamManager.onEvent(mRoomInfo.roomId, rootObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEncoderParameter(EncoderSetting setting) {
        if (mFrameCapture != null) {
            mFrameCapture.setEncoderParameter(setting);
        }
    }

    /**
     * Splits on dots and compares the first two numbers. For example, "1.22.0" gives true, "1.21"
     * false and "2.0" true. A version with one part, text that is not a number, or an empty value
     * gives false.
     */
    private boolean isSupportSeiPB() {
        String clientSDKVersion = mStreamingConfig.getBizConfig().mClientSDKVersion;
        if (!TextUtils.isEmpty(clientSDKVersion)) {
            try {
                String[] sdk = clientSDKVersion.split("\\.");
                if (sdk.length < 2) {
                    return false;
                }
                int major = Integer.parseInt(sdk[0]);
                int minor = Integer.parseInt(sdk[1]);

                if (major > 1 || minor >= 22) {
                    return true;
                }
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    /**
     * For example, a clarity of 1280x720, 30 fps and 3000 kbps, with no overrides, resolution mode
     * 0 and no expected size, leads to updateVideoProfile(1280, 720, 30, 3000, false). An index of
     * 0 or below only switches to the default list and returns true. An unknown index returns
     * false without applying anything.
     */
    private boolean selectClarity(int index, int selectFps, int selectKbps) {
        boolean result = true;
        ClarityInfo targetClarityInfo = null;
        ALogUtil.i(TAG, "selectClarity id:" + index + " clarity_info:" + mClarityManager.getClarityInfos());
        if (index <= 0) {
            mUseDefaultClarityList = true;
            ALogUtil.e(TAG, "clarity = 0, using ClarityList...");
            return true;
        } else {
            mUseDefaultClarityList = false;
            targetClarityInfo = mClarityManager.getClarityInfo(index);
            ALogUtil.i(TAG, "selectClarity find with :" + targetClarityInfo);
        }

        if (targetClarityInfo == null) {
            ALogUtil.e(TAG, "selectClarity failed, clarity not exist :" + index);
            return false;
        }

        boolean isDowngrade = false;
        // With a bitrate cap, the clarity manager may return an entry whose id differs from the
        // one requested. The profile is still applied, but with the returned id, which is also
        // stored in mTargetIndex, and the method then returns false so that callers can tell a
        // downgrade from a plain success.
        if (mClarityManager.mMaxBitrate > 0) {
            if (index != targetClarityInfo.clarityId) {
                index = targetClarityInfo.clarityId;
                isDowngrade = true;
            }
            mClarityManager.mTargetIndex = targetClarityInfo.clarityId;
        }

        if (mClarityIndex < 0) {
            mClarityIndex = index;
        }
        int targetKbps = targetClarityInfo.getKbps();
        int targetFps = targetClarityInfo.getFps();
        int width = targetClarityInfo.getWidth();
        int height = targetClarityInfo.getHeight();

        // Resolution mode 2 takes its size from clarity 6, but only when the requested width is
        // over 720. Mode 6 always takes its size from clarity 17. The P2P size is used when P2P
        // rendering is on. Both paths set mClarityIndex to -1.
        if (mStreamingConfig.mResolution == 2
                && width > 720) {
            ClarityInfo clarityInfo = mClarityManager.getClarityInfo(6);
            width = mStreamingConfig.mP2PRender ? clarityInfo.widthP2P : clarityInfo.width;
            height = mStreamingConfig.mP2PRender ? clarityInfo.heightP2P : clarityInfo.height;
            mClarityIndex = -1;
        } else if (mStreamingConfig.mResolution == 6) {
            ClarityInfo clarityInfo = mClarityManager.getClarityInfo(17);
            width = mStreamingConfig.mP2PRender ? clarityInfo.widthP2P : clarityInfo.width;
            height = mStreamingConfig.mP2PRender ? clarityInfo.heightP2P : clarityInfo.height;
            mClarityIndex = -1;
        }
        if (selectFps > 0) {
            targetFps = selectFps;
        }

        if (selectKbps > 0) {
            targetKbps = selectKbps;
        }

        mVideoConfigManager.setConfigureFpsKbps(targetFps, targetKbps, true);

        // An expected size in the config overrides every size chosen above. Fps and kbps overrides
        // apply only when they are positive.
        if (mStreamingConfig.mExpectWidth > 0 && mStreamingConfig.mExpectHeight > 0) {
            width = mStreamingConfig.mExpectWidth;
            height = mStreamingConfig.mExpectHeight;
        }
        int setbitrate = targetKbps;
        ALogUtil.i(TAG, "selectClarity targetKbps = " + targetKbps + " setbitrate = " + setbitrate + " targetFps:" + targetFps + " width:" + width + " height:" + height);
        reportClarity(index, width, height, targetFps, targetKbps);
        result = updateVideoProfile(width, height, targetFps, setbitrate, false);
        if (result) {
            mStreamManager.onClarityChanged(mRoomInfo.roomId, targetFps, setbitrate);
        }

        if (isDowngrade) {
            return false;
        }
        return result;
    }

    /**
     * Accepts indexes 0 to 8 only. The bitrate comes from ClarityManager.getDefaultBitrate for the
     * index and the current bitrate. It is then read back from the configuration, which may have
     * adjusted it. The profile update passes 0 for width, height and fps.
     */
    private boolean updateClarity(int index) {
        if (index < 0 || index > 8) {
            ALogUtil.e(TAG, "updateClarity index  =" + index);
            return false;
        }
        boolean result = false;
        int currentBitrate = mVideoConfigManager.getConfigureBitrate();
        int setbitrate = ClarityManager.getDefaultBitrate(index, currentBitrate);
        mVideoConfigManager.setConfigureFpsKbps(0, setbitrate, true);
        int targetbitrate = mVideoConfigManager.getConfigureBitrate();
        ALogUtil.i(TAG, "updateVideoProfile setbitrate = " + setbitrate + " setbitrate = " + targetbitrate + " index:" + index);
        reportClarity(index, 0, 0, 0, targetbitrate);
        result = updateVideoProfile(0, targetbitrate, false);
        return result;
    }

    /**
     * On success, the reply carries the target width, height, frame rate and max kbps, with
     * min_kbps always 0. Other results carry only the code. The reply goes to every known client.
     */
    private void streamingParameterCommand(int result) {
        JSONObject jsonObject = new JSONObject();
        JSONObject paramData = new JSONObject();
        try {
            paramData.put("result", result);
            CaptureConfigure.VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
            if (result == RESULT_SUCCESS) {
                paramData.put("width", des.width);
                paramData.put("height", des.height);
                paramData.put("frame_rate", des.frameRate);
                paramData.put("max_kbps", des.maxKbps);
                paramData.put("min_kbps", 0);
            }
            jsonObject.put("command", Constants.CMD_STREAMING_PARAMETER);
            jsonObject.put("data", paramData);
            ALogUtil.d(TAG, "CMD_STREAMING_PARAMETER data = " + jsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        sendToClient(Constants.CMD_STREAMING_PARAMETER, jsonObject);
    }

    /**
     * Nothing is sent when the clarity manager returns an empty reply.
     */
    private void clarityCommand(int result, int current, int index) {
        String replyStr = mClarityManager.getClarityCommandInfo(result, current, index);
        if (!TextUtils.isEmpty(replyStr)) {
            sendToClient(Constants.CMD_CLARITY_INDEX, replyStr);
        }
    }

    /**
     * Runs on mHandler, so clarity requests are handled one at a time, in the order they are
     * posted. "event_data" may be either a JSON string or an object. Any missing field or parse
     * error is printed, and no reply is sent.
     */
    public void onClarityIndexEvent(JSONObject event) {
        mHandler.post(() -> {
            try {
                JSONObject eventData;
                if (event.get("event_data") instanceof String) {
                    String eventDataStr = event.getString("event_data");
                    eventData = new JSONObject(eventDataStr);
                } else {
                    eventData = event.getJSONObject("event_data");
                }
                if (eventData != null) {
                    int targetClarityIndex = eventData.getInt("clarity");
                    ALogUtil.e(TAG, "begin to handle EVENT_TYPE_CLARITY_INDEX " + targetClarityIndex);
                    // In resolution modes 2 and 6, a clarity is accepted only when its width is at
                    // most 720 in mode 2, or at most 540 in mode 6. For example, in mode 6 a
                    // clarity 720 wide is rejected and the client receives RESULT_FAILED.
                    if (mStreamingConfig.mResolution == 2
                            || mStreamingConfig.mResolution == 6) {
                        boolean success = false;
                        int oldClarity = mClarityIndex;
                        ClarityInfo clarityInfo = mClarityManager.getClarityInfo(targetClarityIndex);
                        if (clarityInfo != null && (clarityInfo.width <= 720
                                || mStreamingConfig.mResolution != 2)
                                && (clarityInfo.width <= 540
                                || mStreamingConfig.mResolution != 6)) {
                            success = selectClarity(targetClarityIndex, 0, 0);
                            ALogUtil.i(TAG, "EVENT_TYPE_CLARITY_beforeINDEX currentClarityIndex:"
                                    + oldClarity + " targetClarityIndex:" + targetClarityIndex + " success:" + success);
                        } else {
                            ALogUtil.e(TAG, "selectClarity failed:" + targetClarityIndex + " resoultion "
                                    + mStreamingConfig.mResolution
                                    + (clarityInfo != null
                                            ? " kbps: " + clarityInfo.kbps + " fps: " + clarityInfo.fps : ""));
                        }
                        if (success) {
                            reportClarity(targetClarityIndex,
                                    clarityInfo.width,
                                    clarityInfo.height,
                                    clarityInfo.fps,
                                    clarityInfo.kbps);
                            mStreamManager.onClarityChanged(mRoomInfo.roomId, clarityInfo.fps, clarityInfo.kbps);
                        }
                        // After a capped downgrade, selectClarity returned false, but mTargetIndex
                        // holds the id that was actually applied. The reply then reports that id
                        // with RESULT_FAILED, and mClarityIndex takes it as well. mTargetIndex is
                        // reset to -1 for the next request.
                        boolean needUpdate = false;
                        if (mClarityManager.mMaxBitrate > 0) {
                            if (mClarityManager.mTargetIndex != -1 && targetClarityIndex != mClarityManager.mTargetIndex) {
                                targetClarityIndex = mClarityManager.mTargetIndex;
                                needUpdate = true;
                            }
                            mClarityManager.mTargetIndex = -1;
                        }
                        clarityCommand(success ? RESULT_SUCCESS : RESULT_FAILED, oldClarity, targetClarityIndex);
                        if (success || needUpdate) {
                            mClarityIndex = targetClarityIndex;
                        }
                    } else {
                        String gpuid = "";
                        if (mStreamingConfig != null) {
                            gpuid = mStreamingConfig.getBizConfig().mPackageId;
                        }
                        // For the package id equal to the literal shown, and indexes above 8, only
                        // the bitrate changes. mClarityIndex stays the same, and the reply code is
                        // 2 on success or RESULT_FAILED otherwise.
                        if ("gemini.2g.cpu2".equals(gpuid) && targetClarityIndex > 8) {
                            int paramResult = RESULT_FAILED;
                            int oldClarity = mClarityIndex;
                            ClarityInfo clarityInfo = mClarityManager.getClarityInfo(targetClarityIndex);
                            if (clarityInfo == null) {
                                ALogUtil.e(TAG, "selectClarity failed:" + targetClarityIndex);
                            } else {
                                int kbps = clarityInfo.getKbps();
                                mVideoConfigManager.setConfigureFpsKbps(0, kbps, true);
                                reportClarity(targetClarityIndex, 0, 0, 0, kbps);
                                boolean update = updateVideoProfile(0, 0, 0, kbps, false);
                                if (update) {
                                    mStreamManager.onClarityChanged(mRoomInfo.roomId, mVideoConfigManager.getTargetFps(),
                                            kbps);
                                    paramResult = 2;
                                }
                            }

                            clarityCommand(paramResult, oldClarity, targetClarityIndex);
                        } else {
                            boolean success = false;
                            // Using the default list without the system property set to "1" routes
                            // the request to updateClarity. Otherwise selectClarity runs only for
                            // positive indexes, so index 0 is answered with RESULT_FAILED.
                            String onlineset = SystemProperties.get("persist.sys.online_list", "");
                            if (mUseDefaultClarityList && !"1".equals(onlineset)) {
                                success = updateClarity(targetClarityIndex);
                            } else {
                                if (targetClarityIndex > 0) {
                                    success = selectClarity(targetClarityIndex, 0, 0);
                                }
                            }
                            boolean needUpdate = false;
                            if (mClarityManager.mMaxBitrate > 0) {
                                if (mClarityManager.mTargetIndex != -1 && targetClarityIndex != mClarityManager.mTargetIndex) {
                                    targetClarityIndex = mClarityManager.mTargetIndex;
                                    needUpdate = true;
                                }
                                mClarityManager.mTargetIndex = -1;
                            }
                            ALogUtil.i(TAG, "EVENT_TYPE_CLARITY_beforeINDEX end currentClarityIndex:"
                                    + mClarityIndex + " targetClarityIndex:" + targetClarityIndex
                                    + " success:" + success);
                            clarityCommand(success ? RESULT_SUCCESS : RESULT_FAILED, mClarityIndex, targetClarityIndex);
                            if (success || needUpdate) {
                                mClarityIndex = targetClarityIndex;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Changes only the rate. Passing 0 for width and height leaves the capture resolution alone,
     * because updateVideoProfile resizes only when both are positive.
     */
    private boolean updateVideoProfile(int fps, int kbps, boolean force) {
        return updateVideoProfile(0, 0, fps, kbps, force);
    }

    /**
     * Returns true only when the engine is ready and accepts the new description with 0. Before
     * the engine exists, the targets are still recorded and the capture restarted, but the result
     * is false. Host and NVHWC RGBA nodes never change the target resolution here.
     */
    public boolean updateVideoProfile(int width, int height, int fps, int kbps, boolean force) {
        ALogUtil.i(TAG, "updateVideoProfile w:" + width + " h:" + height + " fps:"
                + fps + " kbps:" + kbps + " force:" + force);
        boolean result = false;

        if (!mIsHost && getCaptureType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
            mVideoConfigManager.setTargetResolution(width, height);
        }
        mVideoConfigManager.setTargetKbps(kbps);
        mVideoConfigManager.setTargetFps(fps);

        mVideoConfigManager.setConfigureFpsKbps(fps, kbps, force);

        // start to update capture parameters
        CaptureConfigure configure = new CaptureConfigure();
        CaptureConfigure.VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
        configure.videoStreamDescriptions.add(des);

        try {
            // The last frame is dropped and pushing paused before the capture stops, so the
            // refresh runnable cannot re-send a frame at the old size while the reconfiguration is
            // in progress.
            synchronized (mEngineLock) {
                mLastFrame = null;
                mPausePushStream = true;
            }

            if (mFrameCapture != null) {
                mFrameCapture.stop();
            }

            if (mFrameCapture != null) {
                if (width > 0 && height > 0) {
                    if (getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                        mFrameCapture.updateResolution(width, height);
                    } else {
                        mFrameCapture.updateResolution(des.width, des.height);
                    }
                }
            }

            if (mStreamingEngine != null && mEngineReady) {
                synchronized (mEngineLock) {
                    result = setVideoEncodeConfigure(configure.videoStreamDescriptions) == 0;
                }
            } else {
                ALogUtil.e(TAG, "setVideoResolutions failed rtc ready " + mEngineReady);
            }
            SurfaceControl.repaintEverything();
        } catch (Exception e) {
            result = false;
        } finally {
            // guarantee frame capture can restart any way
            if (mFrameCapture != null) {
                mFrameCapture.start();
            }
            mPausePushStream = false;
        }

        return result;
    }

    /**
     * Runs on mHandler. Any negative width, height, frame rate or max kbps is answered with
     * RESULT_PARAMETER_ERROR. minKbps is read, so it must be present, but it is only logged. For
     * example, 1280x720 at 60 fps and 8000 kbps leads to updateVideoProfile(1280, 720, 60, 8000,
     * false) and a reply holding the new targets.
     */
    public void onStreamingParameterEvent(JSONObject event) {
        mHandler.post(() -> {
            try {
                JSONObject eventData;
                if (event.get("event_data") instanceof String) {
                    String eventDataStr = event.getString("event_data");
                    eventData = new JSONObject(eventDataStr);
                } else if (event.get("event_data") instanceof JSONObject) {
                    eventData = event.getJSONObject("event_data");
                } else {
                    ALogUtil.e(TAG, "EVENT_TYPE_STREAMING_PARAMETER eventData error, break");
                    return;
                }

                int width = eventData.getInt("width");
                int height = eventData.getInt("height");
                int frameRate = eventData.getInt("frameRate");
                int maxKbps = eventData.getInt("maxKbps");
                int minKbps = eventData.getInt("minKbps");
                boolean success;

                if (width < 0 || height < 0 || frameRate < 0 || maxKbps < 0) {
                    streamingParameterCommand(RESULT_PARAMETER_ERROR);
                    return;
                }

                ALogUtil.i(TAG, "EVENT_TYPE_STREAMING_PARAMETER minKbps = " + minKbps
                        + " maxKbps:" + maxKbps + " frameRate = " + frameRate
                        + " width:" + width + " height:" + height);
                mVideoConfigManager.setConfigureFpsKbps(frameRate, maxKbps, true);
                success = updateVideoProfile(width, height, frameRate, maxKbps, false);
                streamingParameterCommand(success ? RESULT_SUCCESS : RESULT_FAILED);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Both overloads pass a null user id, which sends to every user in mClientUserList.
     */
    public void sendToClient(int type, JSONObject data) {
        sendToClient(null, type, data.toString());
    }

    public void sendToClient(int type, String data) {
        sendToClient(null, type, data);
    }

    /**
     * Returns at once when there is no known client and no user id. The recipients are copied into
     * a set under mEngineLock, which removes duplicates. For example, with two clients and
     * mTrackSequence at 5, the two get 5 and 6 in unspecified order, and the next call starts at
     * 7. Each send is reported, even when sendMessage drops it because the engine is not ready.
     */
    public void sendToClient(String userId, int type, String data) {
        if (mRoomInfo.mClientUserList.isEmpty() && TextUtils.isEmpty(userId)) {
            return;
        }
        Set<String> clientUsers = new HashSet<>();
        try {
            synchronized (mEngineLock) {
                if (userId == null) {
                    clientUsers.addAll(mRoomInfo.mClientUserList);
                } else {
                    clientUsers.add(userId);
                }

                boolean trackReceipt = (type == Constants.CMD_MSGSDK)
                        && mIsHost;
                for (String clientUser : clientUsers) {
                    ALogUtil.d(TAG, "sendUserMessage msg=" + data + " to user=" + clientUser
                            + " " + mTrackSequence + " needTrack " + trackReceipt
                            + " support pb :" + mStreamingConfig.getBizConfig().mIsSupportPb);
                    if (trackReceipt) {
                        sendMessage(clientUser, data, mTrackSequence);
                        mTrackSequence++;
                    } else {
                        sendMessage(clientUser, data, 0);
                    }
                    reportMessageSend(type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dump(PrintWriter pw) {
        pw.println("==>start dump stream node room:" + mRoomInfo.roomId);

        mClarityManager.dump(pw);

        pw.println("<==end");
    }

    /**
     * Emits {"key":"reportClarity","value":{idx,width,height,fps,kbps}} through
     * StreamManager.onEvent. The bitrate-only paths pass 0 for width, height and fps.
     */
    private void reportClarity(int clarity, int width, int height, int fps, int kbps) {
        JSONObject root = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("idx", clarity);
            value.put("width", width);
            value.put("height", height);
            value.put("fps", fps);
            value.put("kbps", kbps);

            root.put("key", "reportClarity");
            root.put("value", value);
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportStartPush() {
        JSONObject root = new JSONObject();
        try {
            root.put("key", "reportStartPush");
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event value carries the join token, the capture type and the rotation that startPush
     * just used.
     */
    private void reportPodJoinRoom(String token, int captureType, int rotation) {
        JSONObject root = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("token", token);
            value.put("capture_type", captureType);
            value.put("rotation", rotation);
            root.put("key", "reportPodJoinRoom");
            root.put("value", value);
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportDestroy() {
        JSONObject root = new JSONObject();
        try {
            root.put("key", "reportDestroy");
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportMessageSend(int type) {
        JSONObject root = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("type", type);
            root.put("key", "reportMessageSend");
            root.put("value", value);
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportPodFirstFramePushed() {
        JSONObject root = new JSONObject();
        try {
            root.put("key", "reportodFirstFramePushed");
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportLostVideoFrame() {
        JSONObject root = new JSONObject();
        try {
            root.put("key", "reportLostVideoFrame");
            mStreamManager.onEvent(mRoomInfo.roomId, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters are dropped when no engine exists.
     */
    public void setRuntimeParameters(JSONObject parameter) {
        if (mStreamingEngine != null) {
            mStreamingEngine.setRuntimeParameters(parameter);
        }
    }

    /**
     * Host nodes send the app SEI straight to the engine. Other nodes hand it to mDelayTest
     * instead of the engine.
     */
    public void setAppSei(String appSEI) {
        if (mIsHost) {
            mStreamingEngine.setSeiInfo(appSEI);
        } else {
            mDelayTest.setSeiInfo(appSEI);
        }
    }

    /**
     * Re-arms the black-frame filter only when this node is not pushing. The first-non-black-frame
     * signal is armed every time.
     */
    public void onAppLaunched(String packageName) {
        ALogUtil.i(TAG, "onAppLaunched " + packageName + " mHasPushStream:" + mHasPushStream + " mIsBlackFrame" + mIsBlackFrame);
        if (!mHasPushStream) {
            mIsBlackFrame = true;
        }
        mAppLaunched = true;
    }

}
