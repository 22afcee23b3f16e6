package com.quasavex.picovrlib.hummingbirdclient;

import android.util.Log;

/**
 * Keeps the latest hummingbird controller status reports for Java callers that don't go through
 * Unity: BLE state (0 disconnected, 1 connected, 3 timed out), the scanned device, the auto-connect
 * result and the service state (0 not on a phone, 1 created, 2 not installed). -1 until reported.
 */
public class HbStatusCb {
    public static volatile int bleState = -1;
    public static volatile String deviceMac;
    public static volatile int deviceRssi;
    public static volatile int autoConnectState = -1;
    public static volatile int serviceState = -1;

    public static void BleStateCallback(int state) {
        Log.d("HbStatusCb", "BleState " + state);
        bleState = state;
    }

    public static void DeviceInfoCallback(String mac, int rssi) {
        deviceMac = mac;
        deviceRssi = rssi;
    }

    public static void BleAutoConnectStateCallback(int state) {
        Log.d("HbStatusCb", "AutoConnectState " + state);
        autoConnectState = state;
    }

    public static void ServiceStateCallback(int state) {
        Log.d("HbStatusCb", "ServiceState " + state);
        serviceState = state;
    }
}
