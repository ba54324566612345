package com.android.streamingengine.Bytedance;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.Surface;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * The hidden display calls of android.view.SurfaceControl, made through reflection. Where the
 * platform holds no such call (as on a host without a compositor) it is logged and gives null, so
 * a capture carries on without a display.
 */
public class SurfaceControl {
    private static final String TAG = "SurfaceControl";
    /**
     * SurfaceFlinger's transaction code that redraws every layer.
     */
    private static final int REPAINT_EVERYTHING = 1004;

    /**
     * Every call is static, so the receiver is null. Primitive arguments are boxed and matched
     * against int.class or boolean.class in types. A void method returns null here. A throw inside
     * the call arrives as InvocationTargetException and is logged like a missing method.
     */
    private static Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            return Class.forName("android.view.SurfaceControl").getMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            ALogUtil.e(TAG, name + " failed: " + e);
            return null;
        }
    }

    public static IBinder createDisplay(String name, boolean secure) {
        // Returns null when the call is missing or fails, and callers must handle that case.
        return (IBinder) invoke("createDisplay", new Class<?>[]{String.class, boolean.class}, name, secure);
    }

    public static void destroyDisplay(IBinder display) {
        invoke("destroyDisplay", new Class<?>[]{IBinder.class}, display);
    }

    public static void openTransaction() {
        invoke("openTransaction", new Class<?>[0]);
    }

    public static void closeTransaction() {
        invoke("closeTransaction", new Class<?>[0]);
    }

    public static void setDisplaySurface(IBinder display, Surface surface) {
        invoke("setDisplaySurface", new Class<?>[]{IBinder.class, Surface.class}, display, surface);
    }

    public static void setDisplayProjection(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) {
        invoke("setDisplayProjection", new Class<?>[]{IBinder.class, int.class, Rect.class, Rect.class},
                display, orientation, layerStackRect, displayRect);
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
        invoke("setDisplayLayerStack", new Class<?>[]{IBinder.class, int.class}, display, layerStack);
    }

    /**
     * Asks SurfaceFlinger to compose the screen again, so a display that mirrors it gets a frame
     * even while nothing on it changes.
     */
    public static void repaintEverything() {
        IBinder flinger = ServiceManager.getService("SurfaceFlinger");
        // Without a SurfaceFlinger service there is nothing to repaint, and nothing is logged.
        if (flinger == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            // The composer checks this interface token before acting on the transaction code.
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            // The reply is null with flags 0, so the call's answer is never read.
            flinger.transact(REPAINT_EVERYTHING, data, null, 0);
        } catch (RemoteException e) {
            ALogUtil.e(TAG, "repaintEverything failed: " + e);
        } finally {
            // The parcel is recycled even when transact throws.
            data.recycle();
        }
    }
}
