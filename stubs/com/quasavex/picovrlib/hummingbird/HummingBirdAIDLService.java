// Stand-in for the hummingbird controller service's AIDL interface (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface HummingBirdAIDLService extends IInterface {
    void registerCallback(HummingBirdAIDLCallback callback) throws RemoteException;

    void setPlatformAbility(int configFile, int sysproc) throws RemoteException;

    void setPlatformType(int type) throws RemoteException;

    void scanBleDevice(boolean enable) throws RemoteException;

    void connectHummingBird(String address) throws RemoteException;

    void disconnectHummingBird() throws RemoteException;

    /** 0 disconnected, 1 connecting, 2 connected. */
    int getConnectionState() throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    int getDeviceType() throws RemoteException;

    /** Touchpad x, y, then home, app, touchpad click, volume up, volume down, and a last key. */
    int[] getHBKeyEvent() throws RemoteException;

    int getTriggerKeyEvent() throws RemoteException;

    boolean isEnbleTrigger() throws RemoteException;

    /** The orientation quaternion w, x, y, z. */
    float[] getHBSensorState() throws RemoteException;

    float[] getAcceleration() throws RemoteException;

    float[] getAngularVelocity() throws RemoteException;

    void resetHBSensor() throws RemoteException;

    int getHbHandness() throws RemoteException;

    int getHbHandednessBySharedPref() throws RemoteException;

    void setHbHandednessInSharedPref(int hand) throws RemoteException;

    int getTemperature() throws RemoteException;

    String getHummingBird2SN() throws RemoteException;

    String getControllerVersion() throws RemoteException;

    String getHBServiceVersion() throws RemoteException;

    int getHBServiceVersionCode() throws RemoteException;

    long getBLEVersion() throws RemoteException;

    String getBLEImageType() throws RemoteException;

    long getFileVersion() throws RemoteException;

    String getFileImageType() throws RemoteException;

    void setBinPath(String binPath, boolean isCv) throws RemoteException;

    boolean startUpgrade() throws RemoteException;

    void setBootReconnect() throws RemoteException;

    void setIsEnbleHomeKey(boolean enable) throws RemoteException;

    void setcalibrationIsEnable(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements HummingBirdAIDLService {
        static final String DESCRIPTOR = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static HummingBirdAIDLService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof HummingBirdAIDLService ? (HummingBirdAIDLService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
