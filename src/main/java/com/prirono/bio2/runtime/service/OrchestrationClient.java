/*
 * Contract for the orchestration backend calls: fetch runtime and patient bootstrap data with an
 * access token, open a session, then upload events and an end record keyed by the session id.
 * Every method may throw IOException.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.orchestration.PatientBootstrapPayload;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionEndUpload;
import com.prirono.bio2.runtime.orchestration.SessionEventUpload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;

import java.io.IOException;

public interface OrchestrationClient {
    RuntimePayload fetchRuntime(String protocolId, String accessToken) throws IOException;
    PatientBootstrapPayload fetchPatientBootstrap(long patientId, String accessToken) throws IOException;

    SessionStartPayload startSession(long patientId, String protocolId, Integer deviceSerial, String accessToken) throws IOException;

    /**
     * Event and end uploads take no access token, only the session id.
     */
    boolean submitEvent(String sessionId, SessionEventUpload upload) throws IOException;

    boolean endSession(String sessionId, SessionEndUpload upload) throws IOException;
}
