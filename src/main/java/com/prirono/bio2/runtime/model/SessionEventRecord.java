/*
 * Records one session event: ids, event time, type and source strings, a severity, the therapeutic
 * state names before and after, a reason code, a payload map, and two booleans marking whether
 * backend sync and therapist review are needed. Values are fixed at construction. equals and
 * hashCode cover all twelve fields, so two records with the same eventId but different payloads
 * are unequal.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class SessionEventRecord {
    private final String eventId;
    private final String sessionId;
    private final long eventTimeMs;
    private final String eventType;
    private final String eventSource;
    private final Severity severity;
    /**
     * Either state name may be null. equals compares them with ==, so null matches only null.
     */
    private final TherapeuticState.StateName stateBefore;
    private final TherapeuticState.StateName stateAfter;
    private final String reasonCode;
    private final Map<String, Object> payload;
    private final boolean requiresBackendSync;
    private final boolean requiresTherapistReview;

    public SessionEventRecord(String eventId, String sessionId, long eventTimeMs, String eventType, String eventSource,
                              Severity severity, TherapeuticState.StateName stateBefore, TherapeuticState.StateName stateAfter,
                              String reasonCode, Map<String, Object> payload,
                              boolean requiresBackendSync, boolean requiresTherapistReview) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.eventTimeMs = eventTimeMs;
        this.eventType = eventType;
        this.eventSource = eventSource;
        // A null severity defaults to INFO, the first constant, so getSeverity never returns null.
        this.severity = severity == null ? Severity.INFO : severity;
        this.stateBefore = stateBefore;
        this.stateAfter = stateAfter;
        this.reasonCode = reasonCode;
        // A null payload becomes empty; otherwise it is copied shallowly, keeping its order, and
        // wrapped read-only. Nested values are shared with the caller, so a mutable value edited
        // later changes this record's payload and its hash code.
        this.payload = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(payload == null ? Collections.<String, Object>emptyMap() : payload));
        this.requiresBackendSync = requiresBackendSync;
        this.requiresTherapistReview = requiresTherapistReview;
    }

    public String getEventId() { return eventId; }
    public String getSessionId() { return sessionId; }
    public long getEventTimeMs() { return eventTimeMs; }
    public String getEventType() { return eventType; }
    public String getEventSource() { return eventSource; }
    public Severity getSeverity() { return severity; }
    public TherapeuticState.StateName getStateBefore() { return stateBefore; }
    public TherapeuticState.StateName getStateAfter() { return stateAfter; }
    public String getReasonCode() { return reasonCode; }
    public Map<String, Object> getPayload() { return payload; }
    public boolean isRequiresBackendSync() { return requiresBackendSync; }
    public boolean isRequiresTherapistReview() { return requiresTherapistReview; }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SessionEventRecord)) return false;
        SessionEventRecord that = (SessionEventRecord) o;
        return eventTimeMs == that.eventTimeMs && requiresBackendSync == that.requiresBackendSync &&
                requiresTherapistReview == that.requiresTherapistReview && Objects.equals(eventId, that.eventId) &&
                Objects.equals(sessionId, that.sessionId) && Objects.equals(eventType, that.eventType) &&
                Objects.equals(eventSource, that.eventSource) && severity == that.severity &&
                stateBefore == that.stateBefore && stateAfter == that.stateAfter &&
                Objects.equals(reasonCode, that.reasonCode) && Objects.equals(payload, that.payload);
    }

    @Override public int hashCode() {
        // The hash includes the payload map, so its cost grows with payload size. A record whose
        // payload content changes after it goes into a hash-based collection will hash to a
        // different bucket.
        return Objects.hash(eventId, sessionId, eventTimeMs, eventType, eventSource, severity, stateBefore, stateAfter, reasonCode, payload, requiresBackendSync, requiresTherapistReview);
    }

    /**
     * compareTo follows declaration order: INFO < WARNING < CRITICAL.
     */
    public enum Severity { INFO, WARNING, CRITICAL }
}
