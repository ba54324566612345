package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Where a video is rendered; the engine renders none itself.
 */
public class LMVideoCanvas {
}
