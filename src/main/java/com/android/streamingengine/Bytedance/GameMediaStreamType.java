/*
 * Names a stream's media: audio only, video only, or both.
 */
package com.android.streamingengine.Bytedance;

public enum GameMediaStreamType {
    GAME_MEDIA_STREAM_TYPE_AUDIO,
    GAME_MEDIA_STREAM_TYPE_VIDEO,
    GAME_MEDIA_STREAM_TYPE_BOTH
}
