package com.android.cloudgame.utils;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.Surface;

/**
 * Size and rotation of the phone's default display.
 */
public class ScreenUtils {

    /**
     * Looked up on every call, so each value is the display's state at that moment.
     */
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
        // getRealSize reports the display as it is turned now. A quarter turn is swapped back,
        // e.g. 2400 x 1080 at ROTATION_90 gives 1080 x 2400.
        display.getRealSize(size);
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            size.set(size.y, size.x);
        }
        return size;
    }

    /**
     * The panel's own size, in its natural orientation, whatever size the display is set to.
     */
    public static Point getPhysicalSize() {
        Display.Mode mode = getDisplay().getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    /**
     * The display's rotation as a Surface.ROTATION_* value (0 to 3).
     */
    public static int getOrientation() {
        return getDisplay().getRotation();
    }

    /**
     * The display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getRotation() {
        // The ROTATION_* values are 0 to 3, so e.g. ROTATION_270 (3) gives 270.
        return getOrientation() * 90;
    }

    /**
     * True while the display is turned a quarter either way, so width and height are swapped.
     */
    public static boolean isDeviceRotated() {
        int rotation = getRotation();
        return rotation == 90 || rotation == 270;
    }

    /**
     * The rotation a frame carries into the room: 270 while the display is turned a quarter
     * either way, else 0.
     */
    public static int getRtcRotation() {
        int rotation = getDisplay().getRotation();
        // Both quarter turns give 270; ROTATION_180 gives 0, like ROTATION_0.
        return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? 270 : 0;
    }
}
