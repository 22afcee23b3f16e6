/*
 * Describes the quality of one sensor channel frame: how fresh it is, whether continuity held,
 * four noise scores (artifact, dropout, saturation and motion), a confidence value and a summary
 * label. It links to a SensorFrame only through frameId and sensor family. Fields are final, and
 * equals and hashCode cover all ten.
 */
package com.prirono.bio2.runtime.model;

import java.util.Objects;

public final class SignalQualityFrame {
    private final String frameId;
    private final SensorFrame.SensorFamily sensorFamily;
    /**
     * No range or sign check is applied to freshnessMs or to any score field; each holds exactly
     * what the caller passed.
     */
    private final long freshnessMs;
    private final boolean continuityOk;
    private final double artifactScore;
    private final double dropoutScore;
    private final double saturationScore;
    private final double motionNoiseScore;
    private final double channelConfidence;
    private final QualityLabel qualityLabel;

    public SignalQualityFrame(String frameId, SensorFrame.SensorFamily sensorFamily, long freshnessMs,
                              boolean continuityOk, double artifactScore, double dropoutScore,
                              double saturationScore, double motionNoiseScore, double channelConfidence,
                              QualityLabel qualityLabel) {
        this.frameId = frameId;
        // A null family becomes UNKNOWN, matching SensorFrame's own fallback.
        this.sensorFamily = sensorFamily == null ? SensorFrame.SensorFamily.UNKNOWN : sensorFamily;
        this.freshnessMs = freshnessMs;
        this.continuityOk = continuityOk;
        this.artifactScore = artifactScore;
        this.dropoutScore = dropoutScore;
        this.saturationScore = saturationScore;
        this.motionNoiseScore = motionNoiseScore;
        this.channelConfidence = channelConfidence;
        // A null label falls back to POOR, not LOST or DEGRADED, so a frame built without a label
        // reads as poor quality and getQualityLabel never returns null.
        this.qualityLabel = qualityLabel == null ? QualityLabel.POOR : qualityLabel;
    }

    public String getFrameId() { return frameId; }
    public SensorFrame.SensorFamily getSensorFamily() { return sensorFamily; }
    public long getFreshnessMs() { return freshnessMs; }
    public boolean isContinuityOk() { return continuityOk; }
    public double getArtifactScore() { return artifactScore; }
    public double getDropoutScore() { return dropoutScore; }
    public double getSaturationScore() { return saturationScore; }
    public double getMotionNoiseScore() { return motionNoiseScore; }
    public double getChannelConfidence() { return channelConfidence; }
    public QualityLabel getQualityLabel() { return qualityLabel; }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SignalQualityFrame)) return false;
        SignalQualityFrame that = (SignalQualityFrame) o;
        // Doubles go through Double.compare, so NaN scores match each other and 0.0 differs from
        // -0.0. This matches how Objects.hash hashes the boxed values.
        return freshnessMs == that.freshnessMs && continuityOk == that.continuityOk &&
                Double.compare(that.artifactScore, artifactScore) == 0 && Double.compare(that.dropoutScore, dropoutScore) == 0 &&
                Double.compare(that.saturationScore, saturationScore) == 0 && Double.compare(that.motionNoiseScore, motionNoiseScore) == 0 &&
                Double.compare(that.channelConfidence, channelConfidence) == 0 && Objects.equals(frameId, that.frameId) &&
                sensorFamily == that.sensorFamily && qualityLabel == that.qualityLabel;
    }

    @Override public int hashCode() {
        return Objects.hash(frameId, sensorFamily, freshnessMs, continuityOk, artifactScore, dropoutScore, saturationScore, motionNoiseScore, channelConfidence, qualityLabel);
    }

    /**
     * Reordering the constants changes ordinal() and compareTo.
     */
    public enum QualityLabel { GOOD, DEGRADED, POOR, LOST }
}
