// Stand-in for the CV controller service's AIDL interface (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CVControllerAIDLService extends IInterface {
    void registerCallback(ICVAIDLServiceCallback callback) throws RemoteException;

    /** 1 connected, 0 not. */
    int getControllerConnectionState(int controller) throws RemoteException;

    /**
     * Joystick vertical, horizontal (0..255, 128 at rest; 0, 0 when not connected), home, app,
     * click, volume up, volume down, trigger.
     */
    int[] getControllerKeyEvent(int controller) throws RemoteException;

    int GetControllerDofAbilityState(int controller) throws RemoteException;

    /** The controller hardware generation: 4, or 6 for the newer controllers. */
    int getDeviceType() throws RemoteException;

    /** The controller kind as the client reports it, 0 when the firmware doesn't tell. */
    int getControllerType() throws RemoteException;

    boolean isEnbleTrigger() throws RemoteException;

    abstract class Stub extends Binder implements CVControllerAIDLService {
        static final String DESCRIPTOR = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CVControllerAIDLService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof CVControllerAIDLService ? (CVControllerAIDLService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
