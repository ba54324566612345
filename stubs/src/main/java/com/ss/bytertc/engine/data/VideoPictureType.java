package com.ss.bytertc.engine.data;

/** Stand-in for the RTC SDK's encoded picture type. */
public enum VideoPictureType {
    VIDEO_PICTURE_TYPE_UNKNOWN(0),
    VIDEO_PICTURE_TYPE_I(1),
    VIDEO_PICTURE_TYPE_P(2),
    VIDEO_PICTURE_TYPE_B(3);

    private final int value;

    VideoPictureType(int value) {
        this.value = value;
    }

    public static VideoPictureType fromId(int id) {
        for (VideoPictureType type : values()) {
            if (type.value == id) {
                return type;
            }
        }
        return VIDEO_PICTURE_TYPE_UNKNOWN;
    }
}
