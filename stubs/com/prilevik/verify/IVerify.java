// Stand-in for the headset verify service's AIDL interface (not served here).
package com.prilevik.verify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVerify extends IInterface {
    void verifyAsync(String appId, String packageName, String publicKey, ICallback callback)
            throws RemoteException;

    abstract class Stub extends Binder implements IVerify {
        static final String DESCRIPTOR = "com.prilevik.verify.IVerify";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVerify asInterface(IBinder obj) {
            return obj == null ? null : (IVerify) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
