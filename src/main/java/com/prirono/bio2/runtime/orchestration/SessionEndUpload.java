/*
 * Describes the final upload sent when a session ends: the reason, the final state as a string and
 * a summary map. The summary is copied into a read-only map, with null becoming an empty map,
 * while both strings are stored as given.
 */
package com.prirono.bio2.runtime.orchestration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Terminal session-end upload payload.
 */
public final class SessionEndUpload {

    private final String endReason;
    private final String finalState;
    private final Map<String, Object> summary;

    public SessionEndUpload(String endReason, String finalState, Map<String, Object> summary) {
        this.endReason = endReason;
        this.finalState = finalState;
        this.summary = Collections.unmodifiableMap(
                new LinkedHashMap<>(summary == null ? Collections.<String, Object>emptyMap() : summary)
        );
    }

    public String getEndReason() {
        return endReason;
    }

    public String getFinalState() {
        return finalState;
    }

    public Map<String, Object> getSummary() {
        return summary;
    }
}
