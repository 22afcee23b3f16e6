// Stand-in for the headset account app's AIDL interface UserCenterService (not served here).
package com.cyvarel.loginpaysdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UserCenterService extends IInterface {
    int getMode() throws RemoteException;

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    String getToken() throws RemoteException;

    abstract class Stub extends Binder implements UserCenterService {
        static final String DESCRIPTOR = "com.cyvarel.loginpaysdk.aidl.UserCenterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UserCenterService asInterface(IBinder obj) {
            return obj == null ? null : (UserCenterService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
