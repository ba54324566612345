package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Listener of the encoder's input surface in the direct encoder mode.
 */
public interface ILMEncoderSurfaceListener {
}
