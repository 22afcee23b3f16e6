package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

/**
 * Client of the CV controller service. Its feedback goes to Unity's unityObjectName (set by Unity),
 * to CvStateCb and CvOTACb, and connection changes also to listener.
 */
public class ControllerClient {
    public static final String TAG = "ControllerClient";
    public static final String CV_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";
    public static final String ACTION_CV_SERVICE =
            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";

    public static CVControllerAIDLService msCVService;
    public static boolean msIsBinded = false;
    public static String unityObjectName = "";
    public static ControllerListener listener;

    private static final ServiceConnection serviceConnection = new ControllerServiceConnection();

    public interface ControllerListener {
        void controllerConnectStateChanged(int deviceID, int status);
    }

    public static void bindControllerService(Context context) {
        if (msIsBinded) {
            Log.d(TAG, "CVControllerAIDLService already bind");
            return;
        }
        Intent intent = new Intent(ACTION_CV_SERVICE);
        intent.setPackage(CV_SERVICE_PACKAGE_NAME);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindControllerService(Context context) {
        if (!msIsBinded) {
            Log.d(TAG, "CVControllerAIDLService already unbinded.");
            return;
        }
        context.unbindService(serviceConnection);
        msIsBinded = false;
        msCVService = null;
    }

    public static boolean isControllerServiceExisted(Context context) {
        try {
            context.getPackageManager().getPackageInfo(CV_SERVICE_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 1 connected, 0 not, -1 when the service isn't bound. */
    public static int getControllerConnectionState(int controller) {
        if (msCVService == null || !msIsBinded) return -1;
        try {
            return msCVService.getControllerConnectionState(controller);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int getControllerType() throws RemoteException {
        if (msCVService == null || !msIsBinded) throw new RemoteException();
        return msCVService.getControllerType();
    }

    /** The controller hardware generation, 0 when the service isn't bound. */
    public static int getType() {
        if (msCVService == null || !msIsBinded) return 0;
        try {
            return msCVService.getDeviceType();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isEnbleTrigger() {
        if (msCVService == null || !msIsBinded) return false;
        try {
            return msCVService.isEnbleTrigger();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
