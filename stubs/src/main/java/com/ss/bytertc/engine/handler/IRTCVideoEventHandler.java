package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;

/** Stand-in for the RTC SDK's engine-wide callbacks; override those wanted. */
public abstract class IRTCVideoEventHandler {
    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onVideoFrameSendStateChanged(String roomId, String uid, FirstFrameSendState state) {
    }

    public void onAudioFrameSendStateChanged(String roomId, String uid, FirstFrameSendState state) {
    }

    public void onFirstRemoteVideoFrameDecoded(RemoteStreamKey remoteStreamKey) {
    }

    public void onLocalStreamStats(LocalStreamStats stats) {
    }
}
