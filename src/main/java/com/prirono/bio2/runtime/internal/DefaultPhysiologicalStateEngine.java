/*
 * Turns one raw sensor frame into a feature frame, then folds successive feature frames into a
 * running physiological state. processFeatures takes each measurement from the first channel key
 * present, maps signal quality to a fixed confidence and scales values onto zero to one by
 * dividing their magnitude by 100. updateState blends each value with the previous state by
 * exponential smoothing and derives arousal, HRV, stability and balance scores from the result.
 * The class keeps no state of its own; callers pass the previous result back in.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.ProcessedFeatureFrame;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SignalQualityFrame;
import com.prirono.bio2.runtime.service.PhysiologicalStateEngine;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class DefaultPhysiologicalStateEngine implements PhysiologicalStateEngine {
    @Override
    public ProcessedFeatureFrame processFeatures(SensorFrame frame, SignalQualityFrame signalQualityFrame) {
        // A null frame yields a placeholder with id missing-frame, zero times, unknown phase, zero
        // confidence and no active families instead of an exception.
        if (frame == null) {
            return new ProcessedFeatureFrame(
                    "missing-frame",
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    null,
                    "unknown",
                    null,
                    null,
                    null,
                    null,
                    null,
                    0.0,
                    Collections.emptySet()
            );
        }

        // Key order sets priority: if both heart_rate and hr are present, heart_rate wins.
        Double heartRate = firstPresent(frame, "heart_rate", "hr", "bpm");
        Double ibiMs = firstPresent(frame, "ibi_ms", "ibi");
        Double hrvShortTerm = firstPresent(frame, "hrv", "sdnn", "rmssd");
        Double respirationRate = firstPresent(frame, "respiration_rate", "rr");
        // Read from one key with no aliases; its sign picks the phase.
        Double respirationPhaseValue = frame.getChannelValues() == null
                ? null
                : frame.getChannelValues().get("respiration_phase");
        String respirationPhase = phaseFromValue(respirationPhaseValue);
        Double gsrLevel = firstPresent(frame, "gsr_level", "gsr", "eda");
        Double gsrSlope = firstPresent(frame, "gsr_slope");
        Double temperature = firstPresent(frame, "temperature");
        double confidence = qualityToConfidence(signalQualityFrame);

        // Heart rate 72 and GSR 40 give (0.72 + 0.40) / 2 = 0.56; with GSR missing the score is
        // 0.72 alone.
        double normalizedArousal = normalizedMean(heartRate, gsrLevel);
        double normalizedHrv = normalizedValue(hrvShortTerm);

        // Holds at most the single family this frame names; updateState marks every family not in
        // this set as stale.
        Set<SensorFrame.SensorFamily> activeFamilies = new LinkedHashSet<>();
        if (frame.getSensorFamily() != null) {
            activeFamilies.add(frame.getSensorFamily());
        }

        return new ProcessedFeatureFrame(
                frame.getFrameId(),
                frame.getMonotonicTimeMs(),
                frame.getMonotonicTimeMs(),
                heartRate,
                ibiMs,
                hrvShortTerm,
                respirationRate,
                respirationPhase,
                gsrLevel,
                gsrSlope,
                temperature,
                normalizedArousal,
                normalizedHrv,
                confidence,
                activeFamilies
        );
    }

    @Override
    public PhysiologicalState updateState(ProcessedFeatureFrame now, PhysiologicalState previous) {
        // A null frame leaves the state unchanged, or gives an empty state at time 0 when there is
        // no previous state.
        if (now == null) {
            return previous == null ? PhysiologicalState.empty(0L) : previous;
        }

        // On the first call, smoothing starts from PhysiologicalState.empty built with this
        // frame's window end.
        PhysiologicalState prior = previous == null ? PhysiologicalState.empty(now.getWindowEndMs()) : previous;
        Double smoothedHeartRate = smooth(prior.getHeartRate(), now.getHeartRate());
        Double smoothedHrv = smooth(prior.getHrv(), now.getHrvShortTerm());
        Double smoothedRespiration = smooth(prior.getRespirationRate(), now.getRespirationRate());
        Double smoothedGsr = smooth(prior.getGsrLevel(), now.getGsrLevel());

        // Confidence moves 35% toward the new frame: prior 0.9 and frame 0.3 give 0.585 + 0.105 =
        // 0.69.
        double smoothedConfidence = smoothDouble(prior.getConfidenceScore(), now.getFeatureConfidence(), 0.35);
        double normalizedArousal = clamp01(normalizedMean(smoothedHeartRate, smoothedGsr));
        double normalizedHrv = clamp01(normalizedValue(smoothedHrv));
        // Equal-weight mean of HRV, confidence and inverted arousal; HRV 0.5, confidence 0.69 and
        // arousal 0.56 give (0.5 + 0.69 + 0.44) / 3, about 0.54.
        double stability = clamp01((normalizedHrv + smoothedConfidence + (1.0 - normalizedArousal)) / 3.0);
        // Positive when arousal outweighs HRV and negative otherwise; both inputs already lie in
        // zero to one, so the clamp only guards the range.
        double balance = clampSigned(normalizedArousal - normalizedHrv);

        // Families absent from the current frame are reported as stale.
        Set<SensorFrame.SensorFamily> active = new LinkedHashSet<>(now.getActiveSignalFamilies());
        Set<SensorFrame.SensorFamily> stale = new LinkedHashSet<>();
        for (SensorFrame.SensorFamily family : SensorFrame.SensorFamily.values()) {
            if (!active.contains(family)) {
                stale.add(family);
            }
        }

        return new PhysiologicalState(
                now.getWindowEndMs(),
                smoothedHeartRate,
                smoothedHrv,
                smoothedRespiration,
                now.getRespirationPhase(),
                smoothedGsr,
                normalizedArousal,
                normalizedHrv,
                balance,
                stability,
                smoothedConfidence,
                clamp01(smoothedConfidence),
                active,
                stale
        );
    }

    /**
     * Returns the first non-null value in the order the keys are given, or null when the frame,
     * its channel map or every key is absent.
     */
    private static Double firstPresent(SensorFrame frame, String... keys) {
        if (frame == null || frame.getChannelValues() == null) {
            return null;
        }
        for (String key : keys) {
            Double value = frame.getChannelValues().get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String phaseFromValue(Double value) {
        if (value == null) {
            return "unknown";
        }
        // Zero counts as inhale; only strictly negative values are exhale.
        return value >= 0.0
                ? "inhale"
                : "exhale";
    }

    private static double qualityToConfidence(SignalQualityFrame signalQualityFrame) {
        if (signalQualityFrame == null) {
            return 0.0;
        }
        // GOOD, DEGRADED and POOR map to 0.9, 0.6 and 0.3; any other label gives 0.0, as does a
        // null quality frame.
        switch (signalQualityFrame.getQualityLabel()) {
            case GOOD:
                return 0.9;
            case DEGRADED:
                return 0.6;
            case POOR:
                return 0.3;
            default:
                return 0.0;
        }
    }

    // Exponential smoothing: 65% previous, 35% current.
    private static Double smooth(Double previous, Double current) {
        // A missing reading keeps the previous value rather than decaying it; previous 70 and
        // current 80 give 45.5 + 28 = 73.5.
        if (current == null) {
            return previous;
        }
        if (previous == null) {
            return current;
        }
        return previous * 0.65 + current * 0.35;
    }

    private static double smoothDouble(double previous, double current, double currentWeight) {
        return clamp01(previous * (1.0 - currentWeight) + current * currentWeight);
    }

    private static double normalizedMean(Double first, Double second) {
        double firstValue = normalizedValue(first);
        double secondValue = normalizedValue(second);
        // A single missing input is not averaged in as zero; the other value is returned alone.
        if (first == null && second == null) {
            return 0.0;
        }
        if (first == null) {
            return secondValue;
        }
        if (second == null) {
            return firstValue;
        }
        return clamp01((firstValue + secondValue) / 2.0);
    }

    private static double normalizedValue(Double value) {
        if (value == null) {
            return 0.0;
        }
        // Magnitude over 100, so -20 gives 0.2 and 150 is capped at 1.0.
        return clamp01(Math.abs(value) / 100.0);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double clampSigned(double value) {
        return Math.max(-1.0, Math.min(1.0, value));
    }
}
