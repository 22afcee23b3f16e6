/*
 * Turns a backend RuntimePayload, the current TherapeuticState and the SafetyStatus into a
 * RuntimeInstructionSet. Without a payload, map builds a fixed conservative set. With one, it
 * copies the session state, environment and version, and derives guidance mode, visual and audio
 * intensity, the grounding flag and the interaction mode from loosely typed payload maps. A safety
 * status that requires grounding overrides the payload's guidance and intensities, and offline
 * always forces PAUSED.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.RuntimeInstructionSet;
import com.prirono.bio2.runtime.model.RuntimeInstructionSet.GuidanceMode;
import com.prirono.bio2.runtime.model.RuntimeInstructionSet.InteractionMode;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Maps backend runtime payloads into safe structured runtime instructions.
 */
public final class RuntimePayloadMapper {

    public RuntimeInstructionSet map(RuntimePayload runtimePayload,
                                     TherapeuticState state,
                                     SafetyStatus safetyStatus,
                                     boolean offline,
                                     boolean usedCachedFallback) {
        // With no payload: empty session state, GROUNDING guidance, 0.10 visual and 0.20 audio
        // intensity, grounding flagged true, PAUSED when offline and PASSIVE otherwise, and no
        // environment or version. The source tag only distinguishes a cached fallback from having
        // no runtime at all.
        if (runtimePayload == null) {
            return new RuntimeInstructionSet(
                    Collections.<String, Object>emptyMap(),
                    state,
                    safetyStatus,
                    GuidanceMode.GROUNDING,
                    0.10d,
                    0.20d,
                    true,
                    offline ? InteractionMode.PAUSED : InteractionMode.PASSIVE,
                    null,
                    usedCachedFallback ? "cached-runtime" : "no-runtime",
                    null
            );
        }

        // A null safety status counts as not requiring grounding.
        boolean groundingRequired = safetyStatus != null && safetyStatus.isGroundingRequired();
        // Grounding pins the intensities to the same 0.10 and 0.20 used when there is no payload.
        // Otherwise each intensity comes from its controls map's "intensity" entry, defaulting to
        // 0.35 and 0.40.
        return new RuntimeInstructionSet(
                runtimePayload.getSessionState(),
                state,
                safetyStatus,
                guidanceMode(runtimePayload.getGuidance(), state, groundingRequired),
                groundingRequired ? 0.10d : numericValue(runtimePayload.getVisualControls(), "intensity", 0.35d),
                groundingRequired ? 0.20d : numericValue(runtimePayload.getAudioControls(), "intensity", 0.40d),
                groundingRequired,
                offline ? InteractionMode.PAUSED : interactionMode(runtimePayload.getSessionState()),
                runtimePayload.getVrEnvironment().toString(),
                usedCachedFallback ? "cached-runtime" : "live-runtime",
                runtimePayload.getVersion()
        );
    }

    /**
     * Precedence runs grounding first, then the guidance map's "mode", then the state name. The
     * mode is trimmed and upper-cased, so "  breathing " gives BREATHING. An unrecognised mode
     * such as "focus" falls through to the state mapping, and a null state gives WAITING.
     */
    private static GuidanceMode guidanceMode(Map<String, Object> guidance,
                                             TherapeuticState state,
                                             boolean groundingRequired) {
        if (groundingRequired) {
            return GuidanceMode.GROUNDING;
        }
        Object rawMode = guidance == null ? null : guidance.get("mode");
        if (rawMode != null) {
            String value = String.valueOf(rawMode).trim().toUpperCase(Locale.ROOT);
            if ("WAITING".equals(value)) {
                return GuidanceMode.WAITING;
            }
            if ("CALMING".equals(value)) {
                return GuidanceMode.CALMING;
            }
            if ("BREATHING".equals(value)) {
                return GuidanceMode.BREATHING;
            }
            if ("CHALLENGE".equals(value)) {
                return GuidanceMode.CHALLENGE;
            }
            if ("RECOVERY".equals(value)) {
                return GuidanceMode.RECOVERY;
            }
            if ("CLOSING".equals(value)) {
                return GuidanceMode.CLOSING;
            }
        }
        if (state == null) {
            return GuidanceMode.WAITING;
        }
        // Any state name not listed maps to CALMING.
        switch (state.getStateName()) {
            case REGULATION:
            case BASELINE:
                return GuidanceMode.BREATHING;
            case CHALLENGE:
                return GuidanceMode.CHALLENGE;
            case RECOVERY:
                return GuidanceMode.RECOVERY;
            case COOLDOWN:
            case SESSION_END:
                return GuidanceMode.CLOSING;
            default:
                return GuidanceMode.CALMING;
        }
    }

    /**
     * Matches "interaction_mode" case-insensitively after trimming. A missing or unrecognised
     * value gives GUIDED, so "paused" gives PAUSED while "active" gives GUIDED.
     */
    private static InteractionMode interactionMode(Map<String, Object> sessionState) {
        Object raw = sessionState == null ? null : sessionState.get("interaction_mode");
        if (raw == null) {
            return InteractionMode.GUIDED;
        }
        String value = String.valueOf(raw).trim().toUpperCase(Locale.ROOT);
        if ("PASSIVE".equals(value)) {
            return InteractionMode.PASSIVE;
        }
        if ("CHALLENGE".equals(value)) {
            return InteractionMode.CHALLENGE;
        }
        if ("PAUSED".equals(value)) {
            return InteractionMode.PAUSED;
        }
        return InteractionMode.GUIDED;
    }

    /**
     * Number values convert directly, and anything else is parsed from its string form. For
     * example, "0.5" gives 0.5, while "high", a missing key or a null map give the fallback.
     */
    private static double numericValue(Map<String, Object> source, String key, double fallback) {
        if (source == null) {
            return fallback;
        }
        Object raw = source.get(key);
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue();
        }
        if (raw != null) {
            try {
                return Double.parseDouble(String.valueOf(raw));
            } catch (NumberFormatException ignored) {
                // Unparseable values use the fallback.
            }
        }
        return fallback;
    }
}
