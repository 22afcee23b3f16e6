// Stand-in for the headset pvr service client library (not served here): display vsync interrupts.
package com.prilevik.pvrservice;

public interface DisplayInterruptCallback {
    void onDisplayInterrupt(long vsyncBase);
}
