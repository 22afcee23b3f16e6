package com.quasavex.picovrlib.hummingbirdclient;

/**
 * The state of a hummingbird controller firmware upgrade, as its broadcasts report it: progress in
 * percent (100 once it succeeded) and the last error code.
 */
public class BleOTAInterface {
    public static volatile int otaProgress;
    public static volatile int otaErroCode;

    public static void setOTAProgress(int progress) {
        otaProgress = progress;
    }

    public static void setOTAErroCode(int erroCode) {
        otaErroCode = erroCode;
    }
}
