/*
 * Holds one therapeutic reading: state, safety status, the instruction set in force, a signal
 * health summary and whether grounding is active. References are stored as given and may be null,
 * and only the summary map is copied. Without equals or hashCode, instances compare by identity.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RuntimeTherapeuticSnapshot {
    private final TherapeuticState therapeuticState;
    private final SafetyStatus safetyStatus;
    private final RuntimeInstructionSet instructionSet;
    private final Map<String, Object> signalHealthSummary;
    private final boolean groundingActive;

    public RuntimeTherapeuticSnapshot(TherapeuticState therapeuticState,
                                      SafetyStatus safetyStatus,
                                      RuntimeInstructionSet instructionSet,
                                      Map<String, Object> signalHealthSummary,
                                      boolean groundingActive) {
        this.therapeuticState = therapeuticState;
        this.safetyStatus = safetyStatus;
        this.instructionSet = instructionSet;
        // A null summary becomes an empty map. Otherwise the summary is copied shallowly, keeping
        // its order, and wrapped read-only, so the caller's later edits do not reach it.
        this.signalHealthSummary = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(signalHealthSummary == null ? Collections.<String, Object>emptyMap() : signalHealthSummary));
        this.groundingActive = groundingActive;
    }

    public TherapeuticState getTherapeuticState() { return therapeuticState; }
    public SafetyStatus getSafetyStatus() { return safetyStatus; }
    public RuntimeInstructionSet getInstructionSet() { return instructionSet; }
    public Map<String, Object> getSignalHealthSummary() { return signalHealthSummary; }
    public boolean isGroundingActive() { return groundingActive; }
}
