package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Statistics of a remote stream.
 */
public class RemoteStreamStats {
}
