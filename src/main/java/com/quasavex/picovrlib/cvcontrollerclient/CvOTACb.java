package com.quasavex.picovrlib.cvcontrollerclient;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest CV controller and station firmware upgrade reports, for Java callers that don't go
 * through Unity: last holds each report's arguments, comma-joined, under the report's name.
 */
public class CvOTACb {
    public static final Map<String, String> last = new ConcurrentHashMap<>();

    private static void report(String name, Object args) {
        Log.d("CvOTACb", name + " " + args);
        last.put(name, String.valueOf(args));
    }

    public static void ControllerOTAErroCode(int code, int type, int deviceID) {
        report("ControllerOTAErroCode", code + "," + type + "," + deviceID);
    }

    public static void ControllerOTAProgress(int progress, int deviceID, int packetIndex) {
        report("ControllerOTAProgress", progress + "," + deviceID + "," + packetIndex);
    }

    public static void FileStatusErro(int err, int deviceID) {
        report("FileStatusErro", err + "," + deviceID);
    }

    public static void FeedbackControllerUpgrade(int progress, int deviceID) {
        report("FeedbackControllerUpgrade", progress + "," + deviceID);
    }

    public static void OTAInitComplete(int res) {
        report("OTAInitComplete", res);
    }

    public static void StationOTAErroCode(int code) {
        report("StationOTAErroCode", code);
    }

    public static void StationOTAProgress(int progress) {
        report("StationOTAProgress", progress);
    }
}
