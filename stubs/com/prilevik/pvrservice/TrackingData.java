// Stand-in for the headset pvr service client library (not served here): one head pose.
package com.prilevik.pvrservice;

import java.util.Arrays;

public class TrackingData {
    public long frameIndex;
    public float[] orientation;
    public float[] position;

    @Override
    public String toString() {
        return "TrackingData{frame=" + frameIndex + ", orientation=" + Arrays.toString(orientation)
                + ", position=" + Arrays.toString(position) + "}";
    }
}
