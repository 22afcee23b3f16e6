// Stand-in for the CV controller service (package com.quasavex.picovrlib.cvcontroller, bound with
// action com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService). It keeps the two
// controllers' connection, keys and ability; the host connects, moves and unbinds them, and the
// service answers the polls from that state and reports the changes to the registered callbacks.
package com.quasavex.picovrlib.cvcontrollerlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class CVControllerService extends Service {
    private final List<ICVAIDLServiceCallback> callbacks = new ArrayList<>();
    public final int[] connection = new int[2];
    public final int[][] keys = {new int[8], new int[8]};
    public final int[] dofAbility = {3, 3};
    public final String[] sn = new String[2], mac = new String[2];
    public int deviceType = 4, controllerType, stationStatus = 1;
    public boolean triggerEnabled = true;

    private interface Report {
        void to(ICVAIDLServiceCallback cb) throws RemoteException;
    }

    private synchronized void report(Report report) {
        for (ICVAIDLServiceCallback cb : new ArrayList<>(callbacks)) {
            try {
                report.to(cb);
            } catch (RemoteException e) {
                callbacks.remove(cb);
            }
        }
    }

    /** A controller pairs: it reports its state, serial number, BLE address and firmware version. */
    public void connect(int id, String serial, String bleMac, String version) {
        connection[id] = 1;
        sn[id] = serial;
        mac[id] = bleMac;
        keys[id] = new int[]{128, 128, 0, 0, 0, 0, 0, 0};
        report(cb -> {
            cb.feedbackConnectStatus(id, 1);
            cb.feedbackControllerControllerSn(id, serial);
            cb.feedbackControllerDeviceBleMac(id, bleMac);
            cb.feedbackControllerDeviceVersion(id, version);
        });
    }

    public void disconnect(int id) {
        connection[id] = 0;
        keys[id] = new int[8];
        report(cb -> cb.feedbackConnectStatus(id, 0));
    }

    /** The stick of a connected controller moves to (vertical, horizontal), each 0..255. */
    public void move(int id, int vertical, int horizontal) {
        if (connection[id] != 1) return;
        keys[id][0] = vertical;
        keys[id][1] = horizontal;
    }

    public void setMainController(int id) {
        report(cb -> cb.feedbackMainControllerSerialNumChanged(id));
    }

    /** The controller is unpaired from the station: it disconnects and is forgotten. */
    public void unbind(int id) {
        disconnect(id);
        sn[id] = mac[id] = null;
        report(cb -> cb.feedbackControllerUnbind(id));
    }

    public final CVControllerAIDLService.Stub binder = new CVControllerAIDLService.Stub() {
        @Override
        public void registerCallback(ICVAIDLServiceCallback callback) throws RemoteException {
            synchronized (CVControllerService.this) {
                callbacks.add(callback);
            }
            callback.feedbackControllerThreadStarted();
            callback.feedbackControllerStatus(stationStatus);
        }

        @Override
        public int getControllerConnectionState(int controller) {
            return connection[controller];
        }

        @Override
        public int[] getControllerKeyEvent(int controller) {
            return keys[controller].clone();
        }

        @Override
        public int GetControllerDofAbilityState(int controller) {
            return dofAbility[controller];
        }

        @Override
        public int getDeviceType() {
            return deviceType;
        }

        @Override
        public int getControllerType() {
            return controllerType;
        }

        @Override
        public boolean isEnbleTrigger() {
            return triggerEnabled;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
