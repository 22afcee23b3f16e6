// Stand-in for the headset ToB service's IIntCallback AIDL callback (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.prilevik.tobservice.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIntCallback extends IInterface {
    void callback(int state) throws RemoteException;

    abstract class Stub extends Binder implements IIntCallback {
        static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IIntCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIntCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IIntCallback ? (IIntCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
