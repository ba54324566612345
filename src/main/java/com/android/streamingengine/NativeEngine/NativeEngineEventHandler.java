/*
 * Each callback asks handler() for the engine's current handler again, so a handler cleared
 * between two events stops getting them at once; nothing is queued or replayed for later. Most
 * callbacks pass their arguments on unchanged, but binary messages are wrapped in a ByteBuffer
 * first and stream info text is parsed into a JSONObject. A parse failure is only logged. Because
 * the native side calls in on its own threads, the handler's methods run on those threads rather
 * than on any thread this class picks.
 */
package com.android.streamingengine.NativeEngine;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native engine's callbacks (made by native_engine on its own threads), handed on to the
 * handler NativeEngineImpl was initialised with; dropped once that handler is gone.
 */
public class NativeEngineEventHandler {
    private static final String TAG = "NativeEngineEventHandler";
    /**
     * Held only to read its current handler on every event; the handler itself is never kept here,
     * so a replaced handler takes effect on the next callback.
     */
    private final NativeEngineImpl mEngine;

    public NativeEngineEventHandler(NativeEngineImpl engine) {
        mEngine = engine;
    }

    /**
     * Logs and returns null when the engine has no handler, and every callback below checks for
     * that null before it forwards anything.
     */
    private IStreamNodeEventHandler handler() {
        IStreamNodeEventHandler handler = mEngine.getNativeEngineHandler();
        if (handler == null) {
            ALogUtil.i(TAG, "event dropped, no handler");
        }
        return handler;
    }

    public void onJoinRoomResult(String roomId, String uid, int errorCode, int joinType, int elapsed) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onJoinRoomResult(roomId, uid, errorCode, joinType, elapsed);
        }
    }

    public void onLeaveRoom() {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onLeaveRoom();
        }
    }

    public void onUserJoined(String uid, int elapsed) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    public void onUserLeave(String uid, int reason) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onUserLeave(uid, reason);
        }
    }

    public void onUserMessageReceived(String uid, String message) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onUserMessageReceived(uid, message);
        }
    }

    public void onUserBinaryMessageReceived(String uid, byte[] message) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            // ByteBuffer.wrap shares the native byte array without copying it, with position 0 and
            // limit at the array's length.
            handler.onUserBinaryMessageReceived(uid, ByteBuffer.wrap(message));
        }
    }

    public void onFirstVideoFrameSend(String uid) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onFirstVideoFrameSend(uid);
        }
    }

    /** streamInfo: the JSON IStreamNodeEventHandler.onStreamInfo takes, as text. */
    public void onStreamInfo(String streamInfo) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            try {
                // A string that is not valid JSON throws JSONException, which is logged; the
                // handler is then not called for that event.
                handler.onStreamInfo(new JSONObject(streamInfo));
            } catch (JSONException e) {
                ALogUtil.e(TAG, "onStreamInfo " + e);
            }
        }
    }

    public void onWarning(int warn) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onWarning(warn);
        }
    }

    public void onError(int error) {
        IStreamNodeEventHandler handler = handler();
        if (handler != null) {
            handler.onError(error);
        }
    }
}
