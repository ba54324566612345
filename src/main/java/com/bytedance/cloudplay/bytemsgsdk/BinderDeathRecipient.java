/*
 * Registers itself with a binder in its constructor and forwards that binder's death to one
 * listener.
 */
package com.bytedance.cloudplay.bytemsgsdk;

import android.os.IBinder;
import android.os.RemoteException;

import com.bytedance.cloudplay.bytemsgsdk.util.Logger;

/**
 * Tells its listener when the other end's binder dies.
 */
public class BinderDeathRecipient implements IBinder.DeathRecipient {
    private final OnDeadListener mListener;

    public BinderDeathRecipient(IBinder binder, OnDeadListener listener) {
        mListener = listener;
        try {
            // Flag 0 means no options.
            binder.linkToDeath(this, 0);
        } catch (RemoteException e) {
            // The binder is dead already.
            Logger.e("linkToDeath: " + e);
            // Runs the listener synchronously inside the constructor, so the listener must be
            // usable before construction completes.
            binderDied();
        }
    }

    @Override
    public void binderDied() {
        mListener.onBinderDied();
    }

    public interface OnDeadListener {
        void onBinderDied();
    }
}
