/*
 * Record of one safety assessment: a level, a set of active flags, a free-text trigger reason and
 * eight booleans for signal loss, low confidence, disconnect, stale payload, resource degradation,
 * grounding, backend sync and therapist review. normal() yields the baseline: level NORMAL, no
 * flags and every boolean false. The constructor neither derives the booleans from activeFlags nor
 * the reverse, so the two views agree only if the caller builds them to. equals and hashCode cover
 * all eleven fields.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class SafetyStatus {
    private final SafetyLevel safetyLevel;
    private final Set<SafetyFlag> activeFlags;
    private final String triggerReason;
    private final boolean signalLossActive;
    private final boolean lowConfidenceActive;
    private final boolean disconnectActive;
    private final boolean stalePayloadActive;
    private final boolean resourceDegradationActive;
    private final boolean groundingRequired;
    private final boolean backendSyncRequired;
    private final boolean therapistReviewFlag;

    public SafetyStatus(SafetyLevel safetyLevel, Set<SafetyFlag> activeFlags, String triggerReason,
                        boolean signalLossActive, boolean lowConfidenceActive, boolean disconnectActive,
                        boolean stalePayloadActive, boolean resourceDegradationActive,
                        boolean groundingRequired, boolean backendSyncRequired, boolean therapistReviewFlag) {
        // A null level defaults to NORMAL, so getSafetyLevel never returns null.
        this.safetyLevel = safetyLevel == null ? SafetyLevel.NORMAL : safetyLevel;
        // Copied into a LinkedHashSet, which drops duplicates and keeps first-seen order, then
        // wrapped read-only; a null set becomes empty. Set equality ignores order, so
        // {SIGNAL_LOSS, DISCONNECT} equals {DISCONNECT, SIGNAL_LOSS}.
        this.activeFlags = Collections.unmodifiableSet(new LinkedHashSet<SafetyFlag>(activeFlags == null ? Collections.<SafetyFlag>emptySet() : activeFlags));
        // Stored as given and may be null. It takes part in equals, so two statuses that differ
        // only in reason text are unequal.
        this.triggerReason = triggerReason;
        this.signalLossActive = signalLossActive;
        this.lowConfidenceActive = lowConfidenceActive;
        this.disconnectActive = disconnectActive;
        this.stalePayloadActive = stalePayloadActive;
        this.resourceDegradationActive = resourceDegradationActive;
        this.groundingRequired = groundingRequired;
        this.backendSyncRequired = backendSyncRequired;
        this.therapistReviewFlag = therapistReviewFlag;
    }

    public static SafetyStatus normal() {
        // Returns a new instance on each call. Its trigger reason is the literal "normal", so it
        // equals a hand-built NORMAL status only if that status uses the same text.
        return new SafetyStatus(SafetyLevel.NORMAL, Collections.<SafetyFlag>emptySet(), "normal", false, false, false, false, false, false, false, false);
    }

    public SafetyLevel getSafetyLevel() { return safetyLevel; }
    public Set<SafetyFlag> getActiveFlags() { return activeFlags; }
    public String getTriggerReason() { return triggerReason; }
    public boolean isSignalLossActive() { return signalLossActive; }
    public boolean isLowConfidenceActive() { return lowConfidenceActive; }
    public boolean isDisconnectActive() { return disconnectActive; }
    public boolean isStalePayloadActive() { return stalePayloadActive; }
    public boolean isResourceDegradationActive() { return resourceDegradationActive; }
    public boolean isGroundingRequired() { return groundingRequired; }
    public boolean isBackendSyncRequired() { return backendSyncRequired; }
    public boolean isTherapistReviewFlag() { return therapistReviewFlag; }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SafetyStatus)) return false;
        SafetyStatus that = (SafetyStatus) o;
        return signalLossActive == that.signalLossActive &&
                lowConfidenceActive == that.lowConfidenceActive &&
                disconnectActive == that.disconnectActive &&
                stalePayloadActive == that.stalePayloadActive &&
                resourceDegradationActive == that.resourceDegradationActive &&
                groundingRequired == that.groundingRequired &&
                backendSyncRequired == that.backendSyncRequired &&
                therapistReviewFlag == that.therapistReviewFlag &&
                safetyLevel == that.safetyLevel &&
                Objects.equals(activeFlags, that.activeFlags) &&
                Objects.equals(triggerReason, that.triggerReason);
    }

    @Override public int hashCode() {
        return Objects.hash(safetyLevel, activeFlags, triggerReason, signalLossActive, lowConfidenceActive, disconnectActive, stalePayloadActive, resourceDegradationActive, groundingRequired, backendSyncRequired, therapistReviewFlag);
    }

    /**
     * Constant order sets ordinal() and compareTo, so inserting or moving a constant changes both.
     */
    public enum SafetyLevel { NORMAL, CAUTION, GROUNDING, SAFETY_MODE }
    public enum SafetyFlag { SIGNAL_LOSS, LOW_CONFIDENCE, DISCONNECT, STALE_PAYLOAD, RESOURCE_DEGRADATION, EXTREME_INSTABILITY, APP_PAUSED }
}
