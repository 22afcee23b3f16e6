// Stand-in for the headset ToB service's PBS_SystemInfoEnum (not served here).
package com.prilevik.tobservice.enums;

public enum PBS_SystemInfoEnum {
    BATTERY_LEVEL, SYSTEM_VERSION, DEVICE_MODEL
}
