// Stand-in for the headset pvr service client library (not served here): status events from the service.
package com.prilevik.pvrservice;

public interface ClientStatusCallback {
    void onClientStatusChanged(int type, int[] args);
}
