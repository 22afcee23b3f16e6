/*
 * Converts a stored SessionEventRecord into a SessionEventUpload. The record's payload is copied
 * and extended with its ID, severity, reason, state transition and review flags, and the event
 * time is made relative to the session start.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.orchestration.SessionEventUpload;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps persisted runtime session events into backend upload payloads.
 */
public final class SessionEventUploadMapper {

    public SessionEventUpload map(SessionEventRecord record, long sessionStartTimeMs) {
        // Copying into a new LinkedHashMap keeps the record's own map unmodified and preserves key
        // order. The puts below overwrite any same-named keys already in the payload.
        Map<String, Object> payload = new LinkedHashMap<>(record.getPayload());
        payload.put("event_id", record.getEventId());
        payload.put("severity", record.getSeverity().name());
        payload.put("reason_code", record.getReasonCode());
        payload.put("state_before", record.getStateBefore() == null ? null : record.getStateBefore().name());
        payload.put("state_after", record.getStateAfter() == null ? null : record.getStateAfter().name());
        payload.put("requires_backend_sync", record.isRequiresBackendSync());
        payload.put("requires_therapist_review", record.isRequiresTherapistReview());

        // A non-positive session start gives 0, and events before the start clamp to 0. For
        // example, a start of 1000 with an event at 1750 gives 750, and an event at 900 gives 0.
        long relativeTimestamp = sessionStartTimeMs > 0
                ? Math.max(0L, record.getEventTimeMs() - sessionStartTimeMs)
                : 0L;
        return new SessionEventUpload(
                record.getEventType(),
                record.getEventSource(),
                relativeTimestamp,
                null,
                null,
                null,
                payload,
                Collections.emptyList(),
                Collections.emptyList()
        );
    }
}
