package com.android.streamingengine.StreamManager;

/**
 * Listener for the remote users' video, given to the engines through setRTCVideoEventListener;
 * none of them hands video to it.
 */
public interface RTCVideoEventListener {
}
