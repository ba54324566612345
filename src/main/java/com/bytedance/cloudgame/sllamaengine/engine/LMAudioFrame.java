package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * A frame of 16-bit PCM audio.
 */
public class LMAudioFrame {
    private final byte[] mData;

    public LMAudioFrame(byte[] data) {
        // The array is kept, not copied; getData returns this same array.
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
