/*
 * Lists the video capture sources an engine can use, each with a fixed int code that value()
 * returns.
 */
package com.volcengine.cloudgame.cgengine;

public enum VideoCaptureType {

    VIDEO_CAPTURE_INNER(0),
    /**
     * 外部数据采集
     */
    VIDEO_CAPTURE_OUTER(1),

    /**
     * 外部nv数据采集
     */
    VIDEO_CAPTURE_NV(2),

    VIDEO_CAPTURE_TEXTURE_OES(3);

    VideoCaptureType(int value) {
        this.type = value;
    }

    int type;

    public int value() {
        return type;
    }

}
