package com.android.streamingengine.AudioFrameCapture;

/**
 * One frame of PCM audio handed between the captures, the engines and the sinks: samples per
 * channel, sample rate and channels. type names how the payload holds its samples; a frame
 * built from shorts keeps them in shortBuffer.
 */
public class GameAudioFrame {
    public enum bufferType {
        BYTE,
        SHORT
    }

    public byte[] buffer;
    public short[] shortBuffer;
    public int samples;
    public GameAudioSampleRate sampleRate;
    public GameAudioChannel channel;
    /**
     * BYTE by default; only the short[] constructor sets SHORT and fills shortBuffer, leaving
     * buffer null. The byte[] one leaves shortBuffer null, so read type before either buffer.
     */
    public bufferType type = bufferType.BYTE;

    public GameAudioFrame(byte[] buffer, int samples, GameAudioSampleRate sampleRate, GameAudioChannel channel) {
        this.buffer = buffer;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }

    public GameAudioFrame(short[] buffer, int samples, GameAudioSampleRate sampleRate, GameAudioChannel channel) {
        this.shortBuffer = buffer;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.type = bufferType.SHORT;
    }
}
