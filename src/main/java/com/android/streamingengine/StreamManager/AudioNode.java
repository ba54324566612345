/*
 * init has to run before start, stop or release, since each forwards to the
 * ExtAudioTrackDataFilling made there; the frames then reach the listener given to init.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;

/**
 * Captures the phone's own audio (48 kHz stereo) and hands each frame to StreamManager.
 */
public class AudioNode {
    /**
     * Samples per second per channel, handed to the capture when init builds it.
     */
    private static final int SAMPLE_RATE = 48000;
    private ExtAudioTrackDataFilling mAudioFilling;

    public void init(ExtAudioTrackDataFilling.IOnPushAudioData listener, Context context) {
        mAudioFilling = new ExtAudioTrackDataFilling(context, SAMPLE_RATE,
                ExtAudioTrackDataFilling.ChannelConfig.CHANNEL_STEREO);
        mAudioFilling.setOnPushAudioDataListener(listener);
    }

    public void start() {
        mAudioFilling.onAudioDeviceRecordStart();
    }

    public void stop() {
        mAudioFilling.onAudioDeviceRecordStop();
    }

    public void release() {
        mAudioFilling.onAudioDeviceRecordRelease();
    }
}
