package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's stream index; a user has one (main) stream here. */
public enum StreamIndex {
    STREAM_INDEX_MAIN(0);

    private final int value;

    StreamIndex(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static StreamIndex fromId(int id) {
        for (StreamIndex index : values()) {
            if (index.value == id) {
                return index;
            }
        }
        return null;
    }
}
