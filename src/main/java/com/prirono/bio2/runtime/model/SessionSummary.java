/*
 * Holds the end-of-session digest: session and patient ids, start, end and duration times, the
 * final state, two name-to-count maps, three free-form maps and a sync status string. Every map
 * argument is copied into an order-keeping read-only map, with null becoming empty, so the getters
 * never return null maps. There is no equals or hashCode override, so summaries compare by
 * identity.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SessionSummary {
    private final String sessionId;
    private final Integer patientNumber;
    private final long startedAtMs;
    private final long endedAtMs;
    /**
     * Stored as passed. The constructor neither computes it nor checks it against endedAtMs minus
     * startedAtMs, so a summary running from 1000 to 4000 holds whatever duration the caller gave,
     * not necessarily 3000.
     */
    private final long durationMs;
    private final TherapeuticState.StateName finalState;
    private final Map<String, Integer> stateTransitionCounts;
    private final Map<String, Integer> safetyEventCounts;
    private final Map<String, Object> signalHealthSummary;
    private final Map<String, Object> regulationSummary;
    private final Map<String, Object> notableMetrics;
    private final String syncStatus;

    public SessionSummary(String sessionId, Integer patientNumber, long startedAtMs, long endedAtMs, long durationMs,
                          TherapeuticState.StateName finalState,
                          Map<String, Integer> stateTransitionCounts, Map<String, Integer> safetyEventCounts,
                          Map<String, Object> signalHealthSummary, Map<String, Object> regulationSummary,
                          Map<String, Object> notableMetrics, String syncStatus) {
        this.sessionId = sessionId;
        this.patientNumber = patientNumber;
        this.startedAtMs = startedAtMs;
        this.endedAtMs = endedAtMs;
        this.durationMs = durationMs;
        this.finalState = finalState;
        // The two count maps are copied inline and the three object maps go through
        // immutableObjectMap. Both routes give the same result: null becomes empty, and the copy
        // is shallow and read-only.
        this.stateTransitionCounts = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(stateTransitionCounts == null ? Collections.<String, Integer>emptyMap() : stateTransitionCounts));
        this.safetyEventCounts = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(safetyEventCounts == null ? Collections.<String, Integer>emptyMap() : safetyEventCounts));
        this.signalHealthSummary = immutableObjectMap(signalHealthSummary);
        this.regulationSummary = immutableObjectMap(regulationSummary);
        this.notableMetrics = immutableObjectMap(notableMetrics);
        this.syncStatus = syncStatus;
    }

    /**
     * Shared helper for the Object-valued maps. Values are not copied, so mutable values stay
     * shared with the caller.
     */
    private static Map<String, Object> immutableObjectMap(Map<String, Object> values) {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values == null ? Collections.<String, Object>emptyMap() : values));
    }

    public String getSessionId() { return sessionId; }
    public Integer getPatientNumber() { return patientNumber; }
    public long getStartedAtMs() { return startedAtMs; }
    public long getEndedAtMs() { return endedAtMs; }
    public long getDurationMs() { return durationMs; }
    public TherapeuticState.StateName getFinalState() { return finalState; }
    public Map<String, Integer> getStateTransitionCounts() { return stateTransitionCounts; }
    public Map<String, Integer> getSafetyEventCounts() { return safetyEventCounts; }
    public Map<String, Object> getSignalHealthSummary() { return signalHealthSummary; }
    public Map<String, Object> getRegulationSummary() { return regulationSummary; }
    public Map<String, Object> getNotableMetrics() { return notableMetrics; }
    public String getSyncStatus() { return syncStatus; }
}
