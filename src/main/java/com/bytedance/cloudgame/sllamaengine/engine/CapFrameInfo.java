package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Capture timing of a pushed frame, in microseconds, sent along with it: the SEI detect id, when
 * the detect request came, when the frame was captured and sent, the RGB to YUV conversion, and the
 * frame's index on the pod.
 */
public class CapFrameInfo {
    public long mSeiDetectId;
    public long mPodRecvDetectUs;
    public long mPodCapFrameUs;
    public long mPodSendFrameUs;
    public long mPodRgb2YuvBeginUs;
    public long mPodRgb2YuvEndUs;
    public long mPodCapFrameIndex;

    /**
     * Arguments follow the field order. The conversion time is mPodRgb2YuvEndUs minus
     * mPodRgb2YuvBeginUs, e.g. 1200 - 1000 = 200 us.
     */
    public CapFrameInfo(long seiDetectId, long podRecvDetectUs, long podCapFrameUs, long podSendFrameUs,
                        long podRgb2YuvBeginUs, long podRgb2YuvEndUs, long podCapFrameIndex) {
        mSeiDetectId = seiDetectId;
        mPodRecvDetectUs = podRecvDetectUs;
        mPodCapFrameUs = podCapFrameUs;
        mPodSendFrameUs = podSendFrameUs;
        mPodRgb2YuvBeginUs = podRgb2YuvBeginUs;
        mPodRgb2YuvEndUs = podRgb2YuvEndUs;
        mPodCapFrameIndex = podCapFrameIndex;
    }
}
