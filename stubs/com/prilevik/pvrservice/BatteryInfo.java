// Stand-in for the headset pvr service client library (not served here): the HMD battery.
package com.prilevik.pvrservice;

public class BatteryInfo {
    public int level;
    public int status;

    @Override
    public String toString() {
        return "BatteryInfo{level=" + level + ", status=" + status + "}";
    }
}
