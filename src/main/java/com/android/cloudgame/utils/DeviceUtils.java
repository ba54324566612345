package com.android.cloudgame.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

/**
 * The screen a capture mirrors: which part of the default display it shows, at what video size
 * and rotation.
 */
public class DeviceUtils {

    /**
     * A width and height in pixels.
     */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * A rect at the origin of this size, e.g. 1080 x 2400 gives (0, 0, 1080, 2400).
         */
        public Rect toRect() {
            return new Rect(0, 0, width, height);
        }
    }

    /**
     * One display state. The video keeps the display's natural orientation and frames carry the
     * rotation; the unlocked video size is the content as the display is turned now, which is
     * where the projection maps it.
     */
    public static class ScreenInfo {
        private final Rect contentRect;
        private final Size videoSize;
        private final Size unlockedVideoSize;
        private final int videoRotation;

        public ScreenInfo(Rect contentRect, Size videoSize, Size unlockedVideoSize, int videoRotation) {
            this.contentRect = contentRect;
            this.videoSize = videoSize;
            this.unlockedVideoSize = unlockedVideoSize;
            this.videoRotation = videoRotation;
        }

        /**
         * The part of the layer stack shown: the whole display, as it is turned now.
         */
        public Rect getContentRect() {
            return contentRect;
        }

        public Size getVideoSize() {
            return videoSize;
        }

        public Size getUnlockedVideoSize() {
            return unlockedVideoSize;
        }

        /**
         * The display's Surface.ROTATION_* value, applied by the projection.
         */
        public int getVideoRotation() {
            return videoRotation;
        }
    }

    /**
     * The phone's default display.
     */
    public static class Device {
        /**
         * E.g. a 1080 x 2400 display at ROTATION_90 gives video size 1080 x 2400, content and
         * unlocked size 2400 x 1080, and rotation 1.
         */
        public ScreenInfo getScreenInfo() {
            Point size = ScreenUtils.getOverrideSize();
            int rotation = ScreenUtils.getOrientation();
            // ROTATION_90 and ROTATION_270 are the odd values, 1 and 3: the quarter turns that
            // swap width and height.
            boolean rotated = (rotation % 2) != 0;
            int width = rotated ? size.y : size.x;
            int height = rotated ? size.x : size.y;
            return new ScreenInfo(new Rect(0, 0, width, height), new Size(size.x, size.y),
                    new Size(width, height), rotation);
        }

        public int getLayerStack() {
            // Read on each call from the default display, not kept.
            return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY).getLayerStack();
        }
    }
}
