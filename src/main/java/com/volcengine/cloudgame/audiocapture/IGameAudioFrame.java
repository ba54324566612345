package com.volcengine.cloudgame.audiocapture;

import java.nio.ByteBuffer;

/**
 * Receives the player's audio while the game's microphone is on.
 */
public interface IGameAudioFrame {

    /** size bytes of 16-bit PCM in the format startMic asked for. */
    void onAudioFrame(ByteBuffer data, int size);
}
