// Stand-in for the headset account app's AIDL interface UserCenterService (not served here).
package com.cyvarel.loginpaysdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UserCenterService extends IInterface {
    int getMode() throws RemoteException;

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    String getToken() throws RemoteException;

    abstract class Stub extends Binder implements UserCenterService {
        static final String DESCRIPTOR = "com.cyvarel.loginpaysdk.aidl.UserCenterService";
        static final int GET_MODE = FIRST_CALL_TRANSACTION, GET_PACKAGE_NAME = FIRST_CALL_TRANSACTION + 1,
                GET_ACTIVITY_NAME = FIRST_CALL_TRANSACTION + 2, GET_TOKEN = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UserCenterService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof UserCenterService ? (UserCenterService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < GET_MODE || code > GET_TOKEN) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            if (code == GET_MODE) reply.writeInt(getMode());
            else if (code == GET_PACKAGE_NAME) reply.writeString(getPackageName());
            else if (code == GET_ACTIVITY_NAME) reply.writeString(getActivityName());
            else reply.writeString(getToken());
            return true;
        }

        private static class Proxy implements UserCenterService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getMode() throws RemoteException {
                Parcel reply = call(GET_MODE);
                int mode = reply.readInt();
                reply.recycle();
                return mode;
            }

            private String string(int code) throws RemoteException {
                Parcel reply = call(code);
                String s = reply.readString();
                reply.recycle();
                return s;
            }

            @Override
            public String getPackageName() throws RemoteException {
                return string(GET_PACKAGE_NAME);
            }

            @Override
            public String getActivityName() throws RemoteException {
                return string(GET_ACTIVITY_NAME);
            }

            @Override
            public String getToken() throws RemoteException {
                return string(GET_TOKEN);
            }
        }
    }
}
