/*
 * Value object that bundles one set of runtime instructions: a session state map, therapeutic and
 * safety state, guidance and interaction modes, visual and audio intensity levels, a grounding
 * switch and three string references. The constructor normalizes its inputs, turning a null map
 * into an empty one and null modes into NONE. After that every field is final and the map view
 * rejects writes. equals and hashCode cover all eleven fields, so instances can be compared by
 * value and used as hash keys.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class RuntimeInstructionSet {
    /**
     * Read-only view over a private copy of the caller's map. The copy keeps the source's
     * insertion order, and later edits to the source map do not show here. Values are not copied,
     * so a mutable value stays shared with the caller.
     */
    private final Map<String, Object> sessionState;
    private final TherapeuticState therapeuticState;
    private final SafetyStatus safetyStatus;
    private final GuidanceMode guidanceMode;
    /**
     * Both intensity levels are stored as given, with no range check. equals compares them with
     * Double.compare, so NaN matches NaN while 0.0 and -0.0 differ.
     */
    private final double visualIntensityLevel;
    private final double audioIntensityLevel;
    private final boolean groundingMode;
    private final InteractionMode interactionMode;
    private final String vrPayloadRef;
    private final String commandRef;
    private final String cacheVersion;

    public RuntimeInstructionSet(Map<String, Object> sessionState,
                                 TherapeuticState therapeuticState,
                                 SafetyStatus safetyStatus,
                                 GuidanceMode guidanceMode,
                                 double visualIntensityLevel,
                                 double audioIntensityLevel,
                                 boolean groundingMode,
                                 InteractionMode interactionMode,
                                 String vrPayloadRef,
                                 String commandRef,
                                 String cacheVersion) {
        this.sessionState = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(sessionState == null ? Collections.<String, Object>emptyMap() : sessionState));
        this.therapeuticState = therapeuticState;
        this.safetyStatus = safetyStatus;
        // Null becomes NONE, so an instance built with a null mode equals one built with
        // GuidanceMode.NONE when everything else matches, and getGuidanceMode never returns null.
        this.guidanceMode = guidanceMode == null ? GuidanceMode.NONE : guidanceMode;
        this.visualIntensityLevel = visualIntensityLevel;
        this.audioIntensityLevel = audioIntensityLevel;
        this.groundingMode = groundingMode;
        // Same null-to-NONE rule as guidanceMode, so getInteractionMode never returns null.
        this.interactionMode = interactionMode == null ? InteractionMode.NONE : interactionMode;
        this.vrPayloadRef = vrPayloadRef;
        this.commandRef = commandRef;
        this.cacheVersion = cacheVersion;
    }

    public Map<String, Object> getSessionState() { return sessionState; }
    public TherapeuticState getTherapeuticState() { return therapeuticState; }
    public SafetyStatus getSafetyStatus() { return safetyStatus; }
    public GuidanceMode getGuidanceMode() { return guidanceMode; }
    public double getVisualIntensityLevel() { return visualIntensityLevel; }
    public double getAudioIntensityLevel() { return audioIntensityLevel; }
    public boolean isGroundingMode() { return groundingMode; }
    public InteractionMode getInteractionMode() { return interactionMode; }
    public String getVrPayloadRef() { return vrPayloadRef; }
    public String getCommandRef() { return commandRef; }
    public String getCacheVersion() { return cacheVersion; }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RuntimeInstructionSet)) return false;
        RuntimeInstructionSet that = (RuntimeInstructionSet) o;
        // Enum fields are compared with == because each constant is a single instance.
        // therapeuticState and safetyStatus are compared through their own equals methods.
        return Double.compare(that.visualIntensityLevel, visualIntensityLevel) == 0 &&
                Double.compare(that.audioIntensityLevel, audioIntensityLevel) == 0 &&
                groundingMode == that.groundingMode &&
                Objects.equals(sessionState, that.sessionState) &&
                Objects.equals(therapeuticState, that.therapeuticState) &&
                Objects.equals(safetyStatus, that.safetyStatus) &&
                guidanceMode == that.guidanceMode &&
                interactionMode == that.interactionMode &&
                Objects.equals(vrPayloadRef, that.vrPayloadRef) &&
                Objects.equals(commandRef, that.commandRef) &&
                Objects.equals(cacheVersion, that.cacheVersion);
    }

    @Override public int hashCode() {
        // Objects.hash boxes the doubles, and Double.hashCode agrees with the Double.compare test
        // in equals, so equal instances hash alike.
        return Objects.hash(sessionState, therapeuticState, safetyStatus, guidanceMode, visualIntensityLevel, audioIntensityLevel, groundingMode, interactionMode, vrPayloadRef, commandRef, cacheVersion);
    }

    public enum GuidanceMode { NONE, WAITING, CALMING, BREATHING, CHALLENGE, RECOVERY, GROUNDING, CLOSING }
    public enum InteractionMode { NONE, PASSIVE, GUIDED, CHALLENGE, PAUSED }
}
