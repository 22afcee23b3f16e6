/*
 * Reduces a presentation model to an XR command frame of coarse enum levels. The model's
 * therapeutic intent is first mapped to an XR intent category, which decides grounding mode,
 * session phase and whether the frame is conservative. Conservative frames ignore the intent's own
 * intensity fields and pin stimulation, motion, audio and guidance to fixed values. Warning
 * visibility is worked out separately from the raw intent and the runtime status. A null model
 * yields PREPARATION, OFF, LOW, STILL, SOFT, STRONG, HIDDEN and PRE_SESSION.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.model.RuntimePresentationIntent;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationModel;
import com.prirono.bio2.runtime.presentation.model.RuntimeStatusViewModel;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.AudioLevel;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.GroundingMode;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.GuidanceStrength;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.MotionLevel;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.SessionPhaseCategory;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.StimulationLevel;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.WarningVisibility;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame.XrIntentCategory;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandMapper;

public final class DefaultXrCommandMapper implements XrCommandMapper {
    @Override
    public XrCommandFrame map(RuntimePresentationModel model) {
        RuntimePresentationIntent intent = model == null ? null : model.getTherapeuticIntent();
        RuntimeStatusViewModel status = model == null ? null : model.getRuntimeStatus();

        XrIntentCategory category = intentCategory(intent);
        // Safety-related categories force fixed, low-intensity output levels.
        boolean conservative = category == XrIntentCategory.GROUNDING_MODE
                || category == XrIntentCategory.SAFETY_DEESCALATION
                || category == XrIntentCategory.SIGNAL_UNAVAILABLE
                || category == XrIntentCategory.OFFLINE_SAFE_MODE;

        return new XrCommandFrame(
                category,
                groundingMode(category, intent),
                stimulationLevel(intent, conservative),
                motionLevel(intent, conservative),
                audioLevel(intent, conservative),
                guidanceStrength(intent, conservative),
                warningVisibility(intent, status),
                sessionPhaseCategory(category)
        );
    }

    /**
     * A missing intent or category falls back to PREPARATION; otherwise the switch translates each
     * category to the one of the same name.
     */
    private static XrIntentCategory intentCategory(RuntimePresentationIntent intent) {
        if (intent == null || intent.getIntentCategory() == null) {
            return XrIntentCategory.PREPARATION;
        }
        switch (intent.getIntentCategory()) {
            case CALM_REGULATION:
                return XrIntentCategory.CALM_REGULATION;
            case CHALLENGE_ACTIVE:
                return XrIntentCategory.CHALLENGE_ACTIVE;
            case RECOVERY_SUPPORT:
                return XrIntentCategory.RECOVERY_SUPPORT;
            case REWARD_SUPPORT:
                return XrIntentCategory.REWARD_SUPPORT;
            case GROUNDING_MODE:
                return XrIntentCategory.GROUNDING_MODE;
            case SAFETY_DEESCALATION:
                return XrIntentCategory.SAFETY_DEESCALATION;
            case PAUSED_SESSION:
                return XrIntentCategory.PAUSED_SESSION;
            case SESSION_COMPLETE:
                return XrIntentCategory.SESSION_COMPLETE;
            case SIGNAL_UNAVAILABLE:
                return XrIntentCategory.SIGNAL_UNAVAILABLE;
            case OFFLINE_SAFE_MODE:
                return XrIntentCategory.OFFLINE_SAFE_MODE;
            default:
                return XrIntentCategory.PREPARATION;
        }
    }

    /**
     * Checked in priority order: REQUIRED for grounding or lost signal, ACTIVE for de-escalation
     * or offline safe mode, AVAILABLE only if the intent recommends grounding, and OFF otherwise.
     * Example: CALM_REGULATION with grounding recommended gives AVAILABLE.
     */
    private static GroundingMode groundingMode(XrIntentCategory category, RuntimePresentationIntent intent) {
        if (category == XrIntentCategory.GROUNDING_MODE || category == XrIntentCategory.SIGNAL_UNAVAILABLE) {
            return GroundingMode.REQUIRED;
        }
        if (category == XrIntentCategory.SAFETY_DEESCALATION || category == XrIntentCategory.OFFLINE_SAFE_MODE) {
            return GroundingMode.ACTIVE;
        }
        if (intent != null && intent.isGroundingRecommended()) {
            return GroundingMode.AVAILABLE;
        }
        return GroundingMode.OFF;
    }

    /**
     * A conservative frame or a null intent pins LOW; otherwise the stimulation category maps by
     * name, and any other value gives NONE.
     */
    private static StimulationLevel stimulationLevel(RuntimePresentationIntent intent, boolean conservative) {
        if (conservative || intent == null) {
            return StimulationLevel.LOW;
        }
        switch (intent.getStimulationCategory()) {
            case HIGH:
                return StimulationLevel.HIGH;
            case MEDIUM:
                return StimulationLevel.MEDIUM;
            case LOW:
                return StimulationLevel.LOW;
            default:
                return StimulationLevel.NONE;
        }
    }

    /**
     * HIGH motion becomes ACTIVE, while MEDIUM and LOW both collapse to GENTLE; conservative
     * frames stay STILL.
     */
    private static MotionLevel motionLevel(RuntimePresentationIntent intent, boolean conservative) {
        if (conservative || intent == null) {
            return MotionLevel.STILL;
        }
        switch (intent.getMotionIntensityCategory()) {
            case HIGH:
                return MotionLevel.ACTIVE;
            case MEDIUM:
                return MotionLevel.GENTLE;
            case LOW:
                return MotionLevel.GENTLE;
            default:
                return MotionLevel.STILL;
        }
    }

    /**
     * HIGH audio maps to ENERGIZED, MEDIUM to SUPPORTIVE, LOW to SOFT and anything else to MUTED;
     * SOFT is also the conservative value.
     */
    private static AudioLevel audioLevel(RuntimePresentationIntent intent, boolean conservative) {
        if (conservative || intent == null) {
            return AudioLevel.SOFT;
        }
        switch (intent.getAudioIntensityCategory()) {
            case HIGH:
                return AudioLevel.ENERGIZED;
            case MEDIUM:
                return AudioLevel.SUPPORTIVE;
            case LOW:
                return AudioLevel.SOFT;
            default:
                return AudioLevel.MUTED;
        }
    }

    /**
     * Conservative frames get STRONG guidance. Otherwise FOCUS, BREATHING and SETTLING give
     * NORMAL, RECOVERY and CLOSING give STRONG, and any other emphasis gives LIGHT.
     */
    private static GuidanceStrength guidanceStrength(RuntimePresentationIntent intent, boolean conservative) {
        if (conservative || intent == null) {
            return GuidanceStrength.STRONG;
        }
        switch (intent.getGuidanceEmphasis()) {
            case FOCUS:
                return GuidanceStrength.NORMAL;
            case RECOVERY:
            case CLOSING:
                return GuidanceStrength.STRONG;
            case BREATHING:
            case SETTLING:
                return GuidanceStrength.NORMAL;
            default:
                return GuidanceStrength.LIGHT;
        }
    }

    /**
     * Priority is ALERT, then CAUTION, then NOTICE, then HIDDEN. This reads the raw intent
     * category, so OFFLINE_SAFE_MODE is not an ALERT case. For example, an offline-safe-mode
     * intent with status offline gives CAUTION; with a clean status and no runtime warning it
     * gives HIDDEN.
     */
    private static WarningVisibility warningVisibility(RuntimePresentationIntent intent, RuntimeStatusViewModel status) {
        if (intent != null
                && (intent.getIntentCategory() == RuntimePresentationIntent.IntentCategory.SIGNAL_UNAVAILABLE
                || intent.getIntentCategory() == RuntimePresentationIntent.IntentCategory.GROUNDING_MODE
                || intent.getIntentCategory() == RuntimePresentationIntent.IntentCategory.SAFETY_DEESCALATION)) {
            return WarningVisibility.ALERT;
        }
        if (status != null && (status.isOfflineMode()
                || status.isStalePayload()
                || status.isEndpointMisconfigured()
                || status.isEndpointUnavailable())) {
            return WarningVisibility.CAUTION;
        }
        if (intent != null && intent.isRuntimeWarningVisible()) {
            return WarningVisibility.NOTICE;
        }
        return WarningVisibility.HIDDEN;
    }

    /**
     * Recovery, reward, grounding, de-escalation and offline safe mode all share ACTIVE_RECOVERY;
     * only lost signal maps to UNAVAILABLE.
     */
    private static SessionPhaseCategory sessionPhaseCategory(XrIntentCategory category) {
        switch (category) {
            case PREPARATION:
                return SessionPhaseCategory.PRE_SESSION;
            case CALM_REGULATION:
                return SessionPhaseCategory.ACTIVE_REGULATION;
            case CHALLENGE_ACTIVE:
                return SessionPhaseCategory.ACTIVE_CHALLENGE;
            case RECOVERY_SUPPORT:
            case REWARD_SUPPORT:
            case GROUNDING_MODE:
            case SAFETY_DEESCALATION:
            case OFFLINE_SAFE_MODE:
                return SessionPhaseCategory.ACTIVE_RECOVERY;
            case PAUSED_SESSION:
                return SessionPhaseCategory.PAUSED;
            case SESSION_COMPLETE:
                return SessionPhaseCategory.COMPLETE;
            case SIGNAL_UNAVAILABLE:
                return SessionPhaseCategory.UNAVAILABLE;
            default:
                return SessionPhaseCategory.PRE_SESSION;
        }
    }
}
