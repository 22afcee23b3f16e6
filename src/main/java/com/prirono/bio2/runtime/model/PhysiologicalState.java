/*
 * Immutable physiological reading at one timestamp, joining optional raw vitals (heart rate, HRV,
 * respiration, GSR) with always-present derived scores and the sensor families that were or were
 * not available. Boxed Double fields use null for "not measured", while the six index and score
 * fields are primitives and are set to 0 by empty(). Value equality and hashing cover every field,
 * so two states built from the same inputs compare equal and hash alike.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class PhysiologicalState {
    private final long timestampMs;
    /**
     * Nullable: null stands for a missing measurement and is kept distinct from 0, which equals()
     * also respects.
     */
    private final Double heartRate;
    private final Double hrv;
    private final Double respirationRate;
    private final String respirationPhase;
    private final Double gsrLevel;
    /**
     * These score fields are primitive and can't be null, so a zero from empty() can't be told
     * apart from a real zero score by type alone.
     */
    private final double stressIndex;
    private final double relaxationIndex;
    private final double arousalTrend;
    private final double regulationScore;
    private final double confidenceScore;
    private final double overallSignalHealth;
    /**
     * Copied and wrapped read-only at construction; a null argument becomes an empty set.
     */
    private final Set<SensorFrame.SensorFamily> availableSignalFamilies;
    private final Set<SensorFrame.SensorFamily> missingSignalFamilies;

    public PhysiologicalState(
            long timestampMs,
            Double heartRate,
            Double hrv,
            Double respirationRate,
            String respirationPhase,
            Double gsrLevel,
            double stressIndex,
            double relaxationIndex,
            double arousalTrend,
            double regulationScore,
            double confidenceScore,
            double overallSignalHealth,
            Set<SensorFrame.SensorFamily> availableSignalFamilies,
            Set<SensorFrame.SensorFamily> missingSignalFamilies) {
        this.timestampMs = timestampMs;
        this.heartRate = heartRate;
        this.hrv = hrv;
        this.respirationRate = respirationRate;
        this.respirationPhase = respirationPhase;
        this.gsrLevel = gsrLevel;
        this.stressIndex = stressIndex;
        this.relaxationIndex = relaxationIndex;
        this.arousalTrend = arousalTrend;
        this.regulationScore = regulationScore;
        this.confidenceScore = confidenceScore;
        this.overallSignalHealth = overallSignalHealth;
        this.availableSignalFamilies = Collections.unmodifiableSet(new LinkedHashSet<>(
                availableSignalFamilies != null ? availableSignalFamilies : Collections.<SensorFrame.SensorFamily>emptySet()));
        this.missingSignalFamilies = Collections.unmodifiableSet(new LinkedHashSet<>(
                missingSignalFamilies != null ? missingSignalFamilies : Collections.<SensorFrame.SensorFamily>emptySet()));
    }

    /**
     * Placeholder for a moment with no data: all vitals null, phase "unknown", all scores 0 and
     * both family sets empty, at the given timestamp.
     */
    public static PhysiologicalState empty(long timestampMs) {
        return new PhysiologicalState(
                timestampMs,
                null,
                null,
                null,
                "unknown",
                null,
                0d,
                0d,
                0d,
                0d,
                0d,
                0d,
                Collections.<SensorFrame.SensorFamily>emptySet(),
                Collections.<SensorFrame.SensorFamily>emptySet());
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public Double getHeartRate() {
        return heartRate;
    }

    public Double getHrv() {
        return hrv;
    }

    public Double getRespirationRate() {
        return respirationRate;
    }

    /**
     * Free text; empty() sets "unknown", but the constructor keeps any value, including null.
     */
    public String getRespirationPhase() {
        return respirationPhase;
    }

    public Double getGsrLevel() {
        return gsrLevel;
    }

    public double getStressIndex() {
        return stressIndex;
    }

    public double getRelaxationIndex() {
        return relaxationIndex;
    }

    public double getArousalTrend() {
        return arousalTrend;
    }

    public double getRegulationScore() {
        return regulationScore;
    }

    public double getConfidenceScore() {
        return confidenceScore;
    }

    public double getOverallSignalHealth() {
        return overallSignalHealth;
    }

    /**
     * Returns the read-only copy; callers that try to add or remove get
     * UnsupportedOperationException.
     */
    public Set<SensorFrame.SensorFamily> getAvailableSignalFamilies() {
        return availableSignalFamilies;
    }

    public Set<SensorFrame.SensorFamily> getMissingSignalFamilies() {
        return missingSignalFamilies;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
     * Double.equals used by Objects.equals on the boxed fields, so primitive and boxed fields
     * follow one rule. Set comparison ignores iteration order.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PhysiologicalState)) {
            return false;
        }
        PhysiologicalState that = (PhysiologicalState) other;
        return timestampMs == that.timestampMs
                && Double.compare(stressIndex, that.stressIndex) == 0
                && Double.compare(relaxationIndex, that.relaxationIndex) == 0
                && Double.compare(arousalTrend, that.arousalTrend) == 0
                && Double.compare(regulationScore, that.regulationScore) == 0
                && Double.compare(confidenceScore, that.confidenceScore) == 0
                && Double.compare(overallSignalHealth, that.overallSignalHealth) == 0
                && Objects.equals(heartRate, that.heartRate)
                && Objects.equals(hrv, that.hrv)
                && Objects.equals(respirationRate, that.respirationRate)
                && Objects.equals(respirationPhase, that.respirationPhase)
                && Objects.equals(gsrLevel, that.gsrLevel)
                && Objects.equals(availableSignalFamilies, that.availableSignalFamilies)
                && Objects.equals(missingSignalFamilies, that.missingSignalFamilies);
    }

    /**
     * Objects.hash boxes each primitive and hashes the same fourteen fields equals() compares,
     * keeping equal states on equal hashes; changing one method without the other breaks
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                timestampMs,
                heartRate,
                hrv,
                respirationRate,
                respirationPhase,
                gsrLevel,
                stressIndex,
                relaxationIndex,
                arousalTrend,
                regulationScore,
                confidenceScore,
                overallSignalHealth,
                availableSignalFamilies,
                missingSignalFamilies);
    }
}
