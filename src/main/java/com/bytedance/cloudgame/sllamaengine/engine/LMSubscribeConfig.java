package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Subscription settings of a remote stream.
 */
public class LMSubscribeConfig {
}
