package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Audio capture settings; the engine takes pushed audio only.
 */
public class LMAudioCaptureConfig {
}
