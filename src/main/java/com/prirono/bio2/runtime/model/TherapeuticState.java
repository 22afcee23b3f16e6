/*
 * Holds an immutable snapshot of a therapeutic session's state. It records which stage is active,
 * why and when it was entered, the phase and protocol step ids, and the numeric and boolean
 * settings that go with it. Snapshots are built through the constructor or initial(), read through
 * getters, and compared by value, so two snapshots with the same fields are equal and hash alike.
 * Nothing changes a snapshot after construction, so a new state always means a new object.
 */
package com.prirono.bio2.runtime.model;

import java.util.Objects;

public final class TherapeuticState {

    /**
     * The thirteen stage names a snapshot can carry; INIT also serves as the fallback when the
     * constructor gets no name.
     */
    public enum StateName {
        INIT,
        CONNECTING,
        CALIBRATION,
        BASELINE,
        REGULATION,
        CHALLENGE,
        RECOVERY,
        REWARD,
        COOLDOWN,
        PAUSED,
        SIGNAL_LOST,
        SAFETY_MODE,
        SESSION_END
    }

    private final StateName stateName;
    private final String stateReason;
    /**
     * Time the state was entered, in milliseconds; initial() sets it to 0.
     */
    private final long enteredAtMs;
    private final String currentPhaseId;
    private final String currentProtocolStepId;
    private final double requiredConfidenceLevel;
    private final double stimulationLevel;
    private final boolean challengeAllowed;
    private final boolean groundingActive;
    private final int transitionPriority;

    public TherapeuticState(
            StateName stateName,
            String stateReason,
            long enteredAtMs,
            String currentPhaseId,
            String currentProtocolStepId,
            double requiredConfidenceLevel,
            double stimulationLevel,
            boolean challengeAllowed,
            boolean groundingActive,
            int transitionPriority
    ) {
        // A null name becomes INIT, so getStateName never returns null; the other reference fields
        // are kept as given and may be null.
        this.stateName = stateName == null ? StateName.INIT : stateName;
        this.stateReason = stateReason;
        this.enteredAtMs = enteredAtMs;
        this.currentPhaseId = currentPhaseId;
        this.currentProtocolStepId = currentProtocolStepId;
        this.requiredConfidenceLevel = requiredConfidenceLevel;
        this.stimulationLevel = stimulationLevel;
        this.challengeAllowed = challengeAllowed;
        this.groundingActive = groundingActive;
        this.transitionPriority = transitionPriority;
    }

    /**
     * Starting snapshot: INIT with reason "initial", entry time 0, no phase or step id, both
     * levels 0.0, challenge and grounding off, priority 0. Two calls give objects that are equal
     * but not the same instance.
     */
    public static TherapeuticState initial() {
        return new TherapeuticState(
                StateName.INIT,
                "initial",
                0L,
                null,
                null,
                0.0d,
                0.0d,
                false,
                false,
                0
        );
    }

    public StateName getStateName() {
        return stateName;
    }

    public String getStateReason() {
        return stateReason;
    }

    public long getEnteredAtMs() {
        return enteredAtMs;
    }

    public String getCurrentPhaseId() {
        return currentPhaseId;
    }

    public String getCurrentProtocolStepId() {
        return currentProtocolStepId;
    }

    public double getRequiredConfidenceLevel() {
        return requiredConfidenceLevel;
    }

    public double getStimulationLevel() {
        return stimulationLevel;
    }

    public boolean isChallengeAllowed() {
        return challengeAllowed;
    }

    public boolean isGroundingActive() {
        return groundingActive;
    }

    public int getTransitionPriority() {
        return transitionPriority;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TherapeuticState)) {
            return false;
        }
        TherapeuticState that = (TherapeuticState) other;
        // Doubles are compared with Double.compare rather than ==, so NaN equals NaN and 0.0
        // differs from -0.0. This matches how Objects.hash boxes them in hashCode, which keeps
        // equal objects with equal hashes.
        return enteredAtMs == that.enteredAtMs
                && Double.compare(that.requiredConfidenceLevel, requiredConfidenceLevel) == 0
                && Double.compare(that.stimulationLevel, stimulationLevel) == 0
                && challengeAllowed == that.challengeAllowed
                && groundingActive == that.groundingActive
                && transitionPriority == that.transitionPriority
                && stateName == that.stateName
                && Objects.equals(stateReason, that.stateReason)
                && Objects.equals(currentPhaseId, that.currentPhaseId)
                && Objects.equals(currentProtocolStepId, that.currentProtocolStepId);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares; a field added to one must be added to
        // the other.
        return Objects.hash(
                stateName,
                stateReason,
                enteredAtMs,
                currentPhaseId,
                currentProtocolStepId,
                requiredConfidenceLevel,
                stimulationLevel,
                challengeAllowed,
                groundingActive,
                transitionPriority
        );
    }
}
