/*
 * Keeps an in-memory list of session events in arrival order and turns it into a SessionSummary.
 * Every public method locks on the recorder, and state transitions are stored as ordinary events
 * of type "state_transition". buildSummary counts states entered and interventions across the
 * whole list. Only clear empties it, so events keep building up across sessions until clear is
 * called.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.model.SessionSummary;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.service.SessionTimelineRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

public final class DefaultSessionTimelineRecorder implements SessionTimelineRecorder {
    private final List<SessionEventRecord> events = new ArrayList<SessionEventRecord>();

    @Override
    public synchronized void recordEvent(SessionEventRecord eventRecord) {
        // Null records are ignored without logging.
        if (eventRecord == null) {
            return;
        }
        events.add(eventRecord);
        Timber.d(
                "Runtime timeline event: type=%s severity=%s",
                eventRecord.getEventType(),
                eventRecord.getSeverity()
        );
    }

    @Override
    public synchronized void recordStateTransition(
            TherapeuticState previousState,
            TherapeuticState nextState,
            long timestampMs,
            String reasonCode
    ) {
        // Each transition gets a random ID, a null second field, empty details and false for both
        // trailing flags; the nested synchronized call reuses the lock this method already holds.
        recordEvent(new SessionEventRecord(
                UUID.randomUUID().toString(),
                null,
                timestampMs,
                "state_transition",
                "runtime",
                SessionEventRecord.Severity.INFO,
                previousState == null ? null : previousState.getStateName(),
                nextState == null ? null : nextState.getStateName(),
                reasonCode,
                Collections.emptyMap(),
                false,
                false
        ));
    }

    @Override
    public synchronized List<SessionEventRecord> getRecordedEvents() {
        // Returns a read-only copy, so events recorded later do not show up in it.
        return Collections.unmodifiableList(new ArrayList<SessionEventRecord>(events));
    }

    @Override
    public synchronized SessionSummary buildSummary(
            String sessionId,
            Integer plannedDurationMinutes,
            long startedAtMs,
            long endedAtMs,
            TherapeuticState finalState,
            String offlineModeNotes
    ) {
        LinkedHashMap<String, Integer> stateCounts = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, Integer> interventionCounts = new LinkedHashMap<String, Integer>();

        // One event can count in both maps. States count transitions into each state, and
        // interventions count safety events or events needing therapist review, keyed by reason
        // code or "unspecified". For example, two transitions into the same state count it as 2.
        for (SessionEventRecord event : events) {
            if ("state_transition".equals(event.getEventType())
                    && event.getStateAfter() != null) {
                increment(stateCounts, event.getStateAfter().name());
            }
            if ("safety".equals(event.getEventType())
                    || event.isRequiresTherapistReview()) {
                increment(
                        interventionCounts,
                        event.getReasonCode() == null ? "unspecified" : event.getReasonCode()
                );
            }
        }

        return new SessionSummary(
                sessionId,
                plannedDurationMinutes,
                startedAtMs,
                endedAtMs,
                Math.max(0L, endedAtMs - startedAtMs),
                finalState == null ? TherapeuticState.StateName.SESSION_END : finalState.getStateName(),
                stateCounts,
                interventionCounts,
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                offlineModeNotes
        );
    }

    @Override
    public synchronized void clear() {
        events.clear();
    }

    /**
     * Starts a missing key at 1 and adds one to an existing count.
     */
    private static void increment(Map<String, Integer> counts, String key) {
        Integer value = counts.get(key);
        counts.put(key, value == null ? 1 : value + 1);
    }
}
