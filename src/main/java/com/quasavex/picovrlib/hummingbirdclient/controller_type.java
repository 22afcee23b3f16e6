package com.quasavex.picovrlib.hummingbirdclient;

/**
 * The controller kinds reported to Unity by getControllerType and getDeviceType, with the number
 * each is reported as.
 */
public enum controller_type {
    CV(2), G2(3), CV2(4), CV3(5);

    private final int value;

    controller_type(int value) {
        this.value = value;
    }

    public int getvalue() {
        return value;
    }
}
