/*
 * Runs one therapy session on the device, coordinating the orchestration server, the local
 * protocol cache, the sensor bridge and the state and safety engines. The expected call order is
 * initialize, which fetches the patient bootstrap and attaches to sensors, then startSession, then
 * refreshRuntime; refreshRuntime throws if no session has started. Each sensor frame or connection
 * change flows through the safety manager and state machine into a rebuilt instruction set, and
 * ends with a notification to the listener. All methods read and write the same mutable fields:
 * current physiological state, safety status, connection state, paused and offline flags.
 * endSession makes a final transition, uploads a summary and detaches from the sensors.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.ProcessedFeatureFrame;
import com.prirono.bio2.runtime.model.ProtocolDefinitionV2;
import com.prirono.bio2.runtime.model.RuntimeCacheEntry;
import com.prirono.bio2.runtime.model.RuntimeInstructionSet;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.model.SessionSummary;
import com.prirono.bio2.runtime.model.SignalQualityFrame;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.orchestration.PatientBootstrapPayload;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionEndUpload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;
import com.prirono.bio2.runtime.service.OrchestrationClient;
import com.prirono.bio2.runtime.service.PhysiologicalStateEngine;
import com.prirono.bio2.runtime.service.ProtocolCache;
import com.prirono.bio2.runtime.service.RuntimeController;
import com.prirono.bio2.runtime.service.SafetyManagerRuntime;
import com.prirono.bio2.runtime.service.SensorBridge;
import com.prirono.bio2.runtime.service.SessionTimelineRecorder;
import com.prirono.bio2.runtime.service.TherapeuticStateMachineRuntime;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;

import timber.log.Timber;

public final class DefaultRuntimeController implements RuntimeController, SensorBridge.Listener {

    /**
     * Joined with the session id to form the cache key, for example "runtime:abc"; runtimeCacheKey
     * uses "none" when no session exists.
     */
    private static final String RUNTIME_CACHE_PREFIX = "runtime:";

    private final OrchestrationClient orchestrationClient;
    private final ProtocolCache protocolCache;
    private final SensorBridge sensorBridge;
    private final PhysiologicalStateEngine physiologicalStateEngine;
    private final TherapeuticStateMachineRuntime stateMachine;
    private final SafetyManagerRuntime safetyManager;
    private final SessionTimelineRecorder sessionTimelineRecorder;
    private final ProtocolDefinitionMapper protocolDefinitionMapper;
    private final RuntimePayloadMapper runtimePayloadMapper;
    private final BufferedEventUploader eventUploader;

    /**
     * Filled by initialize and not changed afterwards; it is passed into every protocol mapping.
     */
    private PatientBootstrapPayload bootstrapPayload;
    private SessionStartPayload sessionStartPayload;
    /**
     * Rebuilt on each startSession and refreshRuntime, including the offline path, so it tracks
     * the latest payload that was loaded.
     */
    private ProtocolDefinitionV2 protocolDefinition;
    /**
     * Null until the first refreshRuntime. Its presence is passed to the state machine on every
     * frame as the flag saying a runtime payload is loaded.
     */
    private RuntimePayload currentRuntimePayload;
    /**
     * Starts as an empty state stamped at time 0, so the engine and safety manager have a prior
     * state on the very first frame.
     */
    private PhysiologicalState currentPhysiologicalState = PhysiologicalState.empty(0L);
    private SafetyStatus currentSafetyStatus = SafetyStatus.normal();
    /**
     * The placeholder returned by getCurrentInstructionSet before any rebuild: waiting guidance,
     * passive interaction and zero levels.
     */
    private RuntimeInstructionSet currentInstructionSet = new RuntimeInstructionSet(
            Collections.<String, Object>emptyMap(),
            TherapeuticState.initial(),
            SafetyStatus.normal(),
            RuntimeInstructionSet.GuidanceMode.WAITING,
            0.0,
            0.0,
            false,
            RuntimeInstructionSet.InteractionMode.PASSIVE,
            null,
            null,
            null
    );
    /**
     * Starts as disconnected rather than null, because onConnectionStateChanged reads the previous
     * value's connection state without a null check.
     */
    private DeviceConnectionState connectionState = DeviceConnectionState.disconnected();
    private StateListener stateListener;
    /**
     * Held as a long, but cast to int wherever it is passed to the mappers, the cache entry and
     * the summary.
     */
    private long patientNumber;
    private String deviceId;
    private long sessionStartMs;
    private boolean paused;
    private boolean offlineMode;
    /**
     * The server's incremental cursor. startSession resets it to null, and refreshRuntime keeps
     * the old value when the server returns no payload.
     */
    private String runtimeCursor;

    /**
     * Convenience constructor that supplies default protocol and payload mappers and a buffered
     * uploader, then delegates to the full constructor.
     */
    public DefaultRuntimeController(
            OrchestrationClient orchestrationClient,
            ProtocolCache protocolCache,
            SensorBridge sensorBridge,
            PhysiologicalStateEngine physiologicalStateEngine,
            TherapeuticStateMachineRuntime stateMachine,
            SafetyManagerRuntime safetyManager,
            SessionTimelineRecorder sessionTimelineRecorder) {
        this(
                orchestrationClient,
                protocolCache,
                sensorBridge,
                physiologicalStateEngine,
                stateMachine,
                safetyManager,
                sessionTimelineRecorder,
                new ProtocolDefinitionMapper(),
                new RuntimePayloadMapper(),
                new BufferedEventUploader(new SessionEventUploadMapper())
        );
    }

    /**
     * Full constructor, so the mappers and uploader can be injected. It only stores the references
     * and performs no I/O.
     */
    public DefaultRuntimeController(
            OrchestrationClient orchestrationClient,
            ProtocolCache protocolCache,
            SensorBridge sensorBridge,
            PhysiologicalStateEngine physiologicalStateEngine,
            TherapeuticStateMachineRuntime stateMachine,
            SafetyManagerRuntime safetyManager,
            SessionTimelineRecorder sessionTimelineRecorder,
            ProtocolDefinitionMapper protocolDefinitionMapper,
            RuntimePayloadMapper runtimePayloadMapper,
            BufferedEventUploader eventUploader) {
        this.orchestrationClient = orchestrationClient;
        this.protocolCache = protocolCache;
        this.sensorBridge = sensorBridge;
        this.physiologicalStateEngine = physiologicalStateEngine;
        this.stateMachine = stateMachine;
        this.safetyManager = safetyManager;
        this.sessionTimelineRecorder = sessionTimelineRecorder;
        this.protocolDefinitionMapper = protocolDefinitionMapper;
        this.runtimePayloadMapper = runtimePayloadMapper;
        this.eventUploader = eventUploader;
    }

    /**
     * The ids are stored before the fetch. If fetchPatientBootstrap throws, the bridge is never
     * attached and no sensor callbacks arrive.
     */
    @Override
    public void initialize(long patientNumber, String deviceId) throws IOException {
        this.patientNumber = patientNumber;
        this.deviceId = deviceId;
        this.bootstrapPayload = orchestrationClient.fetchPatientBootstrap(patientNumber, deviceId);
        sensorBridge.attach(this);
        notifyStateChanged();
    }

    @Override
    public SessionStartPayload startSession(String protocolFamily, Integer requestedVersion, String protocolName) throws IOException {
        this.sessionStartPayload = orchestrationClient.startSession(patientNumber, protocolFamily, requestedVersion, protocolName);
        this.sessionStartMs = System.currentTimeMillis();
        this.offlineMode = false;
        this.runtimeCursor = null;
        this.protocolDefinition = protocolDefinitionMapper.map(sessionStartPayload, null, bootstrapPayload, (int) patientNumber);
        notifyStateChanged();
        return sessionStartPayload;
    }

    @Override
    public RuntimePayload refreshRuntime() throws IOException {
        ensureSessionStarted();
        try {
            RuntimePayload payload = orchestrationClient.fetchRuntime(sessionStartPayload.getSessionId(), runtimeCursor);
            currentRuntimePayload = payload;
            runtimeCursor = payload == null ? runtimeCursor : payload.getCursor();
            offlineMode = false;
            protocolDefinition = protocolDefinitionMapper.map(sessionStartPayload, payload, bootstrapPayload, (int) patientNumber);
            // This step can also throw IOException, for example on a JSON serialization failure or
            // a cache save failure. That sends control to the offline branch below even though the
            // fetch itself succeeded.
            cacheRuntimePayload(payload);
            // A failed flush sets offlineMode back to true inside flushPendingEvents. The method
            // still returns normally, and the rebuild after it uses false.
            flushPendingEvents();
            Timber.i("Runtime payload received: session=%s cursor=%s", sessionStartPayload.getSessionId(), runtimeCursor);
            rebuildInstructionSet(false);
            notifyStateChanged();
            return payload;
        } catch (IOException e) {
            // Network unavailable: continue from the cached runtime or a local fallback.
            offlineMode = true;
            RuntimeCacheEntry cache = protocolCache.load(runtimeCacheKey());
            // With no cache entry this is the local grounding payload; otherwise it is built from
            // the cached entry's version and cursor.
            currentRuntimePayload = fallbackRuntimePayload(cache);
            protocolDefinition = protocolDefinitionMapper.map(sessionStartPayload, currentRuntimePayload, bootstrapPayload, (int) patientNumber);
            rebuildInstructionSet(true);
            Timber.w(e, "Runtime payload refresh failed; using cached fallback");
            notifyStateChanged();
            return currentRuntimePayload;
        }
    }

    @Override
    public void onPause() {
        paused = true;
        // Both state arguments are the current state, because pausing records an event without
        // changing the therapeutic state.
        recordRuntimeEvent("runtime_pause", SessionEventRecord.Severity.INFO, "app_paused", stateMachine.getCurrentState(), stateMachine.getCurrentState(), false, false);
        // The quality frame is null and the fifth flag, which carries paused elsewhere, is true.
        // Resume passes false in the same position.
        currentSafetyStatus = safetyManager.evaluate(currentPhysiologicalState, null, connectionState, offlineMode, true, false, currentSafetyStatus);
        // Pausing rebuilds with the fallback flag set and resuming restores offlineMode. Sensor
        // and connection updates pass offlineMode as well.
        rebuildInstructionSet(true);
        notifyStateChanged();
    }

    @Override
    public void onResume() {
        paused = false;
        recordRuntimeEvent("runtime_resume", SessionEventRecord.Severity.INFO, "app_resumed", stateMachine.getCurrentState(), stateMachine.getCurrentState(), false, false);
        currentSafetyStatus = safetyManager.evaluate(currentPhysiologicalState, null, connectionState, offlineMode, false, false, currentSafetyStatus);
        // Uses the actual offline flag, undoing the forced fallback flag that onPause applies.
        rebuildInstructionSet(offlineMode);
        notifyStateChanged();
    }

    @Override
    public RuntimeInstructionSet getCurrentInstructionSet() {
        return currentInstructionSet;
    }

    @Override
    public boolean isOfflineMode() {
        return offlineMode;
    }

    @Override
    public SessionSummary endSession(String endedReason) throws IOException {
        SessionSummary summary = buildAndUploadSessionSummary(endedReason, true);
        sensorBridge.detach(this);
        notifyStateChanged();
        return summary;
    }

    /**
     * Ends locally without flushing or calling the server. The summary's sync status comes only
     * from the current offlineMode. The checked exception declared by the shared helper is
     * rethrown unchecked.
     */
    SessionSummary endSessionFallback(String endedReason) {
        try {
            SessionSummary summary = buildAndUploadSessionSummary(endedReason, false);
            sensorBridge.detach(this);
            notifyStateChanged();
            return summary;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Zero means no protocol is loaded yet; otherwise this returns the protocol's polling interval
     * in milliseconds.
     */
    long getRecommendedRefreshMs() {
        if (protocolDefinition == null) {
            return 0L;
        }
        return protocolDefinition.getPollingPolicyMs();
    }

    @Override
    public void onSensorFrame(SensorFrame frame, SignalQualityFrame qualityFrame) {
        ProcessedFeatureFrame featureFrame = physiologicalStateEngine.processFeatures(frame, qualityFrame);
        currentPhysiologicalState = physiologicalStateEngine.updateState(featureFrame, currentPhysiologicalState);
        currentSafetyStatus = safetyManager.evaluate(currentPhysiologicalState, qualityFrame, connectionState, offlineMode, paused, false, currentSafetyStatus);
        TherapeuticState previousState = stateMachine.getCurrentState();
        // The last argument is true only once refreshRuntime has set a payload, whether from the
        // server, the cache or the local fallback.
        TherapeuticState nextState = stateMachine.transition(currentPhysiologicalState, currentSafetyStatus, protocolDefinition, connectionState, System.currentTimeMillis(), paused, currentRuntimePayload != null);
        // Equality decides whether a transition happened. A transition goes to the timeline as a
        // state transition and is queued for upload, but it is not recorded through recordEvent.
        if (!previousState.equals(nextState)) {
            sessionTimelineRecorder.recordStateTransition(previousState, nextState, System.currentTimeMillis(), nextState.getStateReason());
            eventUploader.enqueue(buildEvent("state_transition", SessionEventRecord.Severity.INFO, nextState.getStateReason(), previousState, nextState, true, false));
        }
        rebuildInstructionSet(offlineMode);
        notifyStateChanged();
    }

    @Override
    public void onConnectionStateChanged(DeviceConnectionState state) {
        DeviceConnectionState previous = connectionState;
        // A null update is treated as disconnected, which keeps the stored connection state
        // non-null.
        connectionState = state == null ? DeviceConnectionState.disconnected() : state;
        currentSafetyStatus = safetyManager.evaluate(currentPhysiologicalState, null, connectionState, offlineMode, paused, false, currentSafetyStatus);
        // Logs only when the enum value changes, so repeated updates with the same state add no
        // events. The reason is the lowercased name, for example CONNECTED becomes "connected",
        // and the event is marked safety-relevant whenever the new state is not CONNECTED.
        if (previous.getConnectionState() != connectionState.getConnectionState()) {
            recordRuntimeEvent("connection_state", SessionEventRecord.Severity.WARNING, connectionState.getConnectionState().name().toLowerCase(Locale.ROOT), stateMachine.getCurrentState(), stateMachine.getCurrentState(), true, connectionState.getConnectionState() != DeviceConnectionState.ConnectionState.CONNECTED);
        }
        rebuildInstructionSet(offlineMode);
        notifyStateChanged();
    }

    /**
     * Holds one listener; setting a new one replaces the old, and null turns notifications off.
     */
    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    PhysiologicalState getCurrentPhysiologicalState() {
        return currentPhysiologicalState;
    }

    SafetyStatus getCurrentSafetyStatus() {
        return currentSafetyStatus;
    }

    TherapeuticState getCurrentTherapeuticState() {
        return stateMachine.getCurrentState();
    }

    DeviceConnectionState getConnectionState() {
        return connectionState;
    }

    boolean isPaused() {
        return paused;
    }

    /**
     * The callback carries no data, so listeners read the package-private getters after being
     * notified.
     */
    interface StateListener {
        void onRuntimeStateChanged();
    }

    private void ensureSessionStarted() {
        if (sessionStartPayload == null) {
            throw new IllegalStateException("Session has not been started");
        }
    }

    /**
     * Skips a null payload and a missing session. The payload is stored as a JSON string keyed by
     * session, together with its version and cursor.
     */
    private void cacheRuntimePayload(RuntimePayload payload) throws IOException {
        if (payload == null || sessionStartPayload == null) {
            return;
        }
        RuntimeCacheEntry entry = new RuntimeCacheEntry(
                runtimeCacheKey(),
                (int) patientNumber,
                sessionStartPayload.getSessionId(),
                payload.getVersion(),
                RuntimeCacheEntry.PayloadType.RUNTIME,
                System.currentTimeMillis(),
                0L,
                new ObjectMapper().writeValueAsString(payload),
                payload.getCursor()
        );
        protocolCache.save(entry);
    }

    private String runtimeCacheKey() {
        return RUNTIME_CACHE_PREFIX + (sessionStartPayload == null ? "none" : sessionStartPayload.getSessionId());
    }

    /**
     * Both branches return fixed grounding, reduced-stimulation and calm settings. From a cache
     * entry, only its version, falling back to "cached-fallback", and its cursor are carried over.
     */
    private RuntimePayload fallbackRuntimePayload(RuntimeCacheEntry cache) {
        if (cache == null) {
            return new RuntimePayload(
                    "offline-fallback",
                    Collections.singletonMap("mode", "offline"),
                    Collections.<String, Object>emptyMap(),
                    Collections.<String, Object>emptyMap(),
                    Collections.singletonMap("mode", "grounding"),
                    Collections.singletonMap("stimulation", "reduced"),
                    Collections.singletonMap("mix", "calm"),
                    Collections.singletonMap("instruction", "hold_grounding_state"),
                    Collections.singletonMap("source", "local_fallback"),
                    Collections.<String, Object>emptyMap(),
                    "offline"
            );
        }
        return new RuntimePayload(
                cache.getPayloadVersion() == null ? "cached-fallback" : cache.getPayloadVersion(),
                Collections.singletonMap("mode", "cached"),
                Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                Collections.singletonMap("mode", "hold_last_safe_environment"),
                Collections.singletonMap("stimulation", "reduced"),
                Collections.singletonMap("mix", "calm"),
                Collections.singletonMap("instruction", "use_cached_runtime"),
                Collections.singletonMap("source", "protocol_cache"),
                Collections.<String, Object>emptyMap(),
                cache.getSourceEtagOrCursor()
        );
    }

    /**
     * Replaces the whole instruction set from the current payload, therapeutic state, safety
     * status and paused flag. It must run after those have been updated to reflect them.
     */
    private void rebuildInstructionSet(boolean offlineFallbackActive) {
        currentInstructionSet = runtimePayloadMapper.map(
                currentRuntimePayload,
                stateMachine.getCurrentState(),
                currentSafetyStatus,
                paused,
                offlineFallbackActive
        );
    }

    /**
     * Does nothing without a session. An upload failure is logged and switches offlineMode on
     * instead of propagating.
     */
    private void flushPendingEvents() {
        try {
            if (sessionStartPayload != null) {
                eventUploader.flush(orchestrationClient, sessionStartPayload.getSessionId(), sessionStartMs);
            }
        } catch (IOException e) {
            offlineMode = true;
            Timber.w(e, "Deferred runtime event upload remains queued");
        }
    }

    /**
     * Writes the same record to the local timeline and to the upload queue.
     */
    private void recordRuntimeEvent(String eventType, SessionEventRecord.Severity severity, String reason, TherapeuticState previousState, TherapeuticState nextState, boolean criticalStateChange, boolean safetyRelevant) {
        SessionEventRecord event = buildEvent(eventType, severity, reason, previousState, nextState, criticalStateChange, safetyRelevant);
        sessionTimelineRecorder.recordEvent(event);
        eventUploader.enqueue(event);
    }

    /**
     * Each event gets a fresh random id and the fixed source "runtime". The session id and state
     * names are null when absent, and the metadata is an empty map.
     */
    private SessionEventRecord buildEvent(String eventType, SessionEventRecord.Severity severity, String reason, TherapeuticState previousState, TherapeuticState nextState, boolean criticalStateChange, boolean safetyRelevant) {
        return new SessionEventRecord(
                UUID.randomUUID().toString(),
                sessionStartPayload == null ? null : sessionStartPayload.getSessionId(),
                System.currentTimeMillis(),
                eventType,
                "runtime",
                severity,
                previousState == null ? null : previousState.getStateName(),
                nextState == null ? null : nextState.getStateName(),
                reason,
                Collections.<String, Object>emptyMap(),
                criticalStateChange,
                safetyRelevant
        );
    }

    /**
     * Runs one more transition to get the final state, then optionally flushes, builds the
     * summary, and optionally uploads it.
     */
    private SessionSummary buildAndUploadSessionSummary(String endedReason, boolean attemptRemoteEnd) throws IOException {
        // The closing transition passes true as the last flag, where per-frame transitions pass
        // whether a runtime payload is loaded. Its result is the final state reported in the
        // summary and the end upload.
        TherapeuticState finalState = stateMachine.transition(currentPhysiologicalState, currentSafetyStatus, protocolDefinition, connectionState, System.currentTimeMillis(), paused, true);
        if (attemptRemoteEnd && sessionStartPayload != null) {
            flushPendingEvents();
        }
        // The sync status is read after the flush, so a flush failure during this call produces
        // "pending_sync".
        SessionSummary summary = sessionTimelineRecorder.buildSummary(
                sessionStartPayload == null ? null : sessionStartPayload.getSessionId(),
                (int) patientNumber,
                sessionStartMs,
                System.currentTimeMillis(),
                finalState,
                offlineMode ? "pending_sync" : "synced"
        );
        // Sends the end reason, the final state's name and the summary map. Without a session, or
        // for the fallback end, nothing is sent.
        if (attemptRemoteEnd && sessionStartPayload != null) {
            orchestrationClient.endSession(
                    sessionStartPayload.getSessionId(),
                    new SessionEndUpload(endedReason, finalState.getStateName().name(), summaryToMap(summary))
            );
        }
        return summary;
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order in the upload. A null final state is
     * stored as null rather than as a name.
     */
    private static Map<String, Object> summaryToMap(SessionSummary summary) {
        Map<String, Object> summaryMap = new LinkedHashMap<>();
        summaryMap.put("sessionId", summary.getSessionId());
        summaryMap.put("patientNumber", summary.getPatientNumber());
        summaryMap.put("durationMs", summary.getDurationMs());
        summaryMap.put("finalState", summary.getFinalState() == null ? null : summary.getFinalState().name());
        summaryMap.put("syncStatus", summary.getSyncStatus());
        return summaryMap;
    }

    /**
     * Runs synchronously on the calling thread, after the fields have been updated.
     */
    private void notifyStateChanged() {
        if (stateListener != null) {
            stateListener.onRuntimeStateChanged();
        }
    }
}
