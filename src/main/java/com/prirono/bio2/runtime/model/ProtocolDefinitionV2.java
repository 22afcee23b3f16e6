/*
 * Immutable description of a protocol: id, version, optional patient number, active signal
 * families, several open-ended rule and target maps keyed by string, a VR mode hint, content
 * references, a polling period and a freshness deadline. The family set and every map are copied
 * at construction, so a caller can reuse or change its inputs without altering the protocol.
 * isExpired() turns the freshness deadline into a yes or no for a given clock reading, and value
 * equality covers every field.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ProtocolDefinitionV2 {
    private final String protocolId;
    private final String protocolVersion;
    private final Integer patientNumber;
    /**
     * Copied into a LinkedHashSet and wrapped read-only; null becomes an empty set.
     */
    private final Set<SensorFrame.SensorFamily> activeSignalFamilies;
    /**
     * These maps hold untyped values; readers must cast and handle absent keys themselves.
     */
    private final Map<String, Object> physiologicalTargets;
    private final Map<String, Object> thresholds;
    private final Map<String, Object> guidanceRules;
    private final Map<String, Object> safetyRules;
    private final Map<String, Object> progressionRules;
    /**
     * Free text, stored as given and possibly null.
     */
    private final String vrModeHint;
    private final Map<String, Object> contentRefs;
    /**
     * Stored as passed; the constructor applies no minimum.
     */
    private final long pollingPolicyMs;
    /**
     * Time in ms after which the payload counts as stale; zero or less disables expiry, as
     * isExpired() shows.
     */
    private final long payloadFreshUntilMs;

    public ProtocolDefinitionV2(
            String protocolId,
            String protocolVersion,
            Integer patientNumber,
            Set<SensorFrame.SensorFamily> activeSignalFamilies,
            Map<String, Object> physiologicalTargets,
            Map<String, Object> thresholds,
            Map<String, Object> guidanceRules,
            Map<String, Object> safetyRules,
            Map<String, Object> progressionRules,
            String vrModeHint,
            Map<String, Object> contentRefs,
            long pollingPolicyMs,
            long payloadFreshUntilMs) {
        this.protocolId = protocolId;
        this.protocolVersion = protocolVersion;
        this.patientNumber = patientNumber;
        this.activeSignalFamilies = Collections.unmodifiableSet(new LinkedHashSet<>(
                activeSignalFamilies != null ? activeSignalFamilies : Collections.<SensorFrame.SensorFamily>emptySet()));
        this.physiologicalTargets = immutableMap(physiologicalTargets);
        this.thresholds = immutableMap(thresholds);
        this.guidanceRules = immutableMap(guidanceRules);
        this.safetyRules = immutableMap(safetyRules);
        this.progressionRules = immutableMap(progressionRules);
        this.vrModeHint = vrModeHint;
        this.contentRefs = immutableMap(contentRefs);
        this.pollingPolicyMs = pollingPolicyMs;
        this.payloadFreshUntilMs = payloadFreshUntilMs;
    }

    /**
     * Shallow copy: entries go into a new LinkedHashMap that keeps insertion order, but the values
     * themselves are shared, so a nested mutable value can still change from outside. Null input
     * yields an empty read-only map.
     */
    private static Map<String, Object> immutableMap(Map<String, Object> source) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(source != null ? source : Collections.<String, Object>emptyMap()));
    }

    public String getProtocolId() {
        return protocolId;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public Integer getPatientNumber() {
        return patientNumber;
    }

    public Set<SensorFrame.SensorFamily> getActiveSignalFamilies() {
        return activeSignalFamilies;
    }

    public Map<String, Object> getPhysiologicalTargets() {
        return physiologicalTargets;
    }

    public Map<String, Object> getThresholds() {
        return thresholds;
    }

    public Map<String, Object> getGuidanceRules() {
        return guidanceRules;
    }

    public Map<String, Object> getSafetyRules() {
        return safetyRules;
    }

    public Map<String, Object> getProgressionRules() {
        return progressionRules;
    }

    public String getVrModeHint() {
        return vrModeHint;
    }

    public Map<String, Object> getContentRefs() {
        return contentRefs;
    }

    public long getPollingPolicyMs() {
        return pollingPolicyMs;
    }

    public long getPayloadFreshUntilMs() {
        return payloadFreshUntilMs;
    }

    /**
     * A deadline of 0 or below never expires. Otherwise expiry is strict: with a deadline of 1000,
     * now 1000 is still fresh and now 1001 is expired.
     */
    public boolean isExpired(long nowMs) {
        return payloadFreshUntilMs > 0L && nowMs > payloadFreshUntilMs;
    }

    /**
     * Maps and sets compare by content, not order, so two protocols built from the same entries
     * inserted in a different order are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProtocolDefinitionV2)) {
            return false;
        }
        ProtocolDefinitionV2 that = (ProtocolDefinitionV2) other;
        return pollingPolicyMs == that.pollingPolicyMs
                && payloadFreshUntilMs == that.payloadFreshUntilMs
                && Objects.equals(protocolId, that.protocolId)
                && Objects.equals(protocolVersion, that.protocolVersion)
                && Objects.equals(patientNumber, that.patientNumber)
                && Objects.equals(activeSignalFamilies, that.activeSignalFamilies)
                && Objects.equals(physiologicalTargets, that.physiologicalTargets)
                && Objects.equals(thresholds, that.thresholds)
                && Objects.equals(guidanceRules, that.guidanceRules)
                && Objects.equals(safetyRules, that.safetyRules)
                && Objects.equals(progressionRules, that.progressionRules)
                && Objects.equals(vrModeHint, that.vrModeHint)
                && Objects.equals(contentRefs, that.contentRefs);
    }

    /**
     * Hashes the same thirteen fields equals() checks; map and set hashes depend only on content.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                protocolId,
                protocolVersion,
                patientNumber,
                activeSignalFamilies,
                physiologicalTargets,
                thresholds,
                guidanceRules,
                safetyRules,
                progressionRules,
                vrModeHint,
                contentRefs,
                pollingPolicyMs,
                payloadFreshUntilMs);
    }
}
