package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Statistics of the local video stream; bitrates in kbps, times in ms, codecType an LMConstants
 * VIDEO_CODEC_ID_*.
 */
public class LocalVideoStats {
    public int sentKBitrate;
    public int inputFrameRate;
    public int sentFrameRate;
    public int encoderOutputFrameRate;
    public int statsInterval;
    public float videoLossRate;
    public int rtt;
    public int encodedBitrate;
    public int encodedFrameWidth;
    public int encodedFrameHeight;
    public int encodedFrameCount;
    /**
     * An LMConstants code, not the 1/2 numbering RtcEventHandler reports as codecType.
     */
    public int codecType;
    public boolean isPSNROn;
}
