package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's audio channel count; ids are the number of channels. */
public enum AudioChannel {
    AUDIO_CHANNEL_MONO(1),
    AUDIO_CHANNEL_STEREO(2);

    private final int value;

    AudioChannel(int value) {
        this.value = value;
    }

    public static AudioChannel fromId(int id) {
        for (AudioChannel channel : values()) {
            if (channel.value == id) {
                return channel;
            }
        }
        return null;
    }
}
