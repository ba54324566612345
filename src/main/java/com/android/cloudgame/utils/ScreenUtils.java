package com.android.cloudgame.utils;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.Surface;

/**
 * Size and rotation of the phone's default display.
 */
public class ScreenUtils {

    private static Display getDisplay() {
        return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * The size the display is set to (its physical size unless overridden), in its natural
     * orientation.
     */
    public static Point getOverrideSize() {
        Display display = getDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            size.set(size.y, size.x);
        }
        return size;
    }

    /**
     * The rotation a frame carries into the room: 270 while the display is turned a quarter
     * either way, else 0.
     */
    public static int getRtcRotation() {
        int rotation = getDisplay().getRotation();
        return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? 270 : 0;
    }
}
