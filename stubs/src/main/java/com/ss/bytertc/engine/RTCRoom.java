package com.ss.bytertc.engine;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RTC SDK's room. Rooms are kept in this process: every RTCRoom joined under a
 * room id is a participant of it. Joins, leaves, publishes and messages are told to the other
 * participants at once, on the caller's thread; RTCVideo hands them the media pushed.
 */
public class RTCRoom {
    private static final Map<String, List<RTCRoom>> sRooms = new HashMap<>();
    private static final IRTCRoomEventHandler NO_HANDLER = new IRTCRoomEventHandler() {
    };

    final RTCVideo mEngine;
    final String mRoomId;
    volatile String mUid;
    private volatile IRTCRoomEventHandler mHandler = NO_HANDLER;
    private volatile boolean mVisible = true;
    volatile boolean mJoined;
    volatile boolean mPublishVideo;
    volatile boolean mPublishAudio;
    volatile boolean mSubscribeVideo;
    volatile boolean mSubscribeAudio;
    volatile boolean mPausedVideo;
    volatile boolean mPausedAudio;
    volatile boolean mVideoSent;
    volatile boolean mAudioSent;
    private long mMessageId = 0;

    RTCRoom(RTCVideo engine, String roomId) {
        mEngine = engine;
        mRoomId = roomId;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        mHandler = handler != null ? handler : NO_HANDLER;
    }

    /** An invisible user is not told to the others: no join, leave or publish events. */
    public void setUserVisibility(boolean visible) {
        mVisible = visible;
    }

    public int joinRoom(String token, UserInfo userInfo, RTCRoomConfig config) {
        long start = System.currentTimeMillis();
        if (mJoined || userInfo == null || userInfo.uid == null) {
            return -1;
        }
        mUid = userInfo.uid;
        mPublishVideo = config.isPublish;
        mPublishAudio = config.isPublish;
        mSubscribeAudio = config.isAutoSubscribeAudio;
        mSubscribeVideo = config.isAutoSubscribeVideo;
        mVideoSent = false;
        mAudioSent = false;
        List<RTCRoom> others = others();
        synchronized (sRooms) {
            sRooms.computeIfAbsent(mRoomId, id -> new ArrayList<>()).add(this);
        }
        mJoined = true;
        int elapsed = (int) (System.currentTimeMillis() - start);
        mHandler.onRoomStateChanged(mRoomId, mUid, 0, "{\"elapsed\":" + elapsed + ",\"join_type\":0}");
        for (RTCRoom other : others) {
            if (other.mVisible) {
                mHandler.onUserJoined(other.mUid, 0);
                if (other.published() != null) {
                    mHandler.onUserPublishStream(other.mUid, other.published());
                }
            }
            if (mVisible) {
                other.mHandler.onUserJoined(mUid, elapsed);
                if (published() != null) {
                    other.mHandler.onUserPublishStream(mUid, published());
                }
            }
            // a new subscriber needs a key frame from each publisher that encodes itself
            if (mSubscribeVideo && other.mPublishVideo) {
                other.mEngine.requestKeyFrame();
            }
        }
        if (mPublishVideo) {
            mEngine.externalEncoder(true);
        }
        return 0;
    }

    public int leaveRoom() {
        if (!mJoined) {
            return 0;
        }
        mJoined = false;
        synchronized (sRooms) {
            List<RTCRoom> members = sRooms.get(mRoomId);
            if (members != null && members.remove(this) && members.isEmpty()) {
                sRooms.remove(mRoomId);
            }
        }
        for (RTCRoom other : others()) {
            other.mEngine.forgetStream(mRoomId, mUid);
            if (mVisible) {
                other.mHandler.onUserLeave(mUid, 0);
            }
        }
        if (mPublishVideo) {
            mEngine.externalEncoder(false);
        }
        mHandler.onLeaveRoom();
        return 0;
    }

    /** Leaves the room if joined; a room here holds nothing else to free. */
    public void destroy() {
        leaveRoom();
    }

    public int publishStream(MediaStreamType type) {
        return setPublished(type, true);
    }

    public int unpublishStream(MediaStreamType type) {
        return setPublished(type, false);
    }

    /** Publishing what is already published, or unpublishing what is not, tells nobody. */
    private int setPublished(MediaStreamType type, boolean publish) {
        boolean video = type != MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO;
        boolean audio = type != MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO;
        boolean changed = (video && mPublishVideo != publish) || (audio && mPublishAudio != publish);
        if (video) {
            mPublishVideo = publish;
        }
        if (audio) {
            mPublishAudio = publish;
        }
        if (changed && mJoined && mVisible) {
            for (RTCRoom other : others()) {
                if (publish) {
                    other.mHandler.onUserPublishStream(mUid, type);
                } else {
                    other.mHandler.onUserUnpublishStream(mUid, type, 0);
                }
            }
        }
        return 0;
    }

    public int pauseAllSubscribedStream(PauseResumeControlMediaType type) {
        return setPaused(type, true);
    }

    public int resumeAllSubscribedStream(PauseResumeControlMediaType type) {
        return setPaused(type, false);
    }

    /**
     * Every type other than VIDEO pauses or resumes audio only in this stub, so AUDIO_AND_VIDEO
     * leaves video flowing, unlike the SDK, where that type covers both.
     */
    private int setPaused(PauseResumeControlMediaType type, boolean paused) {
        if (type == PauseResumeControlMediaType.VIDEO) {
            mPausedVideo = paused;
        } else {
            mPausedAudio = paused;
        }
        return 0;
    }

    /** No tokens expire here; a new one is taken while in the room. */
    public int updateToken(String token) {
        return mJoined ? 0 : -1;
    }

    /** Returns the message id, or -1 when the addressee is not in the room. */
    public long sendUserMessage(String uid, String message, MessageConfig config) {
        RTCRoom to = find(uid);
        if (to == null || message == null) {
            return -1;
        }
        to.mHandler.onUserMessageReceived(mUid, message);
        return nextMessageId();
    }

    public long sendUserBinaryMessage(String uid, byte[] message, MessageConfig config) {
        RTCRoom to = find(uid);
        if (to == null || message == null) {
            return -1;
        }
        to.mHandler.onUserBinaryMessageReceived(mUid, ByteBuffer.wrap(message.clone()));
        return nextMessageId();
    }

    private synchronized long nextMessageId() {
        return ++mMessageId;
    }

    private RTCRoom find(String uid) {
        if (mJoined) {
            for (RTCRoom other : others()) {
                if (other.mUid.equals(uid)) {
                    return other;
                }
            }
        }
        return null;
    }

    private MediaStreamType published() {
        if (mPublishVideo && mPublishAudio) {
            return MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH;
        }
        if (mPublishVideo || mPublishAudio) {
            return mPublishVideo ? MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO : MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO;
        }
        return null;
    }

    /** The other participants joined under this room id. */
    List<RTCRoom> others() {
        List<RTCRoom> others = new ArrayList<>();
        synchronized (sRooms) {
            List<RTCRoom> members = sRooms.get(mRoomId);
            if (members != null) {
                others.addAll(members);
            }
        }
        others.remove(this);
        return others;
    }
}
