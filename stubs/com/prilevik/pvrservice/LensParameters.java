// Stand-in for the headset pvr service client library (not served here): the HMD lenses.
package com.prilevik.pvrservice;

public class LensParameters {
    public float fov;
    public float ipd;

    @Override
    public String toString() {
        return "LensParameters{fov=" + fov + ", ipd=" + ipd + "}";
    }
}
