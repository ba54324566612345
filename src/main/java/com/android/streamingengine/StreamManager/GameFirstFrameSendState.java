package com.android.streamingengine.StreamManager;

/**
 * State of the first local frame sent into the room.
 */
public enum GameFirstFrameSendState {
    /**
     * The states reported through IStreamNodeEventHandler.onAudioFrameSendStateChanged.
     */
    GAME_FIRST_FRAME_SEND_STATE_SENDING,
    GAME_FIRST_FRAME_SEND_STATE_SENT,
    GAME_FIRST_FRAME_SEND_STATE_END
}
