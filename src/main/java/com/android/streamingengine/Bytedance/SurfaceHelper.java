package com.android.streamingengine.Bytedance;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

/**
 * A virtual display that mirrors the screen's layer stack 0 onto a capture's surface.
 */
public class SurfaceHelper {

    public static IBinder createDisplay(String name) {
        // Always asks for a secure display.
        return SurfaceControl.createDisplay(name, true);
    }

    /**
     * Sets the surface, the projection (orientation is a Surface.ROTATION_* value) and layer stack
     * 0 in one transaction. Without a display (none could be made) there is nothing to set.
     */
    public static void setDisplaySurface(IBinder display, Surface surface, int orientation, Rect layerStackRect, Rect displayRect) {
        // A null display is what createDisplay returns when the call failed.
        if (display == null) {
            return;
        }
        // The three settings are applied together when the transaction closes.
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayProjection(display, orientation, layerStackRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, 0);
        } finally {
            // This step runs in finally, so an unchecked throw from reflection still closes the
            // transaction.
            SurfaceControl.closeTransaction();
        }
    }

    public static void destroyDisplay(IBinder display) {
        SurfaceControl.destroyDisplay(display);
    }

    public static void repaintEverything() {
        SurfaceControl.repaintEverything();
    }
}
