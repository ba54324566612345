package com.android.streamingengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The video streams to encode, one description each; the engines encode the first.
 */
public class CaptureConfigure {
    /**
     * Public and mutable. It starts empty, and only the first entry is encoded.
     */
    public List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

    /**
     * Size, frame rate and bitrate bounds (kbps) of one stream, with the three settings the
     * native engine reads as they are named here.
     */
    public static class VideoStreamDescription {
        public int width;
        public int height;
        public int frameRate;
        public int maxKbps;
        public int minKbps;
        public int scaleMode;
        public int encoderPreference;
        public int orientationMode;

        /**
         * The arguments follow the field order. maxKbps comes before minKbps, although toString
         * prints them min-max.
         */
        public VideoStreamDescription(int width, int height, int frameRate, int maxKbps, int minKbps,
                                      int scaleMode, int encoderPreference, int orientationMode) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.maxKbps = maxKbps;
            this.minKbps = minKbps;
            this.scaleMode = scaleMode;
            this.encoderPreference = encoderPreference;
            this.orientationMode = orientationMode;
        }

        @Override
        public String toString() {
            return "VideoStreamDescription{" + width + "x" + height + "@" + frameRate
                    + " kbps " + minKbps + "-" + maxKbps + " scaleMode " + scaleMode
                    + " encoderPreference " + encoderPreference + " orientationMode " + orientationMode + '}';
        }
    }
}
