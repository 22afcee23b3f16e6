/*
 * Immutable value object for what a presentation should convey: an intent category, a guidance
 * emphasis, intensity levels for stimulation, motion and audio, and two flags. The constructor
 * replaces each null enum argument with a default, so every getter returns a non-null value. The
 * object has no setters, so once built it cannot change.
 */
package com.prirono.bio2.runtime.presentation.model;

public final class RuntimePresentationIntent {
    public enum IntentCategory {
        PREPARATION,
        CALM_REGULATION,
        CHALLENGE_ACTIVE,
        RECOVERY_SUPPORT,
        REWARD_SUPPORT,
        GROUNDING_MODE,
        SAFETY_DEESCALATION,
        PAUSED_SESSION,
        SESSION_COMPLETE,
        SIGNAL_UNAVAILABLE,
        OFFLINE_SAFE_MODE
    }

    /**
     * One scale shared by three fields: stimulation, motion and audio intensity. NONE is the value
     * each of them takes when null is passed to the constructor.
     */
    public enum IntensityCategory {
        NONE,
        LOW,
        MEDIUM,
        HIGH
    }

    public enum GuidanceEmphasis {
        NONE,
        SETTLING,
        BREATHING,
        FOCUS,
        RECOVERY,
        CLOSING
    }

    private final IntentCategory intentCategory;
    private final IntensityCategory stimulationCategory;
    private final GuidanceEmphasis guidanceEmphasis;
    private final IntensityCategory motionIntensityCategory;
    private final IntensityCategory audioIntensityCategory;
    private final boolean groundingRecommended;
    private final boolean runtimeWarningVisible;

    /**
     * Null defaults: the intent falls back to PREPARATION, and guidance and each intensity fall
     * back to NONE. For example, the arguments (null, HIGH, null, null, LOW, false, true) give
     * PREPARATION, HIGH, NONE, NONE, LOW. The two booleans are stored as passed.
     */
    public RuntimePresentationIntent(
            IntentCategory intentCategory,
            IntensityCategory stimulationCategory,
            GuidanceEmphasis guidanceEmphasis,
            IntensityCategory motionIntensityCategory,
            IntensityCategory audioIntensityCategory,
            boolean groundingRecommended,
            boolean runtimeWarningVisible
    ) {
        this.intentCategory = intentCategory == null ? IntentCategory.PREPARATION : intentCategory;
        this.stimulationCategory = stimulationCategory == null ? IntensityCategory.NONE : stimulationCategory;
        this.guidanceEmphasis = guidanceEmphasis == null ? GuidanceEmphasis.NONE : guidanceEmphasis;
        this.motionIntensityCategory = motionIntensityCategory == null ? IntensityCategory.NONE : motionIntensityCategory;
        this.audioIntensityCategory = audioIntensityCategory == null ? IntensityCategory.NONE : audioIntensityCategory;
        this.groundingRecommended = groundingRecommended;
        this.runtimeWarningVisible = runtimeWarningVisible;
    }

    public IntentCategory getIntentCategory() {
        return intentCategory;
    }

    public IntensityCategory getStimulationCategory() {
        return stimulationCategory;
    }

    public GuidanceEmphasis getGuidanceEmphasis() {
        return guidanceEmphasis;
    }

    public IntensityCategory getMotionIntensityCategory() {
        return motionIntensityCategory;
    }

    public IntensityCategory getAudioIntensityCategory() {
        return audioIntensityCategory;
    }

    public boolean isGroundingRecommended() {
        return groundingRecommended;
    }

    public boolean isRuntimeWarningVisible() {
        return runtimeWarningVisible;
    }
}
