package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's audio format: sample rate and channels. */
public class AudioFormat {
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFormat(AudioSampleRate sampleRate, AudioChannel channel) {
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
