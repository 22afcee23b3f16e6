/*
 * Bridge from the sensor device to listeners: attached listeners get sensor frames paired with
 * signal-quality frames, plus connection-state changes, and the current connection state can be
 * read directly.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SignalQualityFrame;

public interface SensorBridge {
    interface Listener {
        void onSensorFrame(SensorFrame sensorFrame, SignalQualityFrame signalQualityFrame);

        void onConnectionStateChanged(DeviceConnectionState connectionState);
    }

    void attach(Listener listener);

    void detach(Listener listener);

    DeviceConnectionState getCurrentConnectionState();
}
