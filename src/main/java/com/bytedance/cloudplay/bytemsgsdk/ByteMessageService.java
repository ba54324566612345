package com.bytedance.cloudplay.bytemsgsdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.bytedance.cloudplay.bytemsgsdk.protocol.IConnectInterface;
import com.bytedance.cloudplay.bytemsgsdk.util.Logger;

import java.util.Arrays;

/**
 * Bound service. Its only binder API is IConnectInterface, which forwards connect and disconnect
 * to the MessageManager singleton; connect only for a caller that owns the package it names.
 */
public class ByteMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.w("onBind");
        return mConnector.asBinder();
    }

    private IConnectInterface mConnector = new IConnectInterface.Stub() {
        @Override
        public IBinder connect(String userId, String packageName, String accessKey, IBinder reply) throws RemoteException {
            // Returns the binder that MessageManager gives for this user. The peer's reply binder
            // and access key are passed on unchanged. The key is the MD5 of the package name,
            // which any app can work out, so the calling uid must also own that package.
            String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
            if (packages == null || !Arrays.asList(packages).contains(packageName)) {
                return null;
            }
            return MessageManager.inst().onUserJoin(userId, packageName, accessKey, reply);
        }

        @Override
        public void disconnect(String userId) throws RemoteException {
            MessageManager.inst().onUserLeave(userId);
        }
    };


}
