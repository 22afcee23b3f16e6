/*
 * Carries a runtime contract as received: a version string, a cursor string and nine maps. The
 * maps cover session state, physiological targets, thresholds, VR environment, visual and audio
 * controls, guidance, safety rules and progression rules. The constructor copies every map into a
 * read-only, insertion-ordered map, so the object cannot be altered through its getters or by
 * later edits to the caller's maps. The two strings are kept as passed and may be null.
 */
package com.prirono.bio2.runtime.orchestration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runtime contract payload.
 */
public final class RuntimePayload {

    private final String version;
    private final Map<String, Object> sessionState;
    private final Map<String, Object> physiologicalTargets;
    private final Map<String, Object> thresholds;
    private final Map<String, Object> vrEnvironment;
    private final Map<String, Object> visualControls;
    private final Map<String, Object> audioControls;
    private final Map<String, Object> guidance;
    private final Map<String, Object> safetyRules;
    private final Map<String, Object> progressionRules;
    /**
     * Position token stored as passed; nothing here reads or checks it.
     */
    private final String cursor;

    public RuntimePayload(
            String version,
            Map<String, Object> sessionState,
            Map<String, Object> physiologicalTargets,
            Map<String, Object> thresholds,
            Map<String, Object> vrEnvironment,
            Map<String, Object> visualControls,
            Map<String, Object> audioControls,
            Map<String, Object> guidance,
            Map<String, Object> safetyRules,
            Map<String, Object> progressionRules,
            String cursor
    ) {
        this.version = version;
        // Each map goes through immutableMap, so a null argument yields an empty map and the
        // getters never return null for these nine fields.
        this.sessionState = immutableMap(sessionState);
        this.physiologicalTargets = immutableMap(physiologicalTargets);
        this.thresholds = immutableMap(thresholds);
        this.vrEnvironment = immutableMap(vrEnvironment);
        this.visualControls = immutableMap(visualControls);
        this.audioControls = immutableMap(audioControls);
        this.guidance = immutableMap(guidance);
        this.safetyRules = immutableMap(safetyRules);
        this.progressionRules = immutableMap(progressionRules);
        this.cursor = cursor;
    }

    private static Map<String, Object> immutableMap(Map<String, Object> map) {
        // new LinkedHashMap copies entries only; a value that is itself a mutable collection stays
        // shared with whoever built it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map == null ? Collections.<String, Object>emptyMap() : map));
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Object> getSessionState() {
        return sessionState;
    }

    public Map<String, Object> getPhysiologicalTargets() {
        return physiologicalTargets;
    }

    public Map<String, Object> getThresholds() {
        return thresholds;
    }

    public Map<String, Object> getVrEnvironment() {
        return vrEnvironment;
    }

    public Map<String, Object> getVisualControls() {
        return visualControls;
    }

    public Map<String, Object> getAudioControls() {
        return audioControls;
    }

    public Map<String, Object> getGuidance() {
        return guidance;
    }

    public Map<String, Object> getSafetyRules() {
        return safetyRules;
    }

    public Map<String, Object> getProgressionRules() {
        return progressionRules;
    }

    public String getCursor() {
        return cursor;
    }
}
