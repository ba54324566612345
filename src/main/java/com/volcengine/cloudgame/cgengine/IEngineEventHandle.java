package com.volcengine.cloudgame.cgengine;

import com.android.streamingengine.StreamManager.IStreamManagerEventHandler;

/**
 * The host app's handler of the engine's events.
 */
public interface IEngineEventHandle extends IStreamManagerEventHandler {
}
