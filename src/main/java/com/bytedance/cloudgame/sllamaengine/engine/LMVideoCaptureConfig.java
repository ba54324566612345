package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Camera capture settings; the engine takes pushed frames only.
 */
public class LMVideoCaptureConfig {
}
