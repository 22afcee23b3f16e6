/*
 * Converts an XR command update into a scene control update. It copies the sequence number and the
 * two timestamps, then translates each field of the command frame into a scene directive. Each
 * field has its own private helper, which uses a switch from source values to directive constants.
 * Each helper returns a fixed fallback when the frame is null, when the field is null, or when the
 * value has no case. The class holds no fields, so a result depends only on the argument. map
 * never returns null.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlMessage;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.SceneControlMapper;

public final class DefaultSceneControlMapper implements SceneControlMapper {
    @Override
    public SceneControlUpdate map(XrCommandUpdate commandUpdate) {
        // A null update gives 0 for the sequence number and both times, and a null frame. Every
        // directive then takes its fallback: NONE, QUIET, HOLD, SILENT, NONE, NONE and PREPARE. An
        // update whose frame is null gets the same directives but keeps its own numbers.
        XrCommandFrame frame = commandUpdate == null ? null : commandUpdate.getCommandFrame();
        return new SceneControlUpdate(
                commandUpdate == null ? 0L : commandUpdate.getSequenceNumber(),
                commandUpdate == null ? 0L : commandUpdate.getSourcePublishedAtMs(),
                commandUpdate == null ? 0L : commandUpdate.getDeliveredAtMs(),
                new SceneControlMessage(
                        groundingDirective(frame),
                        stimulationDirective(frame),
                        motionDirective(frame),
                        audioDirective(frame),
                        guidanceDirective(frame),
                        warningDirective(frame),
                        sessionDirective(frame)
                )
        );
    }

    /**
     * Three grounding modes are matched: REQUIRED gives LOCK, ACTIVE gives ACTIVATE and AVAILABLE
     * gives OFFER. Null, or any other constant of the mode type, gives NONE.
     */
    private static SceneControlMessage.GroundingDirective groundingDirective(XrCommandFrame frame) {
        if (frame == null || frame.getGroundingMode() == null) {
            return SceneControlMessage.GroundingDirective.NONE;
        }
        switch (frame.getGroundingMode()) {
            case REQUIRED:
                return SceneControlMessage.GroundingDirective.LOCK;
            case ACTIVE:
                return SceneControlMessage.GroundingDirective.ACTIVATE;
            case AVAILABLE:
                return SceneControlMessage.GroundingDirective.OFFER;
            default:
                return SceneControlMessage.GroundingDirective.NONE;
        }
    }

    /**
     * The fallback here is QUIET, not a NONE constant. A null frame, a null level, or any level
     * other than HIGH, MEDIUM and LOW produces QUIET.
     */
    private static SceneControlMessage.StimulationDirective stimulationDirective(XrCommandFrame frame) {
        if (frame == null || frame.getStimulationLevel() == null) {
            return SceneControlMessage.StimulationDirective.QUIET;
        }
        switch (frame.getStimulationLevel()) {
            case HIGH:
                return SceneControlMessage.StimulationDirective.ELEVATED;
            case MEDIUM:
                return SceneControlMessage.StimulationDirective.MODERATE;
            case LOW:
                return SceneControlMessage.StimulationDirective.SOFT;
            default:
                return SceneControlMessage.StimulationDirective.QUIET;
        }
    }

    /**
     * Only two motion levels are matched: ACTIVE gives FLOW and GENTLE gives BREATHE. Null, or any
     * other level, gives HOLD.
     */
    private static SceneControlMessage.MotionDirective motionDirective(XrCommandFrame frame) {
        if (frame == null || frame.getMotionLevel() == null) {
            return SceneControlMessage.MotionDirective.HOLD;
        }
        switch (frame.getMotionLevel()) {
            case ACTIVE:
                return SceneControlMessage.MotionDirective.FLOW;
            case GENTLE:
                return SceneControlMessage.MotionDirective.BREATHE;
            default:
                return SceneControlMessage.MotionDirective.HOLD;
        }
    }

    /**
     * ENERGIZED gives ENERGETIC, SUPPORTIVE gives SUPPORTIVE and SOFT gives AMBIENT. Null, or any
     * other level, gives SILENT.
     */
    private static SceneControlMessage.AudioDirective audioDirective(XrCommandFrame frame) {
        if (frame == null || frame.getAudioLevel() == null) {
            return SceneControlMessage.AudioDirective.SILENT;
        }
        switch (frame.getAudioLevel()) {
            case ENERGIZED:
                return SceneControlMessage.AudioDirective.ENERGETIC;
            case SUPPORTIVE:
                return SceneControlMessage.AudioDirective.SUPPORTIVE;
            case SOFT:
                return SceneControlMessage.AudioDirective.AMBIENT;
            default:
                return SceneControlMessage.AudioDirective.SILENT;
        }
    }

    /**
     * STRONG gives EMPHATIC, NORMAL gives STEADY and LIGHT gives SOFT. This SOFT is a guidance
     * directive, separate from the stimulation directive SOFT. Null, or any unmatched strength,
     * gives NONE.
     */
    private static SceneControlMessage.GuidanceDirective guidanceDirective(XrCommandFrame frame) {
        if (frame == null || frame.getGuidanceStrength() == null) {
            return SceneControlMessage.GuidanceDirective.NONE;
        }
        switch (frame.getGuidanceStrength()) {
            case STRONG:
                return SceneControlMessage.GuidanceDirective.EMPHATIC;
            case NORMAL:
                return SceneControlMessage.GuidanceDirective.STEADY;
            case LIGHT:
                return SceneControlMessage.GuidanceDirective.SOFT;
            default:
                return SceneControlMessage.GuidanceDirective.NONE;
        }
    }

    /**
     * ALERT gives SAFETY, CAUTION gives CAUTION and NOTICE gives INFO. Null, or any other
     * visibility, gives NONE, so no warning directive is sent.
     */
    private static SceneControlMessage.WarningDirective warningDirective(XrCommandFrame frame) {
        if (frame == null || frame.getWarningVisibility() == null) {
            return SceneControlMessage.WarningDirective.NONE;
        }
        switch (frame.getWarningVisibility()) {
            case ALERT:
                return SceneControlMessage.WarningDirective.SAFETY;
            case CAUTION:
                return SceneControlMessage.WarningDirective.CAUTION;
            case NOTICE:
                return SceneControlMessage.WarningDirective.INFO;
            default:
                return SceneControlMessage.WarningDirective.NONE;
        }
    }

    /**
     * The fallback is PREPARE, so a missing frame or a missing phase puts the scene into
     * preparation. UNAVAILABLE maps to its own HOLD_SAFE directive. A frame with no phase and a
     * frame with an unavailable phase therefore produce different session directives.
     */
    private static SceneControlMessage.SessionDirective sessionDirective(XrCommandFrame frame) {
        if (frame == null || frame.getSessionPhaseCategory() == null) {
            return SceneControlMessage.SessionDirective.PREPARE;
        }
        switch (frame.getSessionPhaseCategory()) {
            case ACTIVE_REGULATION:
                return SceneControlMessage.SessionDirective.REGULATE;
            case ACTIVE_CHALLENGE:
                return SceneControlMessage.SessionDirective.CHALLENGE;
            case ACTIVE_RECOVERY:
                return SceneControlMessage.SessionDirective.RECOVER;
            case PAUSED:
                return SceneControlMessage.SessionDirective.PAUSE;
            case COMPLETE:
                return SceneControlMessage.SessionDirective.COMPLETE;
            case UNAVAILABLE:
                return SceneControlMessage.SessionDirective.HOLD_SAFE;
            default:
                return SceneControlMessage.SessionDirective.PREPARE;
        }
    }
}
