/*
 * Callback interface of the engine. Events about remote users carry an LMRemoteStreamKey, and the
 * join state carries an LMLocalStreamKey. Local capture, send and audio-route events carry no key
 * at all. Implementers override only the callbacks they need.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * The engine's callbacks (states and reasons as in LMConstants); each does nothing unless
 * overridden. onRoomStateChanged's extraInfo is JSON with "elapsed" (ms) and "join_type".
 */
public interface ILMEngineEventHandler {
    default void onError(String roomId, int errorType, int errorCode) {
    }

    default void onLeaveRoom(LMRoomStats roomStats) {
    }

    default void onRoomStats(LMRoomStats roomStats) {
    }

    default void onNetworkTypeChanged(int networkType) {
    }

    default void onLogReport(String logType, String logMsg) {
    }

    /**
     * The local stream key tells which room and user the state belongs to.
     */
    default void onRoomStateChanged(LMLocalStreamKey streamKey, int state, String extraInfo) {
    }

    default void onUserJoined(LMRemoteStreamKey streamKey, int elapsed) {
    }

    default void onUserLeave(LMRemoteStreamKey streamKey, int reason) {
    }

    default void onUserPublishStream(LMRemoteStreamKey streamKey, int mediaStreamType) {
    }

    default void onUserUnPublishStream(LMRemoteStreamKey streamKey, int mediaStreamType, int reason) {
    }

    default void onStreamSubscribed(LMRemoteStreamKey streamKey, int subscribeState, LMSubscribeConfig config) {
    }

    default void onConnectionStateChanged(LMRemoteStreamKey streamKey, int state, int reason) {
    }

    default void onVideoFramePlayStateChanged(LMRemoteStreamKey streamKey, String metaData, int playState) {
    }

    default void onFirstRemoteVideoFrameDecoded(LMRemoteStreamKey streamKey, LMVideoFrameInfo info) {
    }

    default void onFirstRemoteVideoFrameRendered(LMRemoteStreamKey streamKey, LMVideoFrameInfo info) {
    }

    default void onRemoteVideoSizeChanged(LMRemoteStreamKey streamKey, LMVideoFrameInfo info) {
    }

    default void onFirstRemoteAudioFrame(LMRemoteStreamKey streamKey, LMAudioFrameInfo info) {
    }

    default void onLocalVideoStateChanged(int state, int error) {
    }

    default void onFirstLocalVideoFrameCaptured(LMVideoFrameInfo info) {
    }

    /**
     * Only the state is given, with no room or user, so a listener covering several rooms cannot
     * tell which one it concerns.
     */
    default void onVideoFrameSendStateChanged(int state) {
    }

    default void onAudioRouteChanged(int audioRoute) {
    }

    /**
     * Takes this package's own LocalStreamStats, which holds nested audio and video stats, not the
     * RTC SDK's flat type.
     */
    default void onLocalStreamStats(LocalStreamStats stats) {
    }

    default void onRemoteStreamStats(LMRemoteStreamKey streamKey, RemoteStreamStats stats) {
    }

    default void onLocalAudioPropertiesReport(LMLocalAudioPropertiesInfo[] infos) {
    }

    default void onLocalAudioStateChanged(int state, int error) {
    }

    default void onFirstLocalAudioFrameCaptured(LMAudioFrameInfo info) {
    }

    default void onUserMessageReceived(LMRemoteStreamKey streamKey, String message) {
    }

    /**
     * Binary messages arrive as a byte array, not a ByteBuffer as in the RTC SDK's room handler.
     */
    default void onUserBinaryMessageReceived(LMRemoteStreamKey streamKey, byte[] message) {
    }

    /**
     * SEI payloads arrive per remote stream, as raw bytes.
     */
    default void onSEIMessageReceived(LMRemoteStreamKey streamKey, byte[] message) {
    }
}
