package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

/** Keeps ControllerClient's service and registers the Unity feedback callback once bound. */
final class ControllerServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(ControllerClient.TAG, "ServiceConnection Connected");
        ControllerClient.msCVService = CVControllerAIDLService.Stub.asInterface(service);
        ControllerClient.msIsBinded = ControllerClient.msCVService != null;
        if (!ControllerClient.msIsBinded) return;
        try {
            ControllerClient.msCVService.registerCallback(new UnityFeedbackCallback(this));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(ControllerClient.TAG, "ServiceConnection Disconnected");
        ControllerClient.msCVService = null;
        ControllerClient.msIsBinded = false;
    }
}
