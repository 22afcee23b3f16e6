/*
 * Value holder for one protocol phase, read through getters; a null signal list or target map
 * becomes an empty collection so callers can iterate without null checks.
 */
package com.prirono.bio2.therapy.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines a single phase within a therapy protocol.
 */
public class PhaseDefinition {
    private final String phaseId;
    private final String phaseType;
    private final int durationSeconds;
    private final List<String> activeSignals;
    /**
     * Target values as doubles keyed by string.
     */
    private final Map<String, Double> targets;

    public PhaseDefinition(String phaseId, String phaseType, int durationSeconds, List<String> activeSignals, Map<String, Double> targets) {
        this.phaseId = phaseId;
        this.phaseType = phaseType;
        this.durationSeconds = durationSeconds;
        // A non-null list is stored by reference, not copied, so later changes by the caller show
        // through getActiveSignals; the empty fallback cannot be modified.
        this.activeSignals = activeSignals != null ? activeSignals : Collections.emptyList();
        // Same rule for targets: a given map is shared by reference, the empty fallback is
        // unmodifiable.
        this.targets = targets != null ? targets : Collections.emptyMap();
    }

    public String getPhaseId() {
        return phaseId;
    }

    public String getPhaseType() {
        return phaseType;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public List<String> getActiveSignals() {
        return activeSignals;
    }

    public Map<String, Double> getTargets() {
        return targets;
    }
}
