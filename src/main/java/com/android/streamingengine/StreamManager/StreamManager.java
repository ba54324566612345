/*
 * Fans control calls out over a list of StreamNode objects, one per room, and funnels each node's
 * events back to a single IStreamManagerEventHandler. createStreamingEngine builds the main-room
 * node first, then one node per entry of mSecondaryRoomInfos, and applies the stored oversize and
 * rotation to each. Most setters either reach every node or only the node flagged as main room.
 * Most events are forwarded only when their room id equals mMainRoomId, while warnings, errors,
 * user joins and leaves, and messages pass from any room. init, setRoomInfos and an early
 * changeOversize must come before createStreamingEngine to shape the new nodes;
 * destroyStreamingEngine empties the list again.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.GameStreamInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngine;
import com.ss.bytertc.engine.RTCVideo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Implements the audio push callback so that an AudioNode built in init can hand captured frames
 * back here for every room.
 */
public class StreamManager  implements ExtAudioTrackDataFilling.IOnPushAudioData {
    String TAG = "StreamManager";
    private Context mContext;
    private IStreamManagerEventHandler mCallback;
    private AudioNode mAudioNode;
    /**
     * In host mode the rotation-enabled flag lives in mIsEnableRotation; otherwise
     * FrameCaptureFactory holds it. Non-host mode is also the only case where init builds an
     * AudioNode.
     */
    private boolean mIsHost = false;
    /**
     * Set by createStreamingEngine. isMainRoom compares event room ids against it, so until then
     * every main-room-only event is dropped.
     */
    private String mMainRoomId;
    /**
     * Kept only while no node exists and both sizes are non-zero; createStreamingEngine then hands
     * it to each new node. The default is 0x0.
     */
    private int mOversizeWidth = 0;
    private int mOversizeHeight = 0;
    private boolean mIsEnableRotation = true;
    /**
     * The last requested rotation. createStreamingEngine reapplies it to every node, and the host
     * path re-enabling rotation restores it.
     */
    private int mRotation;
    /**
     * Seeded from the debug.runtime.fixrotation system property (default false) and read again in
     * muteStream and the host rotation path. Volatile makes each write visible to other threads.
     */
    private volatile boolean mFixedRotation;
    /**
     * Handed to every StreamNode this manager creates.
     */
    private final Handler mHandler;

    /**
     * Static, so callers can query the RTCVideo SDK version (true) or the LMEngine one (false)
     * without an instance.
     */
    public static String getEngineVersion(boolean isByteRTC) {
        if (isByteRTC)
            return RTCVideo.getSDKVersion();
        else
            return LMEngine.getSDKVersion();
    }
    /**
     * Reads the property and the screen orientation once, so nodes made later start with the
     * orientation current at construction unless changeRotation runs first.
     */
    public StreamManager(Handler handler) {
        mFixedRotation = SystemProperties.getBoolean("debug.runtime.fixrotation", false);
        mRotation = ScreenUtils.getOrientation();
        mHandler = handler;
    }

    /**
     * Must run before createStreamingEngine, because nodes are built with mContext. Always returns
     * true.
     */
    public boolean init(Context context, IStreamManagerEventHandler callback, boolean isHost,boolean isCreateAudioNode) {
        ALogUtil.i(TAG, "init StreamManger isHost:" + isHost + " audioCapture:" + isCreateAudioNode);
        mContext = context;
        mCallback = callback;
        mIsHost = isHost;
        // Only a non-host that asked for audio capture gets an AudioNode, registered with this
        // object as the receiver of its frames.
        if (!isHost && isCreateAudioNode) {
            mAudioNode = new AudioNode();
            mAudioNode.init(this, context);
        }
        return true;
    }

    //destroy
    public void release() {
        // Frees only the audio node and the context; the nodes in mStreamNodeVector are torn down
        // by destroyStreamingEngine.
        if (mAudioNode != null) {
            mAudioNode.release();
            mAudioNode = null;
        }
        mContext = null;
    }

    /**
     * The result is the main node's answer, and the secondaries' answers are ignored. With no main
     * node it stays true.
     */
    public boolean muteStream(boolean mute) {
        boolean mutesuccess = true;

        // Re-reads the property on every call and pushes it to all nodes, so a changed debug
        // setting takes effect on the next mute call.
        mFixedRotation = SystemProperties.getBoolean("debug.runtime.fixrotation", false);
        fixedRotation(mFixedRotation);

        for (StreamNode node : mStreamNodeVector) {
            if (node.isMainRoom())
                mutesuccess = node.muteStream(mute);
            else
                node.muteStream(mute);
        }

        return mutesuccess;
    }

    /**
     * Acts on the first node whose roomId equals the argument; Objects.equals lets a null id match
     * a null roomId. Returns false when no node matches.
     */
    public boolean publishAudioStream(String roomId, boolean publish) {
        for (StreamNode node : mStreamNodeVector) {
            RoomInfo roomInfo = node.getRoomInfo();
            if (Objects.equals(roomInfo.roomId, roomId)) {
                return node.publishAudioStream(publish);
            }
        }
        ALogUtil.e(TAG, "Can not find room["+roomId+"] matched node to publishAudioStream");
        return false;
    }

    /**
     * Only the main-room node gets the listener; secondary rooms get none.
     */
    public void setRTCAudioEventListener(RTCAudioEventListener listener,GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        for (StreamNode node : mStreamNodeVector) {
            if (node.isMainRoom())
                node.setRTCAudioEventListener(listener, channel, sampleRate);
        }
    }

    /**
     * As with audio, only the main-room node receives the video listener.
     */
    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
        for (StreamNode node : mStreamNodeVector) {
            if (node.isMainRoom())
                node.setRTCVideoEventListener(listener);
        }
    }

    /**
     * Returns null before createStreamingEngine and after destroyStreamingEngine, when no main
     * node is in the list.
     */
    public IStreamingEngine getStreamEngine() {
        for (StreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                return node.getStreamEngine();
            }
        }
        ALogUtil.w(TAG, "can not find main room");
        return null;
    }

    /**
     * Returns the manager's own Vector, not a copy, so callers see later additions and the clear
     * in destroyStreamingEngine.
     */
    public Vector<StreamNode> getStreamNodes() {
        return mStreamNodeVector;
    }

    /**
     * Only the main-room node receives the sink; secondary rooms are left untouched.
     */
    public void setupRemoteVideoSink(GameStreamInfo streamid, GameVideoSink videoSink,int format) {
        ALogUtil.i(TAG,"setupRemoteVideoSink streamKey:"+streamid+" format:"+format);
        for (StreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.setupRemoteVideoSink(streamid, videoSink,format);
            }
        }
    }

    /**
     * Audio sinks go to the main-room node only, with the given channel and sample rate.
     */
    public void setupAudioSink(GameAudioSink audioSink,
                               GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        ALogUtil.i(TAG,"setupAudioSink + " + audioSink);
        for (StreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.setupAudioSink(audioSink, channel, sampleRate);
            }
        }
    }

    /**
     * Every node gets the same profile, but only the main node's result is returned. With no nodes
     * the result is false.
     */
    public boolean updateVideoProfile(int width, int height, int fps, int bitrateKbps, boolean forceUpdate) {
        boolean updateSuccess = false;
        for (StreamNode node :mStreamNodeVector) {
            if (node.isMainRoom()) {
                updateSuccess = node.updateVideoProfile(width, height, fps, bitrateKbps, forceUpdate);
            } else {
                node.updateVideoProfile(width, height, fps, bitrateKbps, forceUpdate);
            }
        }
        ALogUtil.w(TAG, "updateVideoProfile failed : can no find main room ");

        return updateSuccess;
    }

    /**
     * Stores the value first, so nodes made later by createStreamingEngine receive the same
     * rotation.
     */
    public void changeRotation(int rotation) {
        ALogUtil.i(TAG, "changeRotation " + rotation);
        mRotation = rotation;
        for (StreamNode node :mStreamNodeVector) {
            node.changeRotation(rotation);
        }
    }

    /**
     * Only forwards to existing nodes and stores nothing. With an empty list the call just logs,
     * and the flag kept by setIsEnableRotation is what later reads see.
     */
    public void enableRotation(boolean enable_rotation) {
        ALogUtil.i(TAG, "enableRotation" + enable_rotation);
        if (mStreamNodeVector.isEmpty()) {
            ALogUtil.i(TAG, "enableRotation failed : no streamNode exist");
        }
        for (StreamNode node :mStreamNodeVector) {
            node.enableRotation(enable_rotation);
        }
    }

    /**
     * Picks the same source setIsEnableRotation writes: the factory for a non-host, the field for
     * a host.
     */
    public boolean getIsEnableRotation() {
        if (!mIsHost)
            return FrameCaptureFactory.isEnableRotation();
        return mIsEnableRotation;
    }

    /**
     * A non-host forwards the flag to the nodes and to FrameCaptureFactory. A host stores it,
     * mirrors it into AppConfigManager, and re-applies rotation only when the engine type is
     * BYTE_RTC.
     */
    public void setIsEnableRotation(boolean isEnable) {
        if (!mIsHost) {
            enableRotation(isEnable);
            FrameCaptureFactory.enableRotation(isEnable);
        } else {
            mIsEnableRotation = isEnable;
            // This branch runs only with mIsHost true, so the ternary always yields
            // mIsEnableRotation.
            AppConfigManager.getInstance().mIsEnableRotation = mIsHost?mIsEnableRotation:FrameCaptureFactory.isEnableRotation();
            // Turning rotation off forces rotation 0 but keeps mRotation, so turning it back on
            // restores the last stored mRotation.
            if (EngineFactory.getStreamingEngineType() == EngineFactory.EngineType.BYTE_RTC.value()) {
                // Refreshes fixed rotation from the property, and pushes it to all nodes, before
                // the rotation itself is sent.
                setFixedRotation(SystemProperties.getBoolean("debug.runtime.fixrotation", false));
                if (mIsEnableRotation) {
                    changeRotation(mRotation);
                } else {
                    // changeRotation overwrites mRotation, hence the save and restore. With
                    // mRotation 90, the nodes get 0 while the field returns to 90.
                    int rotation = mRotation;
                    changeRotation(0);
                    mRotation = rotation;
                }
            }
        }
    }

    public boolean getFixedRotation() {
        return mFixedRotation;
    }

    /**
     * The rotation a pushed frame carries: 0 with rotation disabled; with fixed rotation 270 rather
     * than read from the screen; else the screen's.
     */
    public int getFrameRotation() {
        if (!getIsEnableRotation()) {
            return 0;
        }
        return mFixedRotation ? 270 : ScreenUtils.getRtcRotation();
    }

    /**
     * Writes the field and the AppConfigManager copy, then tells every node.
     */
    public void setFixedRotation(boolean fixRotation) {
        mFixedRotation = fixRotation;
        AppConfigManager.getInstance().mFixedRotation = fixRotation;
        fixedRotation(mFixedRotation);
    }

    /**
     * Returns the main node's result, or 0 when no main node exists.
     */
    public int pullExternalAudioFrame(GameAudioFrame audioFrame) {
        for (StreamNode node :mStreamNodeVector) {
            if (node.isMainRoom()) {
                return node.pullExternalAudioFrame(audioFrame);
            }
        }
        return 0;
    }


    /**
     * A null uid sends to every node and returns 0 whatever the nodes report. Otherwise the first
     * node whose mClientUserList holds the uid sends, and its result is returned. With nodes A{u1}
     * and B{u2}, uid u2 goes through B only, and an unknown uid sends nothing and returns 0.
     */
    public long sendMessage(String uid, String msg, long msgId) {

        //群发消息
        if (uid == null) {
            for (StreamNode node :mStreamNodeVector) {
                node.sendMessage(uid, msg, msgId);
            }

            return 0;
        }

        //发送给指定用户
        for (StreamNode node :mStreamNodeVector) {
            for (String userId : node.getRoomInfo().mClientUserList) {
                if (Objects.equals(userId, uid)) {
                    return node.sendMessage(uid, msg, msgId);
                }
            }
        }

        return 0;
    }

    /**
     * Same routing as sendMessage: null broadcasts and returns 0; otherwise the first node listing
     * the uid sends, and an unknown uid returns 0 unsent.
     */
    public long sendBinaryMessage(String uid, byte[] buffer) {
        //群发消息
        if (uid == null) {
            for (StreamNode node :mStreamNodeVector) {
                node.sendBinaryMessage(uid, buffer);
            }

            return 0;
        }

        //发送给指定用户
        for (StreamNode node :mStreamNodeVector) {
            for (String id : node.getRoomInfo().mClientUserList) {
                if (Objects.equals(id, uid)) {
                    return node.sendBinaryMessage(uid, buffer);
                }
            }
        }

        return 0;
    }

    /**
     * A known id goes to the node whose client list holds it. A null or unknown id is logged and
     * sent to the main node with a null id, and nothing is sent when no main node exists.
     */
    public void sendToClient(String id,int eventType,String msgdata) {

        if (id != null) {
            for (StreamNode node :mStreamNodeVector) {
                for (String uid : node.getRoomInfo().mClientUserList) {
                    if (Objects.equals(uid, id)) {
                        node.sendToClient(id, eventType, msgdata);
                        return;
                    }
                }
            }
        }

        ALogUtil.e(TAG, "can not find match streamNode, send msg to main room. uid:"+id);
        for (StreamNode node :mStreamNodeVector) {
            if (node.isMainRoom()) {
                //发送给默认房间
                node.sendToClient(null, eventType,msgdata);
                return;
            }
        }
    }

    /**
     * Every node, main or secondary, gets the same publish flag.
     */
    public void publish(boolean isPublish) {
        ALogUtil.i(TAG, "publish");
        for (StreamNode node :mStreamNodeVector) {
            node.publish(isPublish);
        }
    }

    /**
     * Before creation, changeOversize(1920, 1080) is stored for later nodes. Once nodes exist the
     * size goes straight to them and the stored values stay as they were, which a rebuild after
     * destroyStreamingEngine reuses.
     */
    public void changeOversize(int w, int h) {
        ALogUtil.i(TAG, "changeOversize " + w + "x" + h + " NodeList:" + mStreamNodeVector.size());

        if (mStreamNodeVector.isEmpty() && w * h != 0) {
            mOversizeWidth = w;
            mOversizeHeight = h;
        }

        for (StreamNode node :mStreamNodeVector) {
            node.changeOversize(w, h);
        }
    }

    /**
     * Pushes the flag to the nodes only; mFixedRotation and AppConfigManager change through
     * setFixedRotation.
     */
    public void fixedRotation(boolean isFixed) {
        ALogUtil.i(TAG, "fixedRotation fixed:" + isFixed);
        for (StreamNode node :mStreamNodeVector) {
            node.fixedRotation(isFixed);
        }
    }

    /**
     * Only the main node refreshes. The result is 0 when no main node exists.
     */
    public int refreshToken(String token) {
        ALogUtil.i(TAG,"refreshToken");
        int refreshSuccess = 0;
        for (StreamNode node :mStreamNodeVector) {
            if (node.isMainRoom()) {
                refreshSuccess = node.refreshToken(token);
            }
        }
        return refreshSuccess;
    }

    /*
     * roomUserId 用于标识该用户
     * roomId     房间号
     * appId      应用ID
     * token      用于鉴权
     * */
    public boolean createStreamingEngine(String roomUserId, String roomId, String appId, String token, StreamingConfig config) {

        // The capture type is chosen before any node exists, because getStreamingEngineType below
        // reads it. If the selection yields TYPE_NVHWCCLIENT_RGBA, the engine type becomes
        // BYTERTC_NATIVE.
        boolean isNvCard = config.mIsNvCard;
        FrameCaptureFactory.setFrameCaptureType(FrameCaptureFactory.selectCaptureType(isNvCard ? FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA : FrameCaptureFactory.TYPE_BYTEDANCE_TEXTURE , config.mBoardCard2Gen));

        ALogUtil.i(TAG, "createStreamingEngine " + roomId + " capture type " + FrameCaptureFactory.getFrameCapturerType());

        // Reports the extended capture type when it is positive, otherwise the frame capturer
        // type.
        MonitorEngineHelper.reportStreamCreate(FrameCaptureFactory.getExCaptureType()>0?FrameCaptureFactory.getExCaptureType():FrameCaptureFactory.getFrameCapturerType(), 0, config.toString());
        MonitorEngineHelper.reportStreamStart();

        // Computed once, so the main and secondary nodes all use the same engine type.
        EngineFactory.EngineType engineType = getStreamingEngineType();

        //记录主房间
        mMainRoomId = roomId;

        // The main node is built with the main-room flag set and with the caller's token, user id
        // and app id.
        StreamNode mainNode = new StreamNode(mHandler, this, mIsHost);
        mainNode.init(mContext, config, new RoomInfo(roomId,token,roomUserId,appId),true);
        // Oversize is set before the engine is created, so the engine starts at the stored size;
        // 0x0 when none was stored.
        mainNode.changeOversize(mOversizeWidth, mOversizeHeight);
        mainNode.createStreamingEngine(engineType);

        // The main node is added first, so main-room lookups find it at index 0.
        mStreamNodeVector.add(mainNode);
        //create secondary room
        ALogUtil.i(TAG, "Create " + mSecondaryRoomInfos.size() + " Secondary engine" + mSecondaryRoomInfos);
        // Room ids equal to the main one are skipped. Each secondary uses its own id and token but
        // the main user id and app id. Main r1 with secondaries [r1, r2] yields nodes r1 (main)
        // and r2.
        for (int i = 0; i < mSecondaryRoomInfos.size(); ++i) {
            RoomInfo roomInfo = mSecondaryRoomInfos.get(i);
            //不需要重复创建主房间
            if (Objects.equals(roomInfo.roomId, roomId))
                continue;

            StreamNode secondaryNode = new StreamNode(mHandler, this, mIsHost);
            secondaryNode.init(mContext,config, new RoomInfo(roomInfo.roomId,roomInfo.token,roomUserId,appId),false);
            secondaryNode.changeOversize(mOversizeWidth, mOversizeHeight);
            //创建推流引擎
            secondaryNode.createStreamingEngine(engineType);
            //加入队列
            mStreamNodeVector.add(secondaryNode);
        }

        //设置屏幕方向
        for (StreamNode node : mStreamNodeVector) {
            // Rotation is applied only after all nodes exist, so every room starts with the same
            // mRotation.
            node.changeRotation(mRotation);
        }

        // The audio node starts last, once nodes exist to receive its pushed frames. The method
        // then returns true whatever the nodes did.
        if (mAudioNode != null) {
            mAudioNode.start();
        }

        return true;
    }

    /**
     * Audio stops first, so no frames are pushed into nodes being torn down. Each node stops
     * pushing before its engine is destroyed, and then the list is emptied.
     */
    public void destroyStreamingEngine() {
        ALogUtil.i(TAG, "destroyStreamingEngine");
        if (mAudioNode != null) {
            mAudioNode.stop();
        }

        for (StreamNode node :mStreamNodeVector) {
            //停止推流
            node.stopPush();
            //销毁引擎
            node.destroyStreamingEngine();
        }
        mStreamNodeVector.clear();

        MonitorCaptureVideoHelper.getInstance().clear();
    }
    
    /**
     * Maps the factory code: 0 BYTE_RTC, 1 WEBSOCKET, 2 LLAMA, 3 BYTERTC_NATIVE, 4 WEBTRANSPORT,
     * and any other value BYTE_RTC.
     */
    private EngineFactory.EngineType getStreamingEngineType() {
        EngineFactory.EngineType type;
        switch (EngineFactory.getStreamingEngineType()) {
            case 0:
                type = EngineFactory.EngineType.BYTE_RTC;
                break;
            case 1:
                type = EngineFactory.EngineType.WEBSOCKET;
                break;
            case 2:
                type = EngineFactory.EngineType.LLAMA;
                break;
            case 4:
                type = EngineFactory.EngineType.WEBTRANSPORT;
                break;
            case 3:
                type = EngineFactory.EngineType.BYTERTC_NATIVE;
                break;
            default:
                type = EngineFactory.EngineType.BYTE_RTC;
        }


        // The NV-card RGBA capture overrides the mapping, so code 1 with that capture type still
        // yields BYTERTC_NATIVE.
        if(FrameCaptureFactory.getFrameCapturerType() == FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA){
            type = EngineFactory.EngineType.BYTERTC_NATIVE;
        }

        ALogUtil.i(TAG, " getStreamingEngineType type " + type + "getengineType " + EngineFactory.getStreamingEngineType());

        return type;
    }

    /**
     * Every node gets the new size; unlike changeOversize, nothing is stored for nodes created
     * later.
     */
    public void updateResolution(int w, int h) {
        ALogUtil.i(TAG, "updateResolution w:" + w + " h:" + h);
        for (StreamNode node :mStreamNodeVector) {
            node.updateResolution(w, h);
        }
    }

    /**
     * Answers for the main room only; false when no main node exists.
     */
    public boolean isHasPushStream() {
        for (StreamNode node :mStreamNodeVector) {
            if (node.isMainRoom()) {
                return node.isHasPushStream();
            }
        }
        ALogUtil.i(TAG, "isHasPushStream not find main room");
        return false;
    }

    /*****************多人打开的方案******************/

    private Vector<RoomInfo> mSecondaryRoomInfos = new Vector<>();
    /**
     * Keeps the caller's Vector itself. It must be set before createStreamingEngine to yield
     * secondary nodes, and it also decides isMultiPlayerMode.
     */
    public void setRoomInfos(Vector<RoomInfo> roomInfos) {
        ALogUtil.i(TAG, "setRoomInfos:"+roomInfos);
        mSecondaryRoomInfos = roomInfos;
    }
    /**
     * Filled by createStreamingEngine with the main node first and emptied by
     * destroyStreamingEngine; the capture thread reads it through a copy.
     */
    Vector<StreamNode> mStreamNodeVector = new Vector<>();

    /**
     * Each captured audio frame is pushed to every node, so all rooms carry the same audio. This
     * always returns true. The capture thread walks a copy of the list, which destroy may clear
     * meanwhile.
     */
    @Override
    public boolean pushExternalAudioFrame(GameAudioFrame audioFrame, long timestamp) {
        for (StreamNode node : new ArrayList<>(mStreamNodeVector)) {
            node.pushExternalAudioFrame(audioFrame, timestamp);
        }
        return true;
    }

    /**
     * False while mMainRoomId is null or empty, so main-only events are dropped before
     * createStreamingEngine.
     */
    public boolean isMainRoom(String id) {
        return !TextUtils.isEmpty(mMainRoomId) && mMainRoomId.equals(id);
    }

    public void onJoinRoomResult(String roomId, String sid, int error, int proxyType, int elapsed) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onJoinRoomResult(roomId, sid, error, proxyType, elapsed);
        }
    }

    /**
     * The room id is dropped: a warning from any room reaches the callback with no way to tell
     * rooms apart.
     */
    public void onWarning(String roomId, int warn) {
        if (null != mCallback) {
            mCallback.onWarning(warn);
        }
    }

    /**
     * Errors are forwarded from every room, also without the room id.
     */
    public void onError(String roomId, int error) {
        if (null != mCallback) {
            mCallback.onError(error);
        }
    }

    public void onLeaveRoom(String roomId) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onLeaveRoom();
        }
    }

    /**
     * User joins keep their room id and are forwarded from every room, not just the main one.
     */
    public void onUserJoined(String roomId, String remoteSid, int elapsed) {
        if (null != mCallback) {
            mCallback.onUserJoined(roomId, remoteSid, elapsed);
        }
    }

    public void onUserLeave(String roomId, String remoteSid, int reason) {
        if (null != mCallback) {
            mCallback.onUserLeave(roomId, remoteSid, reason);
        }
    }

    /**
     * Text messages from any room are forwarded with their room and sender ids.
     */
    public void onUserMessageReceived(String roomId, String uid, String message) {
        if (null != mCallback) {
            mCallback.onUserMessageReceived(roomId, uid, message);
        }
    }

    public void onUserBinaryMessageReceived(String roomId, String uid, ByteBuffer byteBuffer) {
        if (null != mCallback) {
            mCallback.onUserBinaryMessageReceived(roomId, uid, byteBuffer);
        }
    }

    /**
     * Stream info reaches the callback only when it comes from the main room.
     */
    public void onStreamInfo(String roomId, JSONObject jsonObject) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onStreamInfo(jsonObject);
        }
    }

    public void onFirstVideoFrameSend(String roomId, String uid) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onFirstVideoFrameSend(uid);
        }
    }

    public void onFirstRemoteVideoFrameDecoded(String roomId, GameStreamInfo gameStreamInfo) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onFirstRemoteVideoFrameDecoded(gameStreamInfo);
        }
    }

    public void onUserPublishStream(String roomId, String uid, GameMediaStreamType type) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onUserPublishStream(uid, type);
        }
    }

    public void onUserUnPublishStream(String roomId, String uid, GameMediaStreamType type, int removeReason) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onUserUnPublishStream(uid, type, removeReason);
        }
    }

    public void onFirstVideoFramePushed(String roomId) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onFirstVideoFramePushed();
        }
    }

    public void onFirstNoBlackFrame(String roomId) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onFirstNoBlackFrame();
        }
    }

    public void onTokenWillExpire(String roomId) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onTokenWillExpire();
        }
    }

    public void onClarityChanged(String roomId, int fps, int bitrateKbps) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onClarityChanged(fps, bitrateKbps);
        }
    }

    public void onEvent(String roomId, String info) {
        if (null != mCallback && isMainRoom(roomId)) {
            mCallback.onEvent(info);
        }
    }

    /**
     * Dumps each node in list order, main node first.
     */
    public void dump(PrintWriter writer) {
        for (StreamNode node : mStreamNodeVector) {
            node.dump(writer);
        }
    }

    /**
     * True whenever the secondary list is non-empty, even when it holds only the main room id,
     * which createStreamingEngine skips.
     */
    public boolean isMultiPlayerMode() {
        if (mSecondaryRoomInfos.size() > 0)
            return true;
        else
            return false;
    }

    /*
     * app sei通信使用
     * */
    public void setAppSei(String roomId, String seiData) {
        // Only the first node with a matching roomId gets the data. No match logs a warning and
        // drops it.
        for (StreamNode node : mStreamNodeVector) {
            RoomInfo roomInfo = node.getRoomInfo();
            if (Objects.equals(roomInfo.roomId, roomId)) {
               node.setAppSei(seiData);
               return;
            }
        }
        ALogUtil.w(TAG,"cant not find match sei node");
    }

    /**
     * Every node receives the same parameter object.
     */
    public void setRuntimeParameters(JSONObject param) {
        for (StreamNode node : mStreamNodeVector) {
            node.setRuntimeParameters(param);
        }
    }

    /**
     * Every node is told of the launch, main and secondary alike.
     */
    public void onAppLaunched(String packageName) {
        for (StreamNode node : mStreamNodeVector) {
            node.onAppLaunched(packageName);
        }
    }
}
