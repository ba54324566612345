/*
 * Builds one streaming session from the profile and then relays between three sides:
 * StreamManager's events pass through the engine's own handling to the app's handler; the game's
 * calls for streaming, audio and video frames, mic, IME and gallery become StreamManager calls or
 * JSON commands to the players; and player messages are routed by op type to the message service
 * or to the IME or gallery delegate. The constructor does all setup, building StreamManager on the
 * engine's handler thread and waiting for it before it returns. The ICE and P2S setters write the
 * shared mStreamingConfig, which startGameStreaming fills further and passes on, so they take
 * effect only if called before it. destroyEngine takes everything down, roughly in the reverse
 * order of construction, and quits the thread.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;
import android.graphics.Point;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.cloudgame.Monitor.MonitoAppHelper;
import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorConstant;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.Constants;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.GameStreamInfo;
import com.android.streamingengine.StreamManager.EngineFactory;
import com.android.streamingengine.StreamManager.IStreamManagerEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.RoomInfo;
import com.android.streamingengine.StreamManager.StreamManager;
import com.android.streamingengine.StreamManager.StreamNode;
import com.android.streamingengine.StreamManager.StreamingConfig;
import com.volcengine.cloudgame.audiocapture.IGameAudioFrame;
import com.volcengine.cloudgame.device.DeviceInfo;
import com.volcengine.cloudgame.inputmethod.IIMEDelegate;
import com.volcengine.cloudgame.msgsdk.ByteMsgServiceSdkManager;
import com.volcengine.cloudgame.picture.IGalleryInfo;
import com.volcengine.cloudgame.utils.TrafficStatsHandler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine create() builds: it holds the parsed session config, the handler thread the
 * engine's work runs on and the StreamManager that streams the rooms. It hears StreamManager's
 * events, does its own part and hands each on to the app's handler. It is also the IGameNotify
 * startGameStreaming returns to the game.
 */
public class StreamingEngineImpl extends StreamingEngine
        implements EngineLister, IStreamManagerEventHandler, IGameNotify {

    private static final String TAG = "StreamingEngineImpl";

    private final Context mContext;
    private final PodInfo mPodInfo;
    private final IEngineEventHandle mEventHandler;
    private final VideoCaptureType mVideoCaptureType;
    private final AudioCaptureType mAudioCaptureType;
    private final long mCreateTime;
    /**
     * Filled once from the profile in the constructor; its switches and ids are read by
     * startGameStreaming, the monitors and the gallery and picture calls.
     */
    final ExtraConfig mExtraConfig = new ExtraConfig();
    private final HandlerThread mHandlerThread;
    /**
     * Runs on mHandlerThread; StreamManager, the traffic stats and the mic pull loop all post
     * their work to it.
     */
    final Handler mHandler;
    /**
     * Null unless the profile enables the message SDK, and set back to null by destroyEngine;
     * player messages are forwarded to it only while it is non-null.
     */
    ByteMsgServiceSdkManager mMsgServiceSdkManager;
    private final TrafficStatsHandler mTrafficStatsHandler;
    /**
     * Assigned on the handler thread inside the constructor's blocking post, so it is already set
     * when the constructor returns.
     */
    StreamManager mStreamManager;
    /**
     * One config object kept across calls: the ICE and P2S setters write into it, and each
     * startGameStreaming overwrites its session fields before createStreamingEngine.
     */
    final StreamingConfig mStreamingConfig = new StreamingConfig();
    /**
     * Format of the PCM that audioUpdate receives; the defaults are 48000 Hz stereo with 480
     * samples per channel, which is 10 ms per frame (48000 / 100 = 480).
     */
    private int mAudioSampleRate = 48000;
    private int mAudioChannels = 2;
    private int mAudioSamplesPerChannel = 480;
    /**
     * Set by startMic and cleared by stopMic; the mic pull loop compares it by identity to tell
     * when its own session has ended.
     */
    private volatile IGameAudioFrame mMicFrame;
    /**
     * Set by startIME and cleared by stopIME; onUserMessageReceived forwards input events only
     * while it is set.
     */
    private volatile IIMEDelegate mImeDelegate;
    /**
     * Set by startGallery; onUserMessageReceived forwards gallery events only while it is set.
     */
    private volatile IGalleryInfo mGalleryInfo;

    StreamingEngineImpl(Context context, PodInfo podInfo, IEngineEventHandle eventHandler, String streamingProfile,
                        VideoCaptureType videoCaptureType, AudioCaptureType audioCaptureType, long startTime) {
        mContext = context;
        mPodInfo = podInfo;
        mEventHandler = eventHandler;
        mVideoCaptureType = videoCaptureType;
        mAudioCaptureType = audioCaptureType;
        mCreateTime = startTime;
        // Stored statically until destroyEngine clears it, preferring the application context; it
        // is set before monitorExtra and the message service, which read DeviceInfo.
        DeviceInfo.gContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            // Parsed first, because the message switch, the engine provider and the ids are all
            // read further down.
            mExtraConfig.parseExtraConfig(streamingProfile);
        } catch (RuntimeException e) {
            // A null profile leaves the parse; the engine keeps what was read.
            Logger.e(TAG, "profile not parsed: " + e);
        }
        Logger.i(TAG, "create engine " + version() + ", config " + mExtraConfig);
        // The thread is started before getLooper, which only hands back a looper for a started
        // thread.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The message service is set up only when the profile asks for it, with this engine as its
        // EngineLister for messages going to the player.
        if (mExtraConfig.mIsSupportMsgsdk) {
            mMsgServiceSdkManager = new ByteMsgServiceSdkManager();
            mMsgServiceSdkManager.init(mContext, mExtraConfig, this);
        }
        // One map of session fields is built once and handed to all three monitor helpers, each
        // with the same start time.
        Map<String, Object> monitorExtra = monitorExtra();
        MonitorEngineHelper.initStreamSDK(monitorExtra, startTime);
        MonitoAppHelper.initAppSDK(monitorExtra, startTime);
        MonitorCaptureVideoHelper.initCaptureReport(monitorExtra, startTime);
        mTrafficStatsHandler = new TrafficStatsHandler(mContext, mHandler);
        // 0 keeps the handler's own interval.
        mTrafficStatsHandler.onCreateEngine(0, true);
        // The factory's engine type is set before StreamManager is built, and it is read back
        // below to choose which version to report.
        EngineFactory.setStreamingEngineType(engineType(mExtraConfig.mEngineProvider));
        // StreamManager is built and initialised on the handler thread while the constructor
        // blocks until that has run, so mStreamManager is ready for any call made after
        // construction.
        new BlockingRunnable(() -> {
            mStreamManager = new StreamManager(mHandler);
            // The third argument is true for every video capture type except VIDEO_CAPTURE_INNER;
            // the fourth is true only for AUDIO_CAPTURE_INNER.
            mStreamManager.init(mContext, this, videoCaptureType != VideoCaptureType.VIDEO_CAPTURE_INNER,
                    audioCaptureType == AudioCaptureType.AUDIO_CAPTURE_INNER);
        }).postAndWait(mHandler, 0);
        // The flag passed is true only when the factory's type is BYTE_RTC.
        MonitorEngineHelper.addExtraParams(MonitorConstant.KEY_STREAM_ENGINE_VERSION,
                StreamManager.getEngineVersion(EngineFactory.getStreamingEngineType() == EngineFactory.EngineType.BYTE_RTC.value()));
    }

    /**
     * The engine named by the profile's engineProvider ("bytertc", "websocket", "llama",
     * "bytertcnative", "webtransport"), or the llama engine for any name beginning with "llama"
     * ("llama-webrtc"); any other name keeps the default RTC engine.
     */
    private static int engineType(String provider) {
        // The prefix test is case-sensitive: "Llama" reaches the loop instead and still matches
        // LLAMA there because case is ignored, but "Llama-webrtc" matches nothing and gets
        // BYTE_RTC.
        if (provider != null && provider.startsWith("llama")) {
            return EngineFactory.EngineType.LLAMA.value();
        }
        for (EngineFactory.EngineType type : EngineFactory.EngineType.values()) {
            // Names are compared with underscores removed and case ignored, so "bytertc" matches
            // BYTE_RTC; a null provider matches no name and falls through to the default.
            if (type.name().replace("_", "").equalsIgnoreCase(provider)) {
                return type.value();
            }
        }
        return EngineFactory.EngineType.BYTE_RTC.value();
    }

    /**
     * The fields every monitor event carries: SDK, engine, device and pod, and the session's ids.
     */
    private Map<String, Object> monitorExtra() {
        // Reads mExtraConfig and DeviceInfo, so it needs the profile parsed and
        // DeviceInfo.gContext set; ids missing from an unparsed profile go in as null values,
        // which HashMap accepts.
        Map<String, Object> extra = new HashMap<>();
        extra.put(MonitorConstant.KEY_STREAM_SDK_VERSION, version());
        extra.put(MonitorConstant.KEY_STREAM_ENGINE_TYPE, mExtraConfig.mEngineProvider);
        extra.put(MonitorConstant.KEY_POD_ID, DeviceInfo.getPodid(mExtraConfig.mSupplierName));
        extra.put(MonitorConstant.KEY_DEVICE_SN, DeviceInfo.getSn());
        extra.put(MonitorConstant.KEY_DEVICE_MODEL, DeviceInfo.getDeviceModel());
        extra.put(MonitorConstant.KEY_OS_VERSION, DeviceInfo.getSoftwareVersion());
        extra.put(MonitorConstant.KEY_GS_VERSION, DeviceInfo.getVersionName());
        extra.put(MonitorConstant.KEY_GAME_ID, mExtraConfig.mGameId);
        extra.put(MonitorConstant.KEY_ACCOUNT_ID, mExtraConfig.mAccountId);
        extra.put(MonitorConstant.KEY_LOG_ID, mExtraConfig.mLogid);
        extra.put(MonitorConstant.KEY_ROOM_ID, mExtraConfig.mRoomId);
        extra.put(MonitorConstant.KEY_SUPPLIER_NAME, mExtraConfig.mSupplierName);
        extra.put(MonitorConstant.KEY_ENV, mExtraConfig.mEnv);
        return extra;
    }

    /**
     * Takes down, in order, the message service, the stream engine and manager, the traffic stats,
     * the monitors and the handler thread; quitSafely still runs messages that are already due but
     * drops delayed ones, such as a pending mic pull.
     */
    void destroyEngine() {
        Logger.i(TAG, "destroy engine");
        if (mMsgServiceSdkManager != null) {
            // The service is disconnected before it is destroyed, and the field is set to null so
            // that onUserMessageReceived stops forwarding to it.
            mMsgServiceSdkManager.disconnect();
            mMsgServiceSdkManager.destroy();
            mMsgServiceSdkManager = null;
        }
        mStreamManager.destroyStreamingEngine();
        mStreamManager.release();
        mTrafficStatsHandler.onDestroyEngine();
        MonitorEngineHelper.reset();
        MonitoAppHelper.reset();
        mHandlerThread.quitSafely();
        DeviceInfo.gContext = null;
    }

    /**
     * A game app's message for the player (from the message service).
     */
    @Override
    public void onSendMessageToClient(String msg) {
        // A null user id sends to every player; the text goes out as it is, not wrapped in the
        // {"command","data"} JSON that sendCommand builds.
        mStreamManager.sendToClient(null, Constants.CMD_MSGSDK, msg);
    }

    @Override
    public IGameNotify startGameStreaming(String podId, String gameId, String userId, String token) {
        // The business and product ids fall back to the profile's values.
        return startGameStreaming(podId, gameId, userId, token, mExtraConfig.mBusinessId, mExtraConfig.mProductId);
    }

    @Override
    public IGameNotify startGameStreaming(String podId, String gameId, String userId) {
        // With no token, the main room's token from the profile is used.
        return startGameStreaming(podId, gameId, userId, null);
    }

    /**
     * Streams the profile's rooms: the first is the main room, the others go to setRoomInfos. A
     * user id or token given here replaces the main room's own.
     */
    @Override
    public IGameNotify startGameStreaming(String podId, String gameId, String userId, String token,
                                          String businessId, String productId) {
        StreamingProfile profile = mExtraConfig.mStreamingProfile;
        // With no parsed profile or no room there is nothing to join, and returning null tells the
        // caller that streaming did not start.
        if (profile == null || profile.getMediaSize() == 0) {
            Logger.e(TAG, "startGameStreaming: the profile names no room");
            return null;
        }
        StreamingProfile.MediaInfo main = profile.getMediainfo(0);
        // An empty string counts as absent just as null does; for example, userId "" keeps the
        // profile's pod_user_id.
        String podUserId = TextUtils.isEmpty(userId) ? main.podUserId : userId;
        String roomToken = TextUtils.isEmpty(token) ? main.token : token;
        // Writes into the shared config, so ports set earlier by setIceConnectPort or
        // setP2SConnect are kept, and a second call overwrites the session fields of the first.
        StreamingConfig config = mStreamingConfig;
        config.mPodId = podId;
        config.mRTCDeviceId = podId;
        config.mRtcBusiness = businessId;
        config.mRtcAbLabel = mExtraConfig.mAbRtcConfig;
        config.mMediaProvider = mExtraConfig.mEngineProvider;
        config.mWebTransportEndPointIp = mExtraConfig.mIp;
        config.mMinQP = mExtraConfig.mQpMin;
        config.mMaxQP = mExtraConfig.mQpMax;
        config.mInitFps = mExtraConfig.mFps;
        config.mMinBitratePer = mExtraConfig.mAdaptivePercentage;
        config.mH265BitratePer = mExtraConfig.mHevcPercentage;
        // Black frames are checked by the screen capture; the game's own frames are never held back.
        config.mDisablePushBlackFrame = mVideoCaptureType == VideoCaptureType.VIDEO_CAPTURE_INNER
                && !mExtraConfig.mPushblackFrame;
        config.mIsBoeEnv = mExtraConfig.mIsBoe;
        config.getBizConfig().mIsSupportPb = mExtraConfig.mSupportPB;
        config.getBizConfig().mProductId = productId;
        config.getBizConfig().mAccountId = mExtraConfig.mAccountId;
        config.getBizConfig().mPlanId = gameId;
        // The main room's identity goes into the engine config and is also passed directly to
        // createStreamingEngine below.
        StreamingConfig.EngineConfig engineConfig = config.getEngineConfig();
        engineConfig.mRoomId = main.roomId;
        engineConfig.mPodUserid = podUserId;
        engineConfig.mRtcAppid = main.appId;
        engineConfig.mRtcToken = roomToken;
        engineConfig.mRtcDeviceId = podId;
        engineConfig.mRtcBusinessId = businessId;
        // Entries from index 1 onward become secondary rooms: a three-entry profile gives two
        // RoomInfos, and a one-entry profile gives an empty vector.
        Vector<RoomInfo> secondaryRooms = new Vector<>();
        for (int i = 1; i < profile.getMediaSize(); i++) {
            StreamingProfile.MediaInfo room = profile.getMediainfo(i);
            secondaryRooms.add(new RoomInfo(room.roomId, room.token, room.podUserId, room.appId));
        }
        // The secondary room list is set first, then the engine is created for the main room.
        mStreamManager.setRoomInfos(secondaryRooms);
        mStreamManager.createStreamingEngine(podUserId, main.roomId, main.appId, roomToken, config);
        // The engine itself is the IGameNotify handle, so the game's later calls land on this
        // object.
        return this;
    }

    @Override
    public void muteLocalStream(boolean mute) {
        mStreamManager.muteStream(mute);
    }

    @Override
    public void setAudioParams(int sampleRate, int channels, int writeSamplePreChannel) {
        // The values are only stored here; audioUpdate reads them for each later frame, so they
        // have to match the PCM the game pushes.
        mAudioSampleRate = sampleRate;
        mAudioChannels = channels;
        mAudioSamplesPerChannel = writeSamplePreChannel;
    }

    /**
     * Transfers run on their own worker thread, not on mHandler, so results reach
     * IUserDataResultHandle from that worker.
     */
    private final UserDataTransfer mUserDataTransfer = new UserDataTransfer();

    /**
     * The ICE and P2S settings go into the config the engine is created with, so they apply to
     * the next startGameStreaming.
     */
    @Override
    public void setIceConnectPort(int rtcPort, int rtsPort) {
        // rtcPort becomes the start and rtsPort the end of the ICE port range.
        mStreamingConfig.mIceStartPort = rtcPort;
        mStreamingConfig.mIceEndPort = rtsPort;
    }

    @Override
    public void setP2SConnect(String serverHost, int serverRtcPort, int serverRtsPort) {
        // serverRtcPort becomes the P2S start port and serverRtsPort the P2S end port.
        mStreamingConfig.mP2sIp = serverHost;
        mStreamingConfig.mP2sStartPort = serverRtcPort;
        mStreamingConfig.mP2sEndPort = serverRtsPort;
    }

    /**
     * Applies the entry of the profile's carrier, else the one for ALL; with neither, nothing.
     */
    @Override
    public void setIceConnectInfos(Vector<ICEInfo> vector) {
        ICEInfo chosen = null;
        for (ICEInfo info : vector) {
            // An exact carrier match always wins and a later one replaces an earlier one, while an
            // ALL entry is taken only when nothing has been chosen yet. For [ALL, TELECOM, ALL],
            // carrier TELECOM picks TELECOM, carrier MOBILE picks the first ALL, and carrier ALL
            // picks the last ALL.
            if (info.isp == mExtraConfig.mIsp || (chosen == null && info.isp == ICEInfo.ISP.ALL)) {
                chosen = info;
            }
        }
        if (chosen != null) {
            setIceConnectPort(chosen.rtcPort, chosen.rtsPort);
            setP2SConnect(chosen.serverHost, chosen.serverRtcPort, chosen.serverRtsPort);
        }
    }

    /**
     * taskBit: bit 0 reports downloads, bit 1 uploads.
     */
    @Override
    public void setUserDataResultHandler(IUserDataResultHandle handler, long taskBit) {
        // taskBit is read when each task ends, so changing it also affects tasks that are still
        // running.
        mUserDataTransfer.setHandler(handler, taskBit);
    }

    @Override
    public int dataDownload(String url, String path, int timeout, int priority) {
        // Returns the task's index, or RESULT_ERROR_INVALID_PARAMS for a non-network URL, an empty
        // path or a negative timeout.
        return mUserDataTransfer.download(url, path, timeout, priority);
    }

    @Override
    public void dataDownloadStop(int index) {
        // An index that is unknown or already finished is ignored.
        mUserDataTransfer.stop(index);
    }

    @Override
    public int dataUpload(String path, String url) {
        // Returns the task's index, or an error code when the URL is not a network URL, the path
        // is empty or the file does not exist.
        return mUserDataTransfer.upload(path, url);
    }

    /**
     * The app's handler may be null, in which case each event forwarded below is dropped.
     */
    private boolean hasHandler() {
        return mEventHandler != null;
    }

    @Override
    public void onJoinRoomResult(String roomId, String sid, int error, int proxyType, int elapsed) {
        if (hasHandler()) mEventHandler.onJoinRoomResult(roomId, sid, error, proxyType, elapsed);
    }

    @Override
    public void onWarning(int warn) {
        if (hasHandler()) mEventHandler.onWarning(warn);
    }

    @Override
    public void onError(int error) {
        if (hasHandler()) mEventHandler.onError(error);
    }

    @Override
    public void onLeaveRoom() {
        if (hasHandler()) mEventHandler.onLeaveRoom();
    }

    @Override
    public void onUserJoined(String roomId, String remoteSid, int elapsed) {
        // The traffic stats are told of each join before the app is, and they are told even when
        // there is no app handler.
        mTrafficStatsHandler.onUserJoined();
        if (hasHandler()) mEventHandler.onUserJoined(roomId, remoteSid, elapsed);
    }

    @Override
    public void onUserLeave(String roomId, String remoteSid, int reason) {
        // As with joins, the traffic stats hear of each leave whether or not an app handler
        // exists.
        mTrafficStatsHandler.onUserExit();
        if (hasHandler()) mEventHandler.onUserLeave(roomId, remoteSid, reason);
    }

    /**
     * A player's message-SDK message (op 5) goes on to the game app through the message service.
     */
    @Override
    public void onUserMessageReceived(String roomId, String uid, String message) {
        try {
            JSONObject json = new JSONObject(message);
            // A message that is not JSON ends in the catch, and one without op_type gets -1, which
            // matches no route; in both cases the app still receives it below.
            int opType = json.optInt("op_type", -1);
            // The delegates are read into locals once, so a stopIME that sets mImeDelegate to null
            // between the check and the call does not affect the local copy.
            IIMEDelegate imeDelegate = mImeDelegate;
            IGalleryInfo galleryInfo = mGalleryInfo;
            if (opType == Constants.EVENT_TYPE_MSGSDK && mMsgServiceSdkManager != null) {
                // Only event_data goes on, as an empty string when the key is missing.
                mMsgServiceSdkManager.sendMsg(json.optString("event_data"));
            } else if ((opType == Constants.EVENT_TYPE_INPUTMETHOD
                    || opType == Constants.EVENT_TYPE_INPUTMETHOD_DIRECT_TEXT) && imeDelegate != null) {
                // Both input op types go to the same delegate, which receives the op type so it
                // can tell them apart.
                imeDelegate.onInputEvent(opType, json.optString("event_data"));
            } else if (opType == Constants.EVENT_TYPE_GALLERY && galleryInfo != null) {
                galleryInfo.onGalleryEvent(json.optString("event_data"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "onUserMessageReceived " + e);
        }
        // Every message, whether routed or not, also reaches the app's handler after the routing.
        if (hasHandler()) mEventHandler.onUserMessageReceived(roomId, uid, message);
    }

    @Override
    public void onUserBinaryMessageReceived(String roomId, String uid, ByteBuffer byteBuffer) {
        if (hasHandler()) mEventHandler.onUserBinaryMessageReceived(roomId, uid, byteBuffer);
    }

    @Override
    public void onStreamInfo(JSONObject jsonObject) {
        if (hasHandler()) mEventHandler.onStreamInfo(jsonObject);
    }

    @Override
    public void onFirstVideoFrameSend(String uid) {
        if (hasHandler()) mEventHandler.onFirstVideoFrameSend(uid);
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(GameStreamInfo gameStreamInfo) {
        if (hasHandler()) mEventHandler.onFirstRemoteVideoFrameDecoded(gameStreamInfo);
    }

    @Override
    public void onUserPublishStream(String uid, GameMediaStreamType type) {
        if (hasHandler()) mEventHandler.onUserPublishStream(uid, type);
    }

    @Override
    public void onUserUnPublishStream(String uid, GameMediaStreamType type, int removeReason) {
        if (hasHandler()) mEventHandler.onUserUnPublishStream(uid, type, removeReason);
    }

    @Override
    public void onFirstVideoFramePushed() {
        if (hasHandler()) mEventHandler.onFirstVideoFramePushed();
    }

    @Override
    public void onFirstNoBlackFrame() {
        if (hasHandler()) mEventHandler.onFirstNoBlackFrame();
    }

    @Override
    public void onTokenWillExpire() {
        if (hasHandler()) mEventHandler.onTokenWillExpire();
    }

    @Override
    public void onClarityChanged(int fps, int bitrateKbps) {
        if (hasHandler()) mEventHandler.onClarityChanged(fps, bitrateKbps);
    }

    @Override
    public void onEvent(String info) {
        if (hasHandler()) mEventHandler.onEvent(info);
    }

    /** Sends {"command": command, "data": data} to one player, or to all when userId is null. */
    private void sendCommand(String userId, int command, Object data) {
        // For example, data json("show", true) sends {"command":<command>,"data":{"show":true}}.
        // Any failure, including one thrown by sendToClient, is logged and swallowed, so the
        // caller never learns that a command was not sent.
        try {
            JSONObject json = new JSONObject().put("command", command).put("data", data);
            mStreamManager.sendToClient(userId, command, json.toString());
        } catch (Exception e) {
            Logger.e(TAG, "sendCommand " + command + " " + e);
        }
    }

    /** A JSON object of the given keys and values. */
    private static JSONObject json(Object... keyValues) {
        // Arguments alternate key and value: json("enable", false) gives {"enable":false}, and
        // json() gives {}. If a put fails, the error is logged and the pairs already put are kept.
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "json " + e);
        }
        return json;
    }

    @Override
    public void sendMsgChannel(String value) {
        // The same command as sendUserMessage, sent to every player; the value goes in as the data
        // string.
        sendCommand(null, Constants.CMD_MSG_CHANNEL, value);
    }

    @Override
    public void sendUserMessage(String userId, String value) {
        sendCommand(userId, Constants.CMD_MSG_CHANNEL, value);
    }

    /** The game's own PCM (16 bit) in the format setAudioParams set. */
    @Override
    public void audioUpdate(ByteBuffer data, int size) {
        // Copies size bytes starting at the buffer's current position, reading through a duplicate
        // so that the caller's position does not move.
        byte[] pcm = new byte[size];
        data.duplicate().get(pcm);
        // Any channel count other than 1 is sent as stereo.
        GameAudioChannel channel = mAudioChannels == 1 ? GameAudioChannel.AUDIO_CHANNEL_MONO
                : GameAudioChannel.AUDIO_CHANNEL_STEREO;
        // Samples per channel come from setAudioParams, not from size; at the defaults, a 10 ms
        // stereo 16-bit frame is 480 × 2 × 2 = 1920 bytes.
        mStreamManager.pushExternalAudioFrame(new GameAudioFrame(pcm, mAudioSamplesPerChannel,
                GameAudioSampleRate.of(mAudioSampleRate), channel), System.currentTimeMillis());
    }

    /**
     * The game's own frame at the screen's current size: I420, or NV12 for VIDEO_CAPTURE_NV. It is
     * handed to each node as a capture hands its frames.
     */
    @Override
    public void videoUpdate(ByteBuffer data) {
        // With VIDEO_CAPTURE_INNER the game's frame is dropped with a warning, and nothing is
        // pushed.
        if (mVideoCaptureType == VideoCaptureType.VIDEO_CAPTURE_INNER) {
            Logger.w(TAG, "videoUpdate: the engine captures the screen itself");
            return;
        }
        // The frame size is not passed in; it is taken from the screen's override size, so the
        // buffer has to be laid out for that size.
        Point size = ScreenUtils.getOverrideSize();
        pushGameFrame(data, size.x, size.y, mVideoCaptureType == VideoCaptureType.VIDEO_CAPTURE_NV
                ? GameVideoFrame.PixelFormat.NV12 : GameVideoFrame.PixelFormat.I420);
    }

    /** A YUV_420_888 image, copied plane by plane into an I420 frame. */
    @Override
    public void videoUpdate(Image image) {
        if (mVideoCaptureType == VideoCaptureType.VIDEO_CAPTURE_INNER) {
            Logger.w(TAG, "videoUpdate: the engine captures the screen itself");
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // I420 is one full Y plane and two quarter-size chroma planes: 1280×720 gives 921600 + 2 ×
        // 230400 = 1382400 bytes, which is width*height*3/2.
        ByteBuffer i420 = ByteBuffer.allocateDirect(width * height * 3 / 2);
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            // The chroma planes are half width and half height, and width / 2 rounds down for odd
            // sizes.
            int planeWidth = p == 0 ? width : width / 2;
            int planeHeight = p == 0 ? height : height / 2;
            ByteBuffer plane = planes[p].getBuffer();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    // Each byte is read by absolute index using the plane's row and pixel strides,
                    // so padded rows and interleaved chroma with pixel stride 2 are both unpacked
                    // into tightly packed planes without moving the plane's position.
                    i420.put(plane.get(row * planes[p].getRowStride() + col * planes[p].getPixelStride()));
                }
            }
        }
        // Sets the position back to 0 after the puts so the frame is read from its first byte.
        i420.rewind();
        pushGameFrame(i420, width, height, GameVideoFrame.PixelFormat.I420);
    }

    /**
     * Builds one frame and hands the same object to every stream node; stride equals width, so
     * rows are taken as tightly packed.
     */
    private void pushGameFrame(ByteBuffer data, int width, int height, int format) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = width;
        frame.height = height;
        frame.stride = width;
        frame.buffer = data;
        // Rotation is read from the manager at push time; the timestamp is nanoTime, whereas
        // audioUpdate uses currentTimeMillis.
        frame.rotation = mStreamManager.getFrameRotation();
        frame.timestamp = System.nanoTime();
        for (StreamNode node : mStreamManager.getStreamNodes()) {
            node.onFrameAvailable(frame);
        }
    }

    /**
     * Asks the player for its microphone; its audio reaches the frame through the engine's audio
     * sink where it has one, else by pulling 10 ms frames, until stopMic.
     */
    @Override
    public void startMic(GameAudioSampleRate sampleRate, GameAudioChannel channel, IGameAudioFrame frame) {
        // Set first, so that deliverMic and any pull loop already target the new receiver.
        mMicFrame = frame;
        // The players are asked for their microphone even when no engine exists yet; in that case
        // nothing else is set up.
        sendCommand(null, Constants.CMD_AUD_UPSTREAM, json("enable", true, "sample_rate", sampleRate.value(),
                "channels", channel.value()));
        IStreamingEngine engine = mStreamManager.getStreamEngine();
        if (engine == null) {
            return;
        }
        engine.muteRemoteAudioStream(false);
        GameAudioSink sink = this::deliverMic;
        // A non-zero result from setupAudioSink means no sink was installed, and only then does
        // the loop below pull frames itself.
        if (engine.callFun("setupAudioSink", new Object[] {sink, channel, sampleRate}) != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The loop ends once stopMic or another startMic has replaced the frame,
                    // compared by identity; a new startMic starts a loop of its own.
                    if (mMicFrame != frame) {
                        return;
                    }
                    // sampleRate.value() / 100 samples per channel is 10 ms, so a rate value of
                    // 48000 gives 480; the buffer holds two bytes per sample per channel.
                    int samples = sampleRate.value() / 100;
                    GameAudioFrame audioFrame = new GameAudioFrame(new byte[samples * channel.value() * 2],
                            samples, sampleRate, channel);
                    // Only a pull that returns 0 is delivered; on any other result this tick is
                    // skipped and the loop carries on.
                    if (mStreamManager.pullExternalAudioFrame(audioFrame) == 0) {
                        deliverMic(audioFrame);
                    }
                    // Rescheduled 10 ms after each run whatever the pull returned, so the period
                    // is 10 ms plus the time the run takes.
                    mHandler.postDelayed(this, 10);
                }
            });
        }
    }

    /**
     * Reads mMicFrame once, so a stopMic that races with a delivery sees either this frame or
     * none; the frame's whole array is wrapped and handed on without copying.
     */
    private void deliverMic(GameAudioFrame audioFrame) {
        IGameAudioFrame frame = mMicFrame;
        if (frame != null) {
            frame.onAudioFrame(ByteBuffer.wrap(audioFrame.buffer), audioFrame.buffer.length);
        }
    }

    @Override
    public void stopMic() {
        // Cleared first, so the sink and the pull loop stop delivering before the players are
        // told.
        mMicFrame = null;
        IStreamingEngine engine = mStreamManager.getStreamEngine();
        if (engine != null) {
            // Remote audio is muted again only when an engine exists, but the players are told in
            // every case.
            engine.muteRemoteAudioStream(true);
        }
        sendCommand(null, Constants.CMD_AUD_UPSTREAM, json("enable", false));
    }

    @Override
    public void startIME(IIMEDelegate imeDelegate, String align) {
        // The delegate is set before the players are asked, so input events that arrive right
        // afterwards can be routed to it.
        mImeDelegate = imeDelegate;
        sendCommand(null, Constants.CMD_INPUT_START, json("align", align));
    }

    @Override
    public void stopIME() {
        // Cleared before the destroy command; input events that arrive later still reach the app's
        // handler but not the delegate.
        mImeDelegate = null;
        sendCommand(null, Constants.CMD_INPUT_DESTROY, json());
    }

    /** Shows or hides the player's gallery entry, where the profile allows the album. */
    @Override
    public void configGallery(boolean show) {
        // The profile's album switch gates both gallery calls; a refused call sends nothing and
        // leaves mGalleryInfo as it was.
        if (!mExtraConfig.mAlbumSupport) {
            Logger.w(TAG, "configGallery: the profile does not allow the album");
            return;
        }
        sendCommand(null, Constants.CMD_OPEN_GALLERY, json("show", show));
    }

    /** Opens the player's gallery; what the player picks comes back to gallery. */
    @Override
    public void startGallery(IGalleryInfo gallery, String info) {
        if (!mExtraConfig.mAlbumSupport) {
            Logger.w(TAG, "startGallery: the profile does not allow the album");
            return;
        }
        // Stays set until another startGallery replaces it, so later gallery events go to the most
        // recent gallery given.
        mGalleryInfo = gallery;
        sendCommand(null, Constants.CMD_OPEN_GALLERY, json("open", true, "info", info));
    }

    /** Tells the player of a picture the game made, where the profile allows picture upload. */
    @Override
    public void uploadPicture(String url) {
        if (!mExtraConfig.mPicUploadSupport) {
            Logger.w(TAG, "uploadPicture: the profile does not allow picture upload");
            return;
        }
        // Players are sent the picture's URL, not the picture itself.
        sendCommand(null, Constants.CMD_LOCAL_PICTURE, json("url", url));
    }

    /** Reports the exit, tells the players and stops streaming. */
    @Override
    public void gameExit(ExitReason exitCode, String errString) {
        // The exit is reported and sent to the players before the stream engine is destroyed; the
        // manager, the thread and the message service stay up until destroyEngine.
        MonitorEngineHelper.reportStreamDestroy(exitCode.value());
        // For example, EXIT_CRASH sends reason 2 with errString as the message; a null errString
        // leaves the message key out, because putting null removes the key.
        sendCommand(null, Constants.CMD_GAME_OVERDUE, json("reason", exitCode.value(), "message", errString));
        mStreamManager.destroyStreamingEngine();
    }
}
