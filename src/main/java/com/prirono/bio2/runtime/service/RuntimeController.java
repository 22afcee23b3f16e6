/*
 * Controller contract for a patient runtime: initialize with a patient id and token, start and end
 * sessions, refresh the runtime payload, and expose the current instruction set and offline flag.
 * Only the getters and the pause and resume hooks declare no IOException.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.RuntimeInstructionSet;
import com.prirono.bio2.runtime.model.SessionSummary;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;

import java.io.IOException;

public interface RuntimeController {
    void initialize(long patientId, String patientToken) throws IOException;

    SessionStartPayload startSession(String protocolId, Integer deviceSerial, String sessionToken) throws IOException;

    SessionSummary endSession(String sessionId) throws IOException;

    RuntimePayload refreshRuntime() throws IOException;

    RuntimeInstructionSet getCurrentInstructionSet();

    boolean isOfflineMode();

    void onPause();

    void onResume();
}
