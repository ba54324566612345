package com.volcengine.cloudgame.cgengine;

/**
 * Audio source used by the engine.
 */
public enum AudioCaptureType {
    /**
     * Only INNER passes true as the audio flag of StreamManager.init.
     */
    AUDIO_CAPTURE_INNER,
    AUDIO_CAPTURE_OUTER
}
