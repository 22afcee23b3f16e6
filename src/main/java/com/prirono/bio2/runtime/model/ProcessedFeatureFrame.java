/*
 * Immutable record of features extracted over one time window, bounded by start and end
 * milliseconds and labeled with a frame id. It holds optional measures per signal (heart rate,
 * inter-beat interval, short-term HRV, respiration, GSR level and slope, temperature), plus
 * arousal and calm proxies, a required confidence value and the signal families that were active.
 * Every field takes part in value equality and hashing, including frameId, so two frames over the
 * same window with different ids are not equal.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class ProcessedFeatureFrame {
    /**
     * Kept as given; may be null, and equals() compares it with Objects.equals.
     */
    private final String frameId;
    /**
     * The constructor does not check that windowStartMs is at most windowEndMs; both are stored as
     * passed.
     */
    private final long windowStartMs;
    private final long windowEndMs;
    /**
     * Each boxed Double below is null when that measure is absent; null and 0.0 are unequal under
     * equals().
     */
    private final Double heartRate;
    private final Double ibiMs;
    private final Double hrvShortTerm;
    private final Double respirationRate;
    private final String respirationPhase;
    private final Double gsrLevel;
    private final Double gsrSlope;
    private final Double temperatureLevel;
    private final Double arousalProxy;
    private final Double calmProxy;
    /**
     * Primitive, so always set; stored as passed with no clamping to any range.
     */
    private final double featureConfidence;
    /**
     * Copied into a LinkedHashSet and wrapped read-only; null becomes an empty set.
     */
    private final Set<SensorFrame.SensorFamily> activeSignalFamilies;

    public ProcessedFeatureFrame(
            String frameId,
            long windowStartMs,
            long windowEndMs,
            Double heartRate,
            Double ibiMs,
            Double hrvShortTerm,
            Double respirationRate,
            String respirationPhase,
            Double gsrLevel,
            Double gsrSlope,
            Double temperatureLevel,
            Double arousalProxy,
            Double calmProxy,
            double featureConfidence,
            Set<SensorFrame.SensorFamily> activeSignalFamilies) {
        this.frameId = frameId;
        this.windowStartMs = windowStartMs;
        this.windowEndMs = windowEndMs;
        this.heartRate = heartRate;
        this.ibiMs = ibiMs;
        this.hrvShortTerm = hrvShortTerm;
        this.respirationRate = respirationRate;
        this.respirationPhase = respirationPhase;
        this.gsrLevel = gsrLevel;
        this.gsrSlope = gsrSlope;
        this.temperatureLevel = temperatureLevel;
        this.arousalProxy = arousalProxy;
        this.calmProxy = calmProxy;
        this.featureConfidence = featureConfidence;
        this.activeSignalFamilies = Collections.unmodifiableSet(new LinkedHashSet<>(
                activeSignalFamilies != null ? activeSignalFamilies : Collections.<SensorFrame.SensorFamily>emptySet()));
    }

    public String getFrameId() {
        return frameId;
    }

    public long getWindowStartMs() {
        return windowStartMs;
    }

    public long getWindowEndMs() {
        return windowEndMs;
    }

    public Double getHeartRate() {
        return heartRate;
    }

    public Double getIbiMs() {
        return ibiMs;
    }

    public Double getHrvShortTerm() {
        return hrvShortTerm;
    }

    public Double getRespirationRate() {
        return respirationRate;
    }

    public String getRespirationPhase() {
        return respirationPhase;
    }

    public Double getGsrLevel() {
        return gsrLevel;
    }

    public Double getGsrSlope() {
        return gsrSlope;
    }

    public Double getTemperatureLevel() {
        return temperatureLevel;
    }

    public Double getArousalProxy() {
        return arousalProxy;
    }

    public Double getCalmProxy() {
        return calmProxy;
    }

    public double getFeatureConfidence() {
        return featureConfidence;
    }

    /**
     * Read-only view; mutation attempts throw UnsupportedOperationException.
     */
    public Set<SensorFrame.SensorFamily> getActiveSignalFamilies() {
        return activeSignalFamilies;
    }

    /**
     * Longs compare with ==, featureConfidence with Double.compare so NaN equals NaN, and boxed
     * fields with Objects.equals, which treats two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProcessedFeatureFrame)) {
            return false;
        }
        ProcessedFeatureFrame that = (ProcessedFeatureFrame) other;
        // Cheap primitive comparisons run first; the && chain stops at the first mismatch.
        return windowStartMs == that.windowStartMs
                && windowEndMs == that.windowEndMs
                && Double.compare(featureConfidence, that.featureConfidence) == 0
                && Objects.equals(frameId, that.frameId)
                && Objects.equals(heartRate, that.heartRate)
                && Objects.equals(ibiMs, that.ibiMs)
                && Objects.equals(hrvShortTerm, that.hrvShortTerm)
                && Objects.equals(respirationRate, that.respirationRate)
                && Objects.equals(respirationPhase, that.respirationPhase)
                && Objects.equals(gsrLevel, that.gsrLevel)
                && Objects.equals(gsrSlope, that.gsrSlope)
                && Objects.equals(temperatureLevel, that.temperatureLevel)
                && Objects.equals(arousalProxy, that.arousalProxy)
                && Objects.equals(calmProxy, that.calmProxy)
                && Objects.equals(activeSignalFamilies, that.activeSignalFamilies);
    }

    /**
     * Hashes the same fifteen fields that equals() compares, so equal frames always get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                frameId,
                windowStartMs,
                windowEndMs,
                heartRate,
                ibiMs,
                hrvShortTerm,
                respirationRate,
                respirationPhase,
                gsrLevel,
                gsrSlope,
                temperatureLevel,
                arousalProxy,
                calmProxy,
                featureConfidence,
                activeSignalFamilies);
    }
}
