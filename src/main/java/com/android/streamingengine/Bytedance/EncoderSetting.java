/*
 * Carries encoder parameters with defaults of 1080x1920, bitrate 3000, 60 fps and QP 18 to 45;
 * each constructor overrides only its own subset and leaves the rest at these defaults.
 */
package com.android.streamingengine.Bytedance;

import java.util.List;
import java.util.Objects;

public class EncoderSetting {
    public int width = 1080;
    public int height = 1920;
    public int bitrate = 3000;
    public int max_fps = 60;
    public int min_qp = 18;
    public int max_qp = 45;
    /**
     * Stays UNKNOWN unless a constructor that takes a mime string is used.
     */
    public VideoEncoderType encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_UNKNOWN; /*H264,H265*/
    public boolean force_keyframe = false;                       /* force key frame once at a time*/
    public List<List<Object>> mVpaasParameter = null;

    public EncoderSetting(String mime,List<List<Object>> vpaasPar) {
        // Any mime other than exactly "H.265", null included, selects H.264.
        if (Objects.equals(mime, "H.265")) {
            encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H265;
        } else {
            encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H264;
        }
        mVpaasParameter = vpaasPar;
    }

    /**
     * Only force_keyframe changes; size, rate, QP and encoder type keep their defaults.
     */
    public EncoderSetting(boolean keyframe) {
        force_keyframe = keyframe;
    }

    /**
     * Only bitrate changes; encoder type stays UNKNOWN.
     */
    public EncoderSetting(int bitrate) {
        this.bitrate = bitrate;
    }

    public EncoderSetting(int width, int height, int bitrate, int fps) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.max_fps = fps;
    }

    public EncoderSetting(int width, int height, int bitrate, int fps,
                          int min_qp, int max_qp, String mime) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.max_fps = fps;
        this.min_qp = min_qp;
        this.max_qp = max_qp;
        if(Objects.equals(mime, "H.265")){
            encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H265;
        }else{
            encoder_type = VideoEncoderType.VIDEO_PICTURE_TYPE_H264;
        }
    }

    void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setMaxFps(int fps) {
        this.max_fps = fps;
    }
}
