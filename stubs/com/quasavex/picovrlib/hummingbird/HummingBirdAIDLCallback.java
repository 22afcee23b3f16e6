// Stand-in for the hummingbird controller service's client callback AIDL interface (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface HummingBirdAIDLCallback extends IInterface {
    /** 0 disconnected, 1 connecting, 2 connected. */
    void onConnectionStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements HummingBirdAIDLCallback {
        static final String DESCRIPTOR = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static HummingBirdAIDLCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof HummingBirdAIDLCallback ? (HummingBirdAIDLCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
