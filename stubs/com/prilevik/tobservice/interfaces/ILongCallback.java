// Stand-in for the headset ToB service's ILongCallback AIDL callback (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.prilevik.tobservice.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILongCallback extends IInterface {
    void callback(long state) throws RemoteException;

    abstract class Stub extends Binder implements ILongCallback {
        static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.ILongCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILongCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILongCallback ? (ILongCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
