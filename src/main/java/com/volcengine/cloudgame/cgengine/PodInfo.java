package com.volcengine.cloudgame.cgengine;

/**
 * The pod the engine streams from, handed in by the host app.
 */
public class PodInfo {
}
