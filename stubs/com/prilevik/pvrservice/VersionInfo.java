// Stand-in for the headset pvr service client library (not served here): HMD versions.
package com.prilevik.pvrservice;

public class VersionInfo {
    public String hardware;
    public String firmware;

    @Override
    public String toString() {
        return "VersionInfo{hardware=" + hardware + ", firmware=" + firmware + "}";
    }
}
