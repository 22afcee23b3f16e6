// Stand-in for the headset's pvr_manager system service AIDL interface (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.prilevik;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPvrManagerService extends IInterface {
    void addPvrCallbacks(IPvrCallback callback) throws RemoteException;

    void addPvrCallback(String pkgName, IPvrCallback callback, int callbackType) throws RemoteException;

    boolean addSystemService(String name, IBinder service, IBinder token) throws RemoteException;

    int getHeadstrapStatus() throws RemoteException;

    int[] getScreenBrightnessLevel() throws RemoteException;

    String getSystemFeatures(int configuration, IBinder token) throws RemoteException;

    void removePvrCallbacks(int callbackType) throws RemoteException;

    void removePvrCallback(String pkgName) throws RemoteException;

    void sendPvrMessages(String eventType, String eventMessage) throws RemoteException;

    void sendPvrMessage(String eventType, String eventMessage, int callbackType) throws RemoteException;

    void setCurrentScreenBrightnessLevel(int eye, int level) throws RemoteException;

    int setLedStatus(int color, int mod, int brightness, int times, int interval) throws RemoteException;

    boolean setSystemFeatures(int configuration, String value, IBinder token) throws RemoteException;

    void updateDistributionChannel(String name, boolean isInvalid) throws RemoteException;

    void updateUserSettings(String key, boolean value) throws RemoteException;

    abstract class Stub extends Binder implements IPvrManagerService {
        static final String DESCRIPTOR = "com.prilevik.IPvrManagerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPvrManagerService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPvrManagerService ? (IPvrManagerService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
