// Stand-in for the CV controller service's client callback AIDL interface (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICVAIDLServiceCallback extends IInterface {
    void feedbackConnectStatus(int deviceID, int status) throws RemoteException;

    void feedbackControllerBlePacketLossRate(int deviceID, float stamp) throws RemoteException;

    void feedbackControllerBusyStatus(int deviceID) throws RemoteException;

    void feedbackControllerCombinedKeyUnbind(int deviceID) throws RemoteException;

    void feedbackControllerControllerSn(int deviceID, String controllerSerialName) throws RemoteException;

    void feedbackControllerDeviceBleMac(int deviceID, String bleMac) throws RemoteException;

    void feedbackControllerDeviceVersion(int deviceID, String info) throws RemoteException;

    void feedbackControllerDeviceVersionSN(int deviceID, String info) throws RemoteException;

    void feedbackControllerNDIVersion(int deviceID, String info) throws RemoteException;

    void feedbackControllerOTAErroCode(int code, int type, int deviceID) throws RemoteException;

    void feedbackControllerOTAProgress(int progress, int deviceID, int packetIndex) throws RemoteException;

    void feedbackControllerOTAStatusCode(int err, int deviceID) throws RemoteException;

    void feedbackControllerStatus(int status) throws RemoteException;

    void feedbackControllerThreadStarted() throws RemoteException;

    void feedbackControllerUnbind(int deviceID) throws RemoteException;

    void feedbackControllerUniqueIdentifier(String info) throws RemoteException;

    void feedbackControllerUpgrade(int progress, int deviceID) throws RemoteException;

    void feedbackDeviceChannel(int controller, int channel) throws RemoteException;

    void feedbackDeviceInfo(String name, String mac_address, int rssi) throws RemoteException;

    void feedbackHandNessSerialNumChanged(int controller) throws RemoteException;

    void feedbackMainControllerSerialNumChanged(int controller) throws RemoteException;

    void feedbackOTAComplete(int res) throws RemoteException;

    void feedbackStationOTAErroCode(int code) throws RemoteException;

    void feedbackStationOTAProgress(int progress) throws RemoteException;

    abstract class Stub extends Binder implements ICVAIDLServiceCallback {
        static final String DESCRIPTOR = "com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICVAIDLServiceCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICVAIDLServiceCallback ? (ICVAIDLServiceCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
