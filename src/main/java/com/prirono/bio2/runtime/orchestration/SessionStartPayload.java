/*
 * Holds the details of a started session: its id and number, whether it was recovered, the current
 * runtime state as a string, a bootstrap map and the runtime contract URL. Only the bootstrap map
 * is copied and made read-only, with null becoming empty; the other fields are stored as passed.
 */
package com.prirono.bio2.runtime.orchestration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session start contract.
 */
public final class SessionStartPayload {

    private final String sessionId;
    private final long sessionNumber;
    /**
     * Flag telling whether the session was recovered; it is only stored, and nothing here acts on
     * it.
     */
    private final boolean recovered;
    private final String currentRuntimeState;
    private final Map<String, Object> bootstrap;
    /**
     * Contract URL kept as a plain string; it is not parsed or validated here.
     */
    private final String runtimeContractUrl;

    public SessionStartPayload(
            String sessionId,
            long sessionNumber,
            boolean recovered,
            String currentRuntimeState,
            Map<String, Object> bootstrap,
            String runtimeContractUrl
    ) {
        this.sessionId = sessionId;
        this.sessionNumber = sessionNumber;
        this.recovered = recovered;
        this.currentRuntimeState = currentRuntimeState;
        this.bootstrap = Collections.unmodifiableMap(
                new LinkedHashMap<>(bootstrap == null ? Collections.<String, Object>emptyMap() : bootstrap)
        );
        this.runtimeContractUrl = runtimeContractUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSessionNumber() {
        return sessionNumber;
    }

    public boolean isRecovered() {
        return recovered;
    }

    public String getCurrentRuntimeState() {
        return currentRuntimeState;
    }

    public Map<String, Object> getBootstrap() {
        return bootstrap;
    }

    public String getRuntimeContractUrl() {
        return runtimeContractUrl;
    }
}
