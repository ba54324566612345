package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Audio properties of the local stream.
 */
public class LMLocalAudioPropertiesInfo {
}
