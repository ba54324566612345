package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoCodecType;

/**
 * Stand-in for the RTC SDK's callbacks to an app that encodes its own video: start and stop of the
 * published stream, and key frames asked for when a new subscriber arrives.
 */
public abstract class IExternalVideoEncoderEventHandler {
    public abstract void onStart(StreamIndex index);

    public abstract void onStop(StreamIndex index);

    public abstract void onRateUpdate(StreamIndex index, int videoIndex, int fps, int bitrateKbps);

    public abstract void onRequestKeyFrame(StreamIndex index, int videoIndex);

    public abstract void onActiveVideoLayer(StreamIndex index, int videoIndex, boolean active);

    public abstract void onTargetCodec(StreamIndex index, VideoCodecType codecType);
}
