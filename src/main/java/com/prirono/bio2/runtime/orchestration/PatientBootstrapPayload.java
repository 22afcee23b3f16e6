/*
 * Bundles the data received for a patient at bootstrap: the numeric id plus four loosely typed
 * maps for patient details, bootstrap settings, the last session and device context. Each map is
 * copied on construction and wrapped read-only, so the getters hand out views that callers cannot
 * modify.
 */
package com.prirono.bio2.runtime.orchestration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Patient bootstrap payload.
 */
public final class PatientBootstrapPayload {

    private final long patientId;
    private final Map<String, Object> patient;
    private final Map<String, Object> bootstrap;
    private final Map<String, Object> lastSession;
    private final Map<String, Object> deviceContext;

    public PatientBootstrapPayload(
            long patientId,
            Map<String, Object> patient,
            Map<String, Object> bootstrap,
            Map<String, Object> lastSession,
            Map<String, Object> deviceContext
    ) {
        this.patientId = patientId;
        this.patient = immutableMap(patient);
        this.bootstrap = immutableMap(bootstrap);
        this.lastSession = immutableMap(lastSession);
        this.deviceContext = immutableMap(deviceContext);
    }

    private static Map<String, Object> immutableMap(Map<String, Object> map) {
        // A null map becomes empty. The copy keeps the source's iteration order and is shallow, so
        // nested maps or lists inside values stay shared with the caller.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map == null ? Collections.<String, Object>emptyMap() : map));
    }

    public long getPatientId() {
        return patientId;
    }

    public Map<String, Object> getPatient() {
        return patient;
    }

    public Map<String, Object> getBootstrap() {
        return bootstrap;
    }

    public Map<String, Object> getLastSession() {
        return lastSession;
    }

    public Map<String, Object> getDeviceContext() {
        return deviceContext;
    }
}
