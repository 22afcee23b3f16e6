package com.quasavex.picovrlib.cvcontrollerclient;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest CV controller state reports, for Java callers that don't go through Unity: last
 * holds each report's arguments, comma-joined, under the report's name.
 */
public class CvStateCb {
    public static final Map<String, String> last = new ConcurrentHashMap<>();

    private static void report(String name, Object args) {
        Log.d("CvStateCb", name + " " + args);
        last.put(name, String.valueOf(args));
    }

    public static void ControllerConnectStateChanged(int deviceID, int status) {
        report("ControllerConnectStateChanged", deviceID + "," + status);
    }

    public static void ControllerBlePacketLossRate(int deviceID, float stamp) {
        report("ControllerBlePacketLossRate", deviceID + "," + stamp);
    }

    public static void ControllerBusyStatus(int deviceID) {
        report("ControllerBusyStatus", deviceID);
    }

    public static void ControllerCombinedKeyUnbind(int deviceID) {
        report("ControllerCombinedKeyUnbind", deviceID);
    }

    public static void ControllerSN(int deviceID, String sn) {
        report("ControllerSN", deviceID + "," + sn);
    }

    public static void ControllerDeviceBleMac(int deviceID, String bleMac) {
        report("ControllerDeviceBleMac", deviceID + "," + bleMac);
    }

    public static void ControllerDeviceVersion(int deviceID, String info) {
        report("ControllerDeviceVersion", deviceID + "," + info);
    }

    public static void ControllerDeviceVersionSN(int deviceID, String info) {
        report("ControllerDeviceVersionSN", deviceID + "," + info);
    }

    public static void ControllerNDIVersion(int deviceID, String info) {
        report("ControllerNDIVersion", deviceID + "," + info);
    }

    public static void StationStatus(int status) {
        report("StationStatus", status);
    }

    public static void onControllerThreadStarted() {
        report("onControllerThreadStarted", "");
    }

    public static void ControllerUnbind(int deviceID) {
        report("ControllerUnbind", deviceID);
    }

    public static void ControllerUniqueIdentifier(String info) {
        report("ControllerUniqueIdentifier", info);
    }

    public static void ControllerChannelReport(int controller, int channel) {
        report("ControllerChannelReport", controller + "," + channel);
    }

    public static void HandNessControllerSerialNumChanged(int controller) {
        report("HandNessControllerSerialNumChanged", controller);
    }

    public static void ControllerSerialNumChanged(int controller) {
        report("ControllerSerialNumChanged", controller);
    }
}
