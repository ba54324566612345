package com.android.streamingengine.StreamManager;

/**
 * One clarity level a stream can be switched to (StreamingConfig.mClarityInfoList).
 */
public class ClarityInfo {
}
