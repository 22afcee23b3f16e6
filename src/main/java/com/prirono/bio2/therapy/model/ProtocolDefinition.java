/*
 * Value holder for a protocol: id, name, total duration in seconds, the signal names it uses and
 * its list of phases; null lists become unmodifiable empty lists.
 */
package com.prirono.bio2.therapy.model;

import java.util.Collections;
import java.util.List;

/**
 * Represents a therapy protocol definition.
 * A protocol defines a sequence of phases with specific signal targets and durations.
 */
public class ProtocolDefinition {
    private final String protocolId;
    private final String name;
    private final int durationSeconds;
    private final List<String> activeSignals;
    /**
     * Phase order is the order of the list passed in.
     */
    private final List<PhaseDefinition> phases;

    public ProtocolDefinition(String protocolId, String name, int durationSeconds, List<String> activeSignals, List<PhaseDefinition> phases) {
        this.protocolId = protocolId;
        this.name = name;
        this.durationSeconds = durationSeconds;
        // Non-null lists are kept by reference, not copied, so changes the caller makes later show
        // through the getters.
        this.activeSignals = activeSignals != null ? activeSignals : Collections.emptyList();
        this.phases = phases != null ? phases : Collections.emptyList();
    }

    public String getProtocolId() {
        return protocolId;
    }

    public String getName() {
        return name;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public List<String> getActiveSignals() {
        return activeSignals;
    }

    public List<PhaseDefinition> getPhases() {
        return phases;
    }
}
