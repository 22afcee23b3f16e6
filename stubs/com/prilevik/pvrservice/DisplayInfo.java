// Stand-in for the headset pvr service client library (not served here): the HMD display.
package com.prilevik.pvrservice;

public class DisplayInfo {
    public int width;
    public int height;
    public float refreshRate;

    @Override
    public String toString() {
        return "DisplayInfo{" + width + "x" + height + "@" + refreshRate + "}";
    }
}
