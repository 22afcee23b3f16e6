/*
 * Immutable view of signal quality for display: a text label plus four scores. The label defaults
 * to "unknown" when null. Each score is a boxed Double, so a score can be null and is kept as
 * null. No range is enforced on any score, so callers must unbox with a null check.
 */
package com.prirono.bio2.runtime.presentation.model;

public final class SignalHealthViewModel {
    private final String qualityLabel;
    private final Double confidenceScore;
    private final Double overallSignalHealth;
    private final Double stressIndex;
    private final Double regulationScore;

    public SignalHealthViewModel(
            String qualityLabel,
            Double confidenceScore,
            Double overallSignalHealth,
            Double stressIndex,
            Double regulationScore
    ) {
        this.qualityLabel = qualityLabel == null ? "unknown" : qualityLabel;
        this.confidenceScore = confidenceScore;
        this.overallSignalHealth = overallSignalHealth;
        this.stressIndex = stressIndex;
        this.regulationScore = regulationScore;
    }

    public String getQualityLabel() {
        return qualityLabel;
    }

    public Double getConfidenceScore() {
        return confidenceScore;
    }

    public Double getOverallSignalHealth() {
        return overallSignalHealth;
    }

    public Double getStressIndex() {
        return stressIndex;
    }

    public Double getRegulationScore() {
        return regulationScore;
    }
}
