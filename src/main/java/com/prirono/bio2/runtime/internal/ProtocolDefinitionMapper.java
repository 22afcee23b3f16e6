/*
 * Assembles a ProtocolDefinitionV2 from three optional payloads and a context id, replacing each
 * absent payload with empty maps or defaults. Session-start bootstrap values take precedence when
 * choosing signal families, VR mode, polling period and freshness. Runtime and patient bootstrap
 * values serve as fallbacks. The runtime payload's target, threshold, guidance, safety and
 * progression maps pass through as they are. Environment, control and patient bootstrap maps are
 * gathered into one device context map. Loosely typed values go through helpers that fall back to
 * defaults instead of throwing.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.ProtocolDefinitionV2;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.orchestration.PatientBootstrapPayload;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ProtocolDefinitionMapper {
    public ProtocolDefinitionV2 map(SessionStartPayload sessionStartPayload,
                                    RuntimePayload runtimePayload,
                                    PatientBootstrapPayload patientBootstrapPayload,
                                    Integer protocolContextId) {
        Map<String, Object> bootstrap = sessionStartPayload == null ? Collections.<String, Object>emptyMap() : sessionStartPayload.getBootstrap();
        Map<String, Object> physiologicalTargets = runtimePayload == null ? Collections.<String, Object>emptyMap() : runtimePayload.getPhysiologicalTargets();
        Map<String, Object> thresholds = runtimePayload == null ? Collections.<String, Object>emptyMap() : runtimePayload.getThresholds();
        Map<String, Object> guidance = runtimePayload == null ? Collections.<String, Object>emptyMap() : runtimePayload.getGuidance();
        Map<String, Object> safetyRules = runtimePayload == null ? Collections.<String, Object>emptyMap() : runtimePayload.getSafetyRules();
        Map<String, Object> progressionRules = runtimePayload == null ? Collections.<String, Object>emptyMap() : runtimePayload.getProgressionRules();

        // Keys are added only for payloads that are present, so a missing payload leaves its keys
        // out rather than mapping them to null.
        LinkedHashMap<String, Object> deviceContext = new LinkedHashMap<>();
        if (runtimePayload != null) {
            deviceContext.put("vr_environment", runtimePayload.getVrEnvironment());
            deviceContext.put("visual_controls", runtimePayload.getVisualControls());
            deviceContext.put("audio_controls", runtimePayload.getAudioControls());
        }
        if (patientBootstrapPayload != null) {
            deviceContext.put("bootstrap", patientBootstrapPayload.getBootstrap());
            deviceContext.put("device_context", patientBootstrapPayload.getDeviceContext());
        }

        // Families come from active_signal_families, then sensor_families, then the patient
        // bootstrap's active_signal_families. The polling period prefers bootstrap
        // polling_policy_ms, then guidance polling_ms, then 1000. For example, the string "250"
        // yields 250 and "fast" yields 1000. Freshness defaults to 0. With no runtime payload the
        // version becomes "session-start".
        return new ProtocolDefinitionV2(
            sessionStartPayload == null ? null : sessionStartPayload.getRuntimeContractUrl(),
            runtimePayload == null ? "session-start" : runtimePayload.getVersion(),
            protocolContextId,
            parseSignalFamilies(firstNonNull(
                bootstrap.get("active_signal_families"),
                bootstrap.get("sensor_families"),
                patientBootstrapPayload == null ? null : patientBootstrapPayload.getBootstrap().get("active_signal_families")
            )),
            physiologicalTargets,
            thresholds,
            guidance,
            safetyRules,
            progressionRules,
            stringValue(firstNonNull(
                bootstrap.get("vr_mode"),
                bootstrap.get("vr_environment"),
                runtimePayload == null ? null : runtimePayload.getVrEnvironment().get("mode")
            )),
            deviceContext,
            longValue(firstNonNull(bootstrap.get("polling_policy_ms"), guidance.get("polling_ms"), 1_000L), 1_000L),
            longValue(firstNonNull(bootstrap.get("payload_fresh_until_ms"), 0L), 0L)
        );
    }

    /**
     * Returns null when every argument is null or none is given.
     */
    private static Object firstNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated, so 2.9 becomes 2. Strings must be plain integers: "2.5" or " 500"
     * fail to parse and return the fallback.
     */
    private static long longValue(Object value, long fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A non-collection value, such as a comma-separated string, yields an empty set. Duplicates
     * collapse, so ["ppg", "BVP"] gives {BVP}. Null items are skipped.
     */
    private static Set<SensorFrame.SensorFamily> parseSignalFamilies(Object value) {
        if (!(value instanceof Collection<?>)) {
            return Collections.emptySet();
        }
        Set<SensorFrame.SensorFamily> families = new LinkedHashSet<>();
        for (Object item : (Collection<?>) value) {
            SensorFrame.SensorFamily family = parseSignalFamily(item);
            if (family != null) {
                families.add(family);
            }
        }
        return families;
    }

    private static SensorFrame.SensorFamily parseSignalFamily(Object rawValue) {
        if (rawValue == null) {
            return null;
        }
        // Trimming and upper-casing with the root locale make " eda " match, whatever the device
        // language's case rules. Any unrecognised text maps to UNKNOWN, not null, so it is kept in
        // the set.
        String normalized = String.valueOf(rawValue).trim().toUpperCase(Locale.ROOT);
        if ("PPG".equals(normalized) || "BVP".equals(normalized) || "HEART_RATE".equals(normalized)) {
            return SensorFrame.SensorFamily.BVP;
        }
        if ("GSR".equals(normalized) || "EDA".equals(normalized)) {
            return SensorFrame.SensorFamily.GSR;
        }
        if ("RESP".equals(normalized) || "RESPIRATION".equals(normalized)) {
            return SensorFrame.SensorFamily.RESPIRATION;
        }
        if ("TEMP".equals(normalized) || "TEMPERATURE".equals(normalized)) {
            return SensorFrame.SensorFamily.TEMPERATURE;
        }
        if ("IBI".equals(normalized) || "HRV".equals(normalized)) {
            return SensorFrame.SensorFamily.IBI;
        }
        if ("MULTI".equals(normalized)) {
            return SensorFrame.SensorFamily.MULTI;
        }
        return SensorFrame.SensorFamily.UNKNOWN;
    }
}
