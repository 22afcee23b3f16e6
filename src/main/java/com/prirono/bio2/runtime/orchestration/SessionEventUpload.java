/*
 * Describes one event uploaded during a session. It carries the event's type and source, the
 * session timer reading, optional question, instruction and answer numbers, a payload map, and two
 * lists of metric and marker maps. The payload is copied into a read-only map; the two lists are
 * only null-checked.
 */
package com.prirono.bio2.runtime.orchestration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Session-scoped event upload payload.
 */
public final class SessionEventUpload {

    private final String eventType;
    private final String eventSource;
    private final long currentTimerMs;
    /**
     * Boxed so an event can leave these numbers null; callers that unbox them must check first.
     */
    private final Integer questionNumber;
    private final Integer instructionNumber;
    private final Integer answerNumber;
    private final Map<String, Object> payload;
    private final List<Map<String, Object>> derivedMetrics;
    private final List<Map<String, Object>> signalMarkers;

    public SessionEventUpload(
            String eventType,
            String eventSource,
            long currentTimerMs,
            Integer questionNumber,
            Integer instructionNumber,
            Integer answerNumber,
            Map<String, Object> payload,
            List<Map<String, Object>> derivedMetrics,
            List<Map<String, Object>> signalMarkers
    ) {
        this.eventType = eventType;
        this.eventSource = eventSource;
        this.currentTimerMs = currentTimerMs;
        this.questionNumber = questionNumber;
        this.instructionNumber = instructionNumber;
        this.answerNumber = answerNumber;
        // A null payload becomes an empty map. A non-null one is copied in insertion order and
        // wrapped, so later changes to the caller's map do not show here.
        this.payload = Collections.unmodifiableMap(
                new LinkedHashMap<>(payload == null ? Collections.<String, Object>emptyMap() : payload)
        );
        // A null list becomes the immutable empty list. A non-null list is stored as given without
        // copying, so edits the caller makes to it afterwards are visible through
        // getDerivedMetrics and getSignalMarkers.
        this.derivedMetrics = derivedMetrics == null ? Collections.<Map<String, Object>>emptyList() : derivedMetrics;
        this.signalMarkers = signalMarkers == null ? Collections.<Map<String, Object>>emptyList() : signalMarkers;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventSource() {
        return eventSource;
    }

    public long getCurrentTimerMs() {
        return currentTimerMs;
    }

    public Integer getQuestionNumber() {
        return questionNumber;
    }

    public Integer getInstructionNumber() {
        return instructionNumber;
    }

    public Integer getAnswerNumber() {
        return answerNumber;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public List<Map<String, Object>> getDerivedMetrics() {
        return derivedMetrics;
    }

    public List<Map<String, Object>> getSignalMarkers() {
        return signalMarkers;
    }
}
