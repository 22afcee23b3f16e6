// Stand-in for the headset's IPvrCallback AIDL interface (pvr_manager event callback; not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.prilevik;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPvrCallback extends IInterface {
    void onEventChanged(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IPvrCallback {
        static final String DESCRIPTOR = "com.prilevik.IPvrCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPvrCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPvrCallback ? (IPvrCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
