// Stand-in for the headset ToB service's IBoolCallback AIDL callback (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.prilevik.tobservice.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBoolCallback extends IInterface {
    void callBack(boolean state) throws RemoteException;

    abstract class Stub extends Binder implements IBoolCallback {
        static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IBoolCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBoolCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBoolCallback ? (IBoolCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
