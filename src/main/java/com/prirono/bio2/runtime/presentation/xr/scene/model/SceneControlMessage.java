/*
 * Holds seven immutable directive enums for the renderer side, carried inside a SceneControlUpdate
 * that SceneControlMapper returns from an XrCommandUpdate. Each directive enum has as many
 * constants as the XrCommandFrame enum in the same position, and there is no counterpart to the
 * frame's intent field. As in the frame, the constructor turns each null into the enum's
 * first-declared constant, so getters never return null.
 */
package com.prirono.bio2.runtime.presentation.xr.scene.model;

/** Immutable renderer-neutral control contract; null arguments fall back to safe defaults. */
public final class SceneControlMessage {

    public enum GroundingDirective { NONE, OFFER, ACTIVATE, LOCK }
    public enum StimulationDirective { QUIET, SOFT, MODERATE, ELEVATED }
    public enum MotionDirective { HOLD, BREATHE, FLOW }
    public enum AudioDirective { SILENT, AMBIENT, SUPPORTIVE, ENERGETIC }
    public enum GuidanceDirective { NONE, SOFT, STEADY, EMPHATIC }
    public enum WarningDirective { NONE, INFO, CAUTION, SAFETY }
    /**
     * SessionDirective has seven constants, matching the seven of
     * XrCommandFrame.SessionPhaseCategory, while the other directive enums have three or four.
     */
    public enum SessionDirective { PREPARE, REGULATE, CHALLENGE, RECOVER, PAUSE, COMPLETE, HOLD_SAFE }

    private final GroundingDirective groundingDirective;
    private final StimulationDirective stimulationDirective;
    private final MotionDirective motionDirective;
    private final AudioDirective audioDirective;
    private final GuidanceDirective guidanceDirective;
    private final WarningDirective warningDirective;
    private final SessionDirective sessionDirective;

    public SceneControlMessage(
            GroundingDirective groundingDirective,
            StimulationDirective stimulationDirective,
            MotionDirective motionDirective,
            AudioDirective audioDirective,
            GuidanceDirective guidanceDirective,
            WarningDirective warningDirective,
            SessionDirective sessionDirective) {
        // A message built from all nulls reads NONE, QUIET, HOLD, SILENT, NONE, NONE, PREPARE; a
        // single non-null argument overrides only its own field.
        this.groundingDirective = groundingDirective != null ? groundingDirective : GroundingDirective.NONE;
        this.stimulationDirective = stimulationDirective != null ? stimulationDirective : StimulationDirective.QUIET;
        this.motionDirective = motionDirective != null ? motionDirective : MotionDirective.HOLD;
        this.audioDirective = audioDirective != null ? audioDirective : AudioDirective.SILENT;
        this.guidanceDirective = guidanceDirective != null ? guidanceDirective : GuidanceDirective.NONE;
        this.warningDirective = warningDirective != null ? warningDirective : WarningDirective.NONE;
        this.sessionDirective = sessionDirective != null ? sessionDirective : SessionDirective.PREPARE;
    }

    public GroundingDirective getGroundingDirective() {
        return groundingDirective;
    }

    public StimulationDirective getStimulationDirective() {
        return stimulationDirective;
    }

    public MotionDirective getMotionDirective() {
        return motionDirective;
    }

    public AudioDirective getAudioDirective() {
        return audioDirective;
    }

    public GuidanceDirective getGuidanceDirective() {
        return guidanceDirective;
    }

    public WarningDirective getWarningDirective() {
        return warningDirective;
    }

    public SessionDirective getSessionDirective() {
        return sessionDirective;
    }
}
