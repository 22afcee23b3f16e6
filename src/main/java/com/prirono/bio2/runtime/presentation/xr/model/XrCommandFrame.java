/*
 * Holds one immutable set of eight enum settings (intent, grounding, stimulation, motion, audio,
 * guidance, warning and session phase) that an XrCommandMapper returns and an XrCommandUpdate
 * carries. The constructor replaces each null argument with that enum's first-declared constant,
 * so every getter returns a non-null value and readers of a frame need no null checks.
 */
package com.prirono.bio2.runtime.presentation.xr.model;

/** Immutable XR-safe command frame; null arguments fall back to safe defaults. */
public final class XrCommandFrame {

    /**
     * The first constant, PREPARATION, is also the intent the constructor falls back to when null
     * is passed.
     */
    public enum XrIntentCategory {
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

    public enum GroundingMode {
        OFF,
        AVAILABLE,
        ACTIVE,
        REQUIRED
    }

    public enum StimulationLevel {
        NONE,
        LOW,
        MEDIUM,
        HIGH
    }

    public enum MotionLevel {
        STILL,
        GENTLE,
        ACTIVE
    }

    public enum AudioLevel {
        MUTED,
        SOFT,
        SUPPORTIVE,
        ENERGIZED
    }

    public enum GuidanceStrength {
        NONE,
        LIGHT,
        NORMAL,
        STRONG
    }

    public enum WarningVisibility {
        HIDDEN,
        NOTICE,
        CAUTION,
        ALERT
    }

    public enum SessionPhaseCategory {
        PRE_SESSION,
        ACTIVE_REGULATION,
        ACTIVE_CHALLENGE,
        ACTIVE_RECOVERY,
        PAUSED,
        COMPLETE,
        UNAVAILABLE
    }

    /**
     * All eight fields are final and set only in the constructor, and enum constants are
     * themselves immutable, so a frame cannot change after it is built.
     */
    private final XrIntentCategory intentCategory;
    private final GroundingMode groundingMode;
    private final StimulationLevel stimulationLevel;
    private final MotionLevel motionLevel;
    private final AudioLevel audioLevel;
    private final GuidanceStrength guidanceStrength;
    private final WarningVisibility warningVisibility;
    private final SessionPhaseCategory sessionPhaseCategory;

    public XrCommandFrame(
            XrIntentCategory intentCategory,
            GroundingMode groundingMode,
            StimulationLevel stimulationLevel,
            MotionLevel motionLevel,
            AudioLevel audioLevel,
            GuidanceStrength guidanceStrength,
            WarningVisibility warningVisibility,
            SessionPhaseCategory sessionPhaseCategory) {
        // Each argument is checked on its own, so a partly filled call such as (CHALLENGE_ACTIVE,
        // null, HIGH, null, ...) keeps CHALLENGE_ACTIVE and HIGH and takes OFF and STILL for the
        // two nulls; a call with all nulls yields PREPARATION, OFF, NONE, STILL, MUTED, NONE,
        // HIDDEN, PRE_SESSION.
        this.intentCategory = intentCategory != null ? intentCategory : XrIntentCategory.PREPARATION;
        this.groundingMode = groundingMode != null ? groundingMode : GroundingMode.OFF;
        this.stimulationLevel = stimulationLevel != null ? stimulationLevel : StimulationLevel.NONE;
        this.motionLevel = motionLevel != null ? motionLevel : MotionLevel.STILL;
        this.audioLevel = audioLevel != null ? audioLevel : AudioLevel.MUTED;
        this.guidanceStrength = guidanceStrength != null ? guidanceStrength : GuidanceStrength.NONE;
        this.warningVisibility = warningVisibility != null ? warningVisibility : WarningVisibility.HIDDEN;
        this.sessionPhaseCategory = sessionPhaseCategory != null ? sessionPhaseCategory : SessionPhaseCategory.PRE_SESSION;
    }

    public XrIntentCategory getIntentCategory() {
        return intentCategory;
    }

    public GroundingMode getGroundingMode() {
        return groundingMode;
    }

    public StimulationLevel getStimulationLevel() {
        return stimulationLevel;
    }

    public MotionLevel getMotionLevel() {
        return motionLevel;
    }

    public AudioLevel getAudioLevel() {
        return audioLevel;
    }

    public GuidanceStrength getGuidanceStrength() {
        return guidanceStrength;
    }

    public WarningVisibility getWarningVisibility() {
        return warningVisibility;
    }

    public SessionPhaseCategory getSessionPhaseCategory() {
        return sessionPhaseCategory;
    }
}
