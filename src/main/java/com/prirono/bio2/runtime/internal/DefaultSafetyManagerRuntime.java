/*
 * Maps the physiological state, signal quality, connection state and runtime conditions to a
 * SafetyStatus with one of four levels. Every condition that holds adds a flag, but the level and
 * trigger reason come from the first matching tier: signal loss or disconnect gives GROUNDING,
 * extreme instability or resource degradation gives SAFETY_MODE, low confidence, a stale payload
 * or a pause gives CAUTION, and otherwise the status is normal. A change is logged only when the
 * result differs from the previous status by equals.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.SignalQualityFrame;
import com.prirono.bio2.runtime.service.SafetyManagerRuntime;

import java.util.LinkedHashSet;
import java.util.Set;

import timber.log.Timber;

public final class DefaultSafetyManagerRuntime implements SafetyManagerRuntime {
    @Override
    public SafetyStatus evaluate(
            PhysiologicalState physiologicalState,
            SignalQualityFrame qualityFrame,
            DeviceConnectionState connectionState,
            boolean staleRuntimePayload,
            boolean appPaused,
            boolean localResourceDegradation,
            SafetyStatus previous
    ) {
        // Insertion order keeps the logged flags in a fixed order.
        Set<SafetyStatus.SafetyFlag> flags = new LinkedHashSet<SafetyStatus.SafetyFlag>();
        // Only DISCONNECTED counts; a null connection state is not treated as a disconnect.
        boolean disconnect = connectionState != null
                && connectionState.getConnectionState() == DeviceConnectionState.ConnectionState.DISCONNECTED;
        // Signal loss includes a disconnect, so a disconnect always sets both flags.
        boolean signalLoss = disconnect
                || (qualityFrame != null && qualityFrame.getQualityLabel() == SignalQualityFrame.QualityLabel.LOST);
        // Example: a confidence of 0.30 is low, while 0.35 is not; a POOR quality label counts as
        // low confidence on its own.
        boolean lowConfidence = (physiologicalState != null && physiologicalState.getConfidenceScore() < 0.35d)
                || (qualityFrame != null && qualityFrame.getQualityLabel() == SignalQualityFrame.QualityLabel.POOR);
        // Both conditions must hold: stress 0.95 with signal health 0.4 triggers it, while stress
        // 0.94 or health 0.5 does not.
        boolean repeatedInstability = physiologicalState != null
                && physiologicalState.getStressIndex() >= 0.95d
                && physiologicalState.getOverallSignalHealth() < 0.5d;
        if (signalLoss) {
            flags.add(SafetyStatus.SafetyFlag.SIGNAL_LOSS);
        }
        if (disconnect) {
            flags.add(SafetyStatus.SafetyFlag.DISCONNECT);
        }
        if (lowConfidence) {
            flags.add(SafetyStatus.SafetyFlag.LOW_CONFIDENCE);
        }
        if (staleRuntimePayload) {
            flags.add(SafetyStatus.SafetyFlag.STALE_PAYLOAD);
        }
        if (localResourceDegradation) {
            flags.add(SafetyStatus.SafetyFlag.RESOURCE_DEGRADATION);
        }
        if (repeatedInstability) {
            flags.add(SafetyStatus.SafetyFlag.EXTREME_INSTABILITY);
        }
        if (appPaused) {
            flags.add(SafetyStatus.SafetyFlag.APP_PAUSED);
        }

        SafetyStatus next;
        // A disconnect wins the reason over plain signal loss. The last three arguments are all
        // true in the two upper tiers.
        if (signalLoss || disconnect) {
            next = new SafetyStatus(
                    SafetyStatus.SafetyLevel.GROUNDING,
                    flags,
                    disconnect ? "device_disconnect" : "signal_loss",
                    signalLoss,
                    lowConfidence,
                    disconnect,
                    staleRuntimePayload,
                    localResourceDegradation,
                    true,
                    true,
                    true
            );
        } else if (repeatedInstability || localResourceDegradation) {
            next = new SafetyStatus(
                    SafetyStatus.SafetyLevel.SAFETY_MODE,
                    flags,
                    repeatedInstability ? "extreme_instability" : "resource_degradation",
                    signalLoss,
                    lowConfidence,
                    disconnect,
                    staleRuntimePayload,
                    localResourceDegradation,
                    true,
                    true,
                    true
            );
        } else if (lowConfidence || staleRuntimePayload || appPaused) {
            next = new SafetyStatus(
                    SafetyStatus.SafetyLevel.CAUTION,
                    flags,
                    lowConfidence ? "low_confidence" : staleRuntimePayload ? "stale_payload" : "app_paused",
                    signalLoss,
                    lowConfidence,
                    disconnect,
                    staleRuntimePayload,
                    localResourceDegradation,
                    appPaused,
                    staleRuntimePayload,
                    false
            );
        } else {
            next = SafetyStatus.normal();
        }

        // A null previous status always logs.
        if (previous == null || !previous.equals(next)) {
            Timber.i(
                    "Runtime safety updated: level=%s flags=%s reason=%s",
                    next.getSafetyLevel(),
                    next.getActiveFlags(),
                    next.getTriggerReason()
            );
        }
        return next;
    }
}
