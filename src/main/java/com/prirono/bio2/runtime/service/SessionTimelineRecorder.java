/*
 * Records a session timeline of therapeutic state transitions and events, returns the recorded
 * events, and builds a SessionSummary from session id, device serial, start and end times, final
 * state and device info; clear resets the recorder.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.model.SessionSummary;
import com.prirono.bio2.runtime.model.TherapeuticState;

import java.util.List;

public interface SessionTimelineRecorder {
    void recordStateTransition(TherapeuticState from, TherapeuticState to, long timestamp, String reason);

    void recordEvent(SessionEventRecord event);

    List<SessionEventRecord> getRecordedEvents();

    SessionSummary buildSummary(String sessionId, Integer deviceSerial, long startTime, long endTime, TherapeuticState finalState, String deviceInfo);

    void clear();
}
