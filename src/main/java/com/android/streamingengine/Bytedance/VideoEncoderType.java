/*
 * Codec labels for encoded video: unknown, H.264 or H.265.
 */
package com.android.streamingengine.Bytedance;

public enum VideoEncoderType {
    VIDEO_PICTURE_TYPE_UNKNOWN,
    VIDEO_PICTURE_TYPE_H264,
    VIDEO_PICTURE_TYPE_H265
}
