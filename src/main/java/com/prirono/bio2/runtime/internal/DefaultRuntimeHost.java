/*
 * Wraps a runtime controller with session lifecycle handling, a periodic refresh loop and snapshot
 * publishing. initialize, startSession, pause, resume, stopSession and shutdown update local flags
 * and delegate to the controller, and most then push a combined therapeutic and app-status
 * snapshot to the output channel. The controller's state listener also triggers a snapshot.
 * initialize must succeed before startSession, or startSession throws IllegalStateException.
 * startSession refreshes once and starts a single fixed-delay loop that keeps refreshing while a
 * session is active; the loop and the public lifecycle methods lock on this host, so they share
 * the refresh fields under one monitor.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.RuntimeAppStatusSnapshot;
import com.prirono.bio2.runtime.model.RuntimeInstructionSet;
import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;
import com.prirono.bio2.runtime.model.RuntimeTherapeuticSnapshot;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.SessionSummary;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.service.OrchestrationClient;
import com.prirono.bio2.runtime.service.PhysiologicalStateEngine;
import com.prirono.bio2.runtime.service.ProtocolCache;
import com.prirono.bio2.runtime.service.RuntimeHost;
import com.prirono.bio2.runtime.service.RuntimeOutputChannel;
import com.prirono.bio2.runtime.service.SafetyManagerRuntime;
import com.prirono.bio2.runtime.service.SensorBridge;
import com.prirono.bio2.runtime.service.SessionTimelineRecorder;
import com.prirono.bio2.runtime.service.TherapeuticStateMachineRuntime;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public final class DefaultRuntimeHost implements RuntimeHost {
    private static final long DEFAULT_REFRESH_MS = 5_000L;
    /**
     * Floor for the refresh cadence and the fixed delay between wakeups of the refresh loop.
     */
    private static final long MIN_REFRESH_MS = 3_000L;
    /**
     * The payload counts as stale after three cadences have passed without a successful refresh,
     * and never sooner than three default cadences (15 s).
     */
    private static final long STALE_MULTIPLIER = 3L;

    private final DefaultRuntimeController runtimeController;
    private final SensorBridge sensorBridge;
    private final BufferedEventUploader bufferedEventUploader;
    private final RuntimeEndpointConfig endpointConfig;
    private final DefaultRuntimeOutputChannel outputChannel;
    private final ScheduledExecutorService scheduler;

    private boolean initialized;
    private boolean active;
    private boolean paused;
    /**
     * Set on initialize and on each successful refresh, and cleared when a refresh throws; it only
     * feeds the app-status snapshot.
     */
    private boolean endpointReachable;
    /**
     * Starts at 5 s; each successful refresh replaces it with the controller's recommendation,
     * clamped to at least 3 s.
     */
    private long refreshCadenceMs = DEFAULT_REFRESH_MS;
    /**
     * Stamped before every refresh try, successful or not; the loop uses it to skip wakeups that
     * come too soon.
     */
    private long lastRefreshAttemptAtMs;
    /**
     * Stays zero until the first successful refresh, and the staleness check reports not stale
     * while it is zero.
     */
    private long lastRefreshSuccessAtMs;
    /**
     * Keeps a second startSession from adding another loop. It is never reset, so a session
     * started after shutdown gets no new loop.
     */
    private boolean refreshLoopScheduled;

    /**
     * Uses a default endpoint config with a null base URL, source "unspecified" and false for the
     * last argument.
     */
    public DefaultRuntimeHost(
            OrchestrationClient orchestrationClient,
            ProtocolCache protocolCache,
            SensorBridge sensorBridge,
            PhysiologicalStateEngine physiologicalStateEngine,
            TherapeuticStateMachineRuntime therapeuticStateMachineRuntime,
            SafetyManagerRuntime safetyManagerRuntime,
            SessionTimelineRecorder sessionTimelineRecorder,
            BufferedEventUploader bufferedEventUploader
    ) {
        this(
                orchestrationClient,
                protocolCache,
                sensorBridge,
                physiologicalStateEngine,
                therapeuticStateMachineRuntime,
                safetyManagerRuntime,
                sessionTimelineRecorder,
                bufferedEventUploader,
                new RuntimeEndpointConfig(null, "unspecified", false)
        );
    }

    /**
     * Builds the controller with fresh mappers and a single-thread scheduler; the same sensor
     * bridge and uploader go to both the controller and this host.
     */
    public DefaultRuntimeHost(
            OrchestrationClient orchestrationClient,
            ProtocolCache protocolCache,
            SensorBridge sensorBridge,
            PhysiologicalStateEngine physiologicalStateEngine,
            TherapeuticStateMachineRuntime therapeuticStateMachineRuntime,
            SafetyManagerRuntime safetyManagerRuntime,
            SessionTimelineRecorder sessionTimelineRecorder,
            BufferedEventUploader bufferedEventUploader,
            RuntimeEndpointConfig endpointConfig
    ) {
        this(
                new DefaultRuntimeController(
                        orchestrationClient,
                        protocolCache,
                        sensorBridge,
                        physiologicalStateEngine,
                        therapeuticStateMachineRuntime,
                        safetyManagerRuntime,
                        sessionTimelineRecorder,
                        new ProtocolDefinitionMapper(),
                        new RuntimePayloadMapper(),
                        bufferedEventUploader
                ),
                sensorBridge,
                bufferedEventUploader,
                endpointConfig,
                new DefaultRuntimeOutputChannel(),
                Executors.newSingleThreadScheduledExecutor()
        );
    }

    /**
     * Null endpoint config or output channel are replaced with defaults. The controller is used at
     * once and the scheduler later, so neither may be null.
     */
    DefaultRuntimeHost(
            DefaultRuntimeController runtimeController,
            SensorBridge sensorBridge,
            BufferedEventUploader bufferedEventUploader,
            RuntimeEndpointConfig endpointConfig,
            DefaultRuntimeOutputChannel outputChannel,
            ScheduledExecutorService scheduler
    ) {
        this.runtimeController = runtimeController;
        this.sensorBridge = sensorBridge;
        this.bufferedEventUploader = bufferedEventUploader;
        this.endpointConfig = endpointConfig == null
                ? new RuntimeEndpointConfig(null, "unspecified", false)
                : endpointConfig;
        this.outputChannel = outputChannel == null ? new DefaultRuntimeOutputChannel() : outputChannel;
        this.scheduler = scheduler;
        // Registering here means every controller-side state change republishes a snapshot without
        // waiting for a host call.
        this.runtimeController.setStateListener(new DefaultRuntimeController.StateListener() {
            @Override
            public void onRuntimeStateChanged() {
                publishSnapshot();
            }
        });
    }

    /**
     * If the controller throws IOException, the flags stay unset, so the host remains
     * uninitialized and startSession keeps throwing.
     */
    @Override
    public synchronized void initialize(long nowMs, String protocolId) throws IOException {
        runtimeController.initialize(nowMs, protocolId);
        endpointReachable = true;
        initialized = true;
        publishSnapshot();
    }

    /**
     * If the controller's startSession throws, active stays false and no loop is scheduled; the
     * error reaches the caller.
     */
    @Override
    public synchronized void startSession(
            String sessionId,
            Integer plannedDurationMinutes,
            String protocolId
    ) throws IOException {
        ensureInitialized();
        runtimeController.startSession(sessionId, plannedDurationMinutes, protocolId);
        active = true;
        // safeRefresh swallows failures, so the session still starts when the endpoint is
        // unreachable, with endpointReachable false in the snapshot.
        safeRefresh();
        scheduleRefresh();
        publishSnapshot();
    }

    /**
     * Takes no lock. Samples reach the bridge only when it is a LegacyDecodedSensorBridge; any
     * other bridge type drops them here.
     */
    @Override
    public void onSensorSample(Map<String, ? extends Number> values, long timestampMs) {
        if (sensorBridge instanceof LegacyDecodedSensorBridge) {
            ((LegacyDecodedSensorBridge) sensorBridge).onDecodedValues(values, timestampMs);
        }
    }

    @Override
    public void onConnectionChanged(DeviceConnectionState connectionState) {
        if (!(sensorBridge instanceof LegacyDecodedSensorBridge)) {
            return;
        }
        LegacyDecodedSensorBridge bridge = (LegacyDecodedSensorBridge) sensorBridge;
        // CONNECTING maps to attach, CONNECTED to connect and DEGRADED to no-data; every other
        // state is handled as a disconnect with the last reason.
        switch (connectionState.getConnectionState()) {
            case CONNECTING:
                bridge.onDeviceAttached();
                break;
            case CONNECTED:
                bridge.onDeviceConnected();
                break;
            case DEGRADED:
                bridge.onNoData();
                break;
            default:
                bridge.onDeviceDisconnected(connectionState.getLastDisconnectReason());
                break;
        }
    }

    /**
     * Runs a refresh on demand, without checking initialized or active.
     */
    @Override
    public synchronized void refreshRuntimePayload() {
        safeRefresh();
    }

    @Override
    public synchronized void pause() {
        // Before initialize, pause and resume do nothing and publish nothing.
        if (!initialized) {
            return;
        }
        // The snapshot reports paused when either this flag or the controller's own paused state
        // is set.
        paused = true;
        runtimeController.onPause();
        publishSnapshot();
    }

    @Override
    public synchronized void resume() {
        if (!initialized) {
            return;
        }
        paused = false;
        runtimeController.onResume();
        // An idle host does not contact the endpoint on resume; an active one refreshes at once
        // instead of waiting for the loop.
        if (active) {
            safeRefresh();
        }
        publishSnapshot();
    }

    @Override
    public synchronized SessionSummary stopSession(String sessionId) {
        // Cleared first so the loop stops refreshing even when ending the session fails.
        active = false;
        try {
            SessionSummary summary = runtimeController.endSession(sessionId);
            publishSnapshot();
            return summary;
        } catch (IOException e) {
            Timber.w(e, "Runtime host end session fell back to local summary only");
            SessionSummary summary = runtimeController.getCurrentInstructionSet() == null
                    ? null
                    : runtimeController.endSessionFallback(sessionId);
            publishSnapshot();
            return summary;
        }
    }

    @Override
    public synchronized void shutdown() {
        active = false;
        // shutdownNow cancels the loop. The final snapshot goes out before clear, so current
        // listeners see active false before they are dropped along with the latest snapshot.
        scheduler.shutdownNow();
        publishSnapshot();
        outputChannel.clear();
    }

    @Override
    public RuntimeInstructionSet getCurrentInstructionSet() {
        return runtimeController.getCurrentInstructionSet();
    }

    @Override
    public RuntimeOutputChannel getOutputChannel() {
        return outputChannel;
    }

    /**
     * Reads the flag without taking the host lock.
     */
    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isOfflineMode() {
        return runtimeController.isOfflineMode();
    }

    public long getRefreshCadenceMs() {
        return refreshCadenceMs;
    }

    /**
     * Example: a cadence of 3 s gives max(9 s, 15 s) = 15 s, and a cadence of 10 s gives 30 s.
     */
    public boolean isRuntimePayloadStale(long nowMs) {
        if (lastRefreshSuccessAtMs <= 0L) {
            return false;
        }
        long staleThreshold = Math.max(refreshCadenceMs * STALE_MULTIPLIER, DEFAULT_REFRESH_MS * STALE_MULTIPLIER);
        return (nowMs - lastRefreshSuccessAtMs) > staleThreshold;
    }

    /**
     * The first run waits the current cadence; after that, runs are 3 s apart. Each run refreshes
     * only when the cadence has passed since the last attempt, so with a 10 s cadence the wakeups
     * at 3, 6 and 9 s skip and the one at about 12 s refreshes.
     */
    private void scheduleRefresh() {
        if (refreshLoopScheduled) {
            return;
        }
        refreshLoopScheduled = true;
        scheduler.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        // Locks on the host so a loop refresh never interleaves with a lifecycle
                        // call that changes the same fields.
                        synchronized (DefaultRuntimeHost.this) {
                            long nowMs = System.currentTimeMillis();
                            if (active && (nowMs - lastRefreshAttemptAtMs) >= refreshCadenceMs) {
                                safeRefresh();
                            }
                        }
                    }
                },
                refreshCadenceMs,
                MIN_REFRESH_MS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * The attempt time is stamped before the call, so a failed refresh also delays the loop's next
     * try by a full cadence; the cadence itself only changes on success.
     */
    private void safeRefresh() {
        try {
            lastRefreshAttemptAtMs = System.currentTimeMillis();
            runtimeController.refreshRuntime();
            lastRefreshSuccessAtMs = System.currentTimeMillis();
            endpointReachable = true;
            long recommendedRefreshMs = runtimeController.getRecommendedRefreshMs();
            // Examples: a recommendation of 0 or less gives 5 s, 1 s is raised to 3 s, and 8 s
            // stays 8 s.
            refreshCadenceMs = Math.max(MIN_REFRESH_MS, recommendedRefreshMs <= 0L ? DEFAULT_REFRESH_MS : recommendedRefreshMs);
            publishSnapshot();
        } catch (IOException e) {
            endpointReachable = false;
            Timber.w(e, "Runtime host refresh failed; controller remains in cached/offline mode");
            publishSnapshot();
        } catch (RuntimeException e) {
            endpointReachable = false;
            Timber.w(e, "Runtime host refresh failed unexpectedly");
            publishSnapshot();
        }
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Runtime host not initialized");
        }
    }

    /**
     * Each call reads fresh state from the controller and bridge; a null bridge is reported as
     * disconnected.
     */
    private void publishSnapshot() {
        RuntimeInstructionSet instructionSet = runtimeController.getCurrentInstructionSet();
        DeviceConnectionState connectionState = sensorBridge == null
                ? DeviceConnectionState.disconnected()
                : sensorBridge.getCurrentConnectionState();
        PhysiologicalState physiologicalState = runtimeController.getCurrentPhysiologicalState();
        TherapeuticState therapeuticState = runtimeController.getCurrentTherapeuticState();
        SafetyStatus safetyStatus = runtimeController.getCurrentSafetyStatus();

        Map<String, Object> signalHealthSummary = buildSignalHealthSummary(physiologicalState, connectionState);
        RuntimeTherapeuticSnapshot therapeuticSnapshot = new RuntimeTherapeuticSnapshot(
                therapeuticState,
                safetyStatus,
                instructionSet,
                signalHealthSummary,
                instructionSet != null && instructionSet.isGroundingMode()
        );

        RuntimeAppStatusSnapshot appStatusSnapshot = new RuntimeAppStatusSnapshot(
                active,
                paused || runtimeController.isPaused(),
                runtimeController.isOfflineMode(),
                isRuntimePayloadStale(System.currentTimeMillis()),
                endpointConfig.isValid(),
                endpointReachable,
                runtimeController.isOfflineMode(),
                bufferedEventUploader == null ? 0 : bufferedEventUploader.pendingCount(),
                lastRefreshSuccessAtMs,
                connectionState,
                endpointConfig.getSource(),
                endpointConfig.getOrchestrationBaseUrl()
        );

        outputChannel.publish(new RuntimeOutputSnapshot(
                therapeuticSnapshot,
                appStatusSnapshot,
                System.currentTimeMillis()
        ));
    }

    /**
     * Returns an empty map when both inputs are null. The LinkedHashMap keeps keys in insertion
     * order, and the signal family collections are stored as their toString text.
     */
    private static Map<String, Object> buildSignalHealthSummary(
            PhysiologicalState physiologicalState,
            DeviceConnectionState connectionState
    ) {
        Map<String, Object> summary = new LinkedHashMap<String, Object>();
        if (physiologicalState != null) {
            summary.put("confidence_score", physiologicalState.getConfidenceScore());
            summary.put("overall_signal_health", physiologicalState.getOverallSignalHealth());
            summary.put("stress_index", physiologicalState.getStressIndex());
            summary.put("regulation_score", physiologicalState.getRegulationScore());
            summary.put("relaxation_index", physiologicalState.getRelaxationIndex());
            summary.put("heart_rate", physiologicalState.getHeartRate());
            summary.put("hrv", physiologicalState.getHrv());
            summary.put("gsr_level", physiologicalState.getGsrLevel());
            summary.put("respiration_rate", physiologicalState.getRespirationRate());
            summary.put("available_families", physiologicalState.getAvailableSignalFamilies().toString());
            summary.put("missing_families", physiologicalState.getMissingSignalFamilies().toString());
        }
        if (connectionState != null) {
            summary.put("connection_state", connectionState.getConnectionState().name());
            summary.put("last_frame_at_ms", connectionState.getLastFrameAtMs());
        }
        return summary;
    }
}
