package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.ProtocolDefinitionV2;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.model.TherapeuticState.StateName;
import com.prirono.bio2.runtime.service.TherapeuticStateMachineRuntime;

import java.util.Locale;

import timber.log.Timber;

/**
 * Connecting until the device first connects, calibration until the signal is confident, a
 * baseline until a protocol is loaded, then regulation. Safety mode, signal loss and offline mode
 * (paused) take over while their cause lasts, in that order; then the machine returns to where
 * signal and protocol put it. A new state is made only when the state name changes, so its entered
 * time is the time of that change and an unchanged state compares equal to the previous one.
 */
public final class DefaultTherapeuticStateMachineRuntime implements TherapeuticStateMachineRuntime {
    /** The confidence below which DefaultSafetyManagerRuntime flags low confidence. */
    private static final double REQUIRED_CONFIDENCE = 0.35d;
    /** Grounding and active intensities as RuntimePayloadMapper uses them for visuals. */
    private static final double GROUNDING_STIMULATION = 0.10d;
    private static final double ACTIVE_STIMULATION = 0.35d;

    private TherapeuticState currentState = TherapeuticState.initial();
    private boolean deviceSeen;

    @Override
    public synchronized TherapeuticState transition(
            PhysiologicalState physiologicalState,
            SafetyStatus safetyStatus,
            ProtocolDefinitionV2 protocol,
            DeviceConnectionState connectionState,
            long sessionElapsedMs,
            boolean offlineMode,
            boolean protocolLoaded
    ) {
        // DEGRADED still delivers frames, so it counts as connected.
        boolean connected = connectionState != null
                && (connectionState.getConnectionState() == DeviceConnectionState.ConnectionState.CONNECTED
                || connectionState.getConnectionState() == DeviceConnectionState.ConnectionState.DEGRADED);
        deviceSeen |= connected;

        StateName next;
        String reason;
        if (safetyStatus != null && safetyStatus.getSafetyLevel() == SafetyStatus.SafetyLevel.SAFETY_MODE) {
            next = StateName.SAFETY_MODE;
            reason = safetyStatus.getTriggerReason();
        } else if (!deviceSeen) {
            next = StateName.CONNECTING;
            reason = "awaiting_device";
        } else if (!connected) {
            next = StateName.SIGNAL_LOST;
            reason = "device_disconnect";
        } else if (safetyStatus != null && safetyStatus.isSignalLossActive()) {
            next = StateName.SIGNAL_LOST;
            reason = "signal_loss";
        } else if (offlineMode) {
            next = StateName.PAUSED;
            reason = "offline_mode";
        } else if (physiologicalState == null || physiologicalState.getConfidenceScore() < REQUIRED_CONFIDENCE) {
            next = StateName.CALIBRATION;
            reason = "low_confidence";
        } else if (!protocolLoaded || protocol == null) {
            next = StateName.BASELINE;
            reason = "awaiting_protocol";
        } else {
            next = StateName.REGULATION;
            reason = "protocol_active";
        }

        if (next != currentState.getStateName()) {
            boolean grounding = next == StateName.SAFETY_MODE || next == StateName.SIGNAL_LOST;
            boolean active = next == StateName.BASELINE || next == StateName.REGULATION;
            currentState = new TherapeuticState(
                    next,
                    reason,
                    sessionElapsedMs,
                    next.name().toLowerCase(Locale.ROOT),
                    protocol == null ? null : protocol.getProtocolVersion(),
                    REQUIRED_CONFIDENCE,
                    grounding ? GROUNDING_STIMULATION : active ? ACTIVE_STIMULATION : 0.0d,
                    next == StateName.REGULATION,
                    grounding,
                    next == StateName.SAFETY_MODE ? 3 : next == StateName.SIGNAL_LOST ? 2 : next == StateName.PAUSED ? 1 : 0
            );
            Timber.i("Therapeutic state: %s (%s)", next, reason);
        }
        return currentState;
    }

    @Override
    public synchronized TherapeuticState getCurrentState() {
        return currentState;
    }
}
