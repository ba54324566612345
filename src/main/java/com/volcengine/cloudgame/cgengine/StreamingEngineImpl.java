package com.volcengine.cloudgame.cgengine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.cloudgame.Monitor.MonitoAppHelper;
import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorConstant;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.volcengine.cloudgame.device.DeviceInfo;
import com.volcengine.cloudgame.msgsdk.ByteMsgServiceSdkManager;
import com.volcengine.cloudgame.utils.TrafficStatsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The engine create() builds: it holds the parsed session config and the handler thread the
 * engine's work runs on.
 */
public class StreamingEngineImpl extends StreamingEngine implements EngineLister {

    private static final String TAG = "StreamingEngineImpl";

    private final Context mContext;
    private final PodInfo mPodInfo;
    private final IEngineEventHandle mEventHandler;
    private final VideoCaptureType mVideoCaptureType;
    private final AudioCaptureType mAudioCaptureType;
    private final long mCreateTime;
    final ExtraConfig mExtraConfig = new ExtraConfig();
    private final HandlerThread mHandlerThread;
    final Handler mHandler;
    ByteMsgServiceSdkManager mMsgServiceSdkManager;
    private final TrafficStatsHandler mTrafficStatsHandler;

    StreamingEngineImpl(Context context, PodInfo podInfo, IEngineEventHandle eventHandler, String streamingProfile,
                        VideoCaptureType videoCaptureType, AudioCaptureType audioCaptureType, long startTime) {
        mContext = context;
        mPodInfo = podInfo;
        mEventHandler = eventHandler;
        mVideoCaptureType = videoCaptureType;
        mAudioCaptureType = audioCaptureType;
        mCreateTime = startTime;
        DeviceInfo.gContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            mExtraConfig.parseExtraConfig(streamingProfile);
        } catch (RuntimeException e) {
            // A null profile or a non-numeric number leaves the parse; the engine keeps what was read.
            Logger.e(TAG, "profile not parsed: " + e);
        }
        Logger.i(TAG, "create engine " + version() + ", config " + mExtraConfig);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        if (mExtraConfig.mIsSupportMsgsdk) {
            mMsgServiceSdkManager = new ByteMsgServiceSdkManager();
            mMsgServiceSdkManager.init(mContext, mExtraConfig, this);
        }
        Map<String, Object> monitorExtra = monitorExtra();
        MonitorEngineHelper.initStreamSDK(monitorExtra, startTime);
        MonitoAppHelper.initAppSDK(monitorExtra, startTime);
        MonitorCaptureVideoHelper.initCaptureReport(monitorExtra, startTime);
        mTrafficStatsHandler = new TrafficStatsHandler(mContext, mHandler);
        // 0 keeps the handler's own interval.
        mTrafficStatsHandler.onCreateEngine(0, true);
    }

    /**
     * The fields every monitor event carries: SDK, engine, device and pod, and the session's ids.
     */
    private Map<String, Object> monitorExtra() {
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

    void destroyEngine() {
        Logger.i(TAG, "destroy engine");
        if (mMsgServiceSdkManager != null) {
            mMsgServiceSdkManager.disconnect();
            mMsgServiceSdkManager.destroy();
            mMsgServiceSdkManager = null;
        }
        mTrafficStatsHandler.onDestroyEngine();
        MonitorEngineHelper.reset();
        MonitoAppHelper.reset();
        mHandlerThread.quitSafely();
        DeviceInfo.gContext = null;
    }

    /**
     * A game app's message for the player (from the message service); logged until StreamManager
     * can send it.
     */
    @Override
    public void onSendMessageToClient(String msg) {
        Logger.i(TAG, "message to client " + msg);
    }

    @Override
    public IGameNotify startGameStreaming(String podId, String gameId, String userId, String token) {
        return null;
    }

    @Override
    public IGameNotify startGameStreaming(String podId, String gameId, String userId) {
        return null;
    }

    @Override
    public IGameNotify startGameStreaming(String podId, String gameId, String userId, String token,
                                          String businessId, String productId) {
        return null;
    }

    @Override
    public void muteLocalStream(boolean mute) {
    }

    @Override
    public void setAudioParams(int sampleRate, int channels, int writeSamplePreChannel) {
    }

    @Override
    public void setIceConnectPort(int rtcPort, int rtsPort) {
    }

    @Override
    public void setP2SConnect(String serverHost, int serverRtcPort, int serverRtsPort) {
    }

    @Override
    public void setIceConnectInfos(Vector<ICEInfo> vector) {
    }

    @Override
    public void setUserDataResultHandler(IUserDataResultHandle handler, long taskBit) {
    }

    @Override
    public int dataDownload(String url, String path, int timeout, int priority) {
        return RESULT_ERROR_INVALID_PARAMS;
    }

    @Override
    public void dataDownloadStop(int index) {
    }

    @Override
    public int dataUpload(String path, String url) {
        return RESULT_ERROR_INVALID_PARAMS;
    }
}
