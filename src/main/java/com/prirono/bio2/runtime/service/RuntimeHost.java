/*
 * Host contract that runs the runtime end to end: initialize for a patient, start and stop
 * sessions, accept raw sensor samples and connection changes, and publish results through an
 * output channel.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.RuntimeInstructionSet;
import com.prirono.bio2.runtime.model.SessionSummary;

import java.io.IOException;
import java.util.Map;

public interface RuntimeHost {
    void initialize(long patientId, String authToken) throws IOException;

    void startSession(String protocolId, Integer deviceSerial, String sessionToken) throws IOException;

    /**
     * Unlike startSession, stopping takes a reason string, declares no IOException and returns the
     * session summary.
     */
    SessionSummary stopSession(String reason);

    void onSensorSample(Map<String, ? extends Number> sensorFrame, long timestamp);

    void onConnectionChanged(DeviceConnectionState connectionState);

    void refreshRuntimePayload();

    RuntimeOutputChannel getOutputChannel();

    RuntimeInstructionSet getCurrentInstructionSet();

    boolean isOfflineMode();

    boolean isActive();

    void pause();

    void resume();

    void shutdown();
}
