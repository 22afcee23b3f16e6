/*
 * Turns one runtime output snapshot into a presentation model with three parts: an intent naming
 * what the screen should convey and how strongly, a status view of session and connectivity flags,
 * and a signal-health view read from a key/value summary. adapt pulls the therapeutic and
 * app-status parts out once and passes them to the three build methods, which call small resolve
 * helpers. Each helper accepts null inputs and falls back to a neutral value such as PREPARATION,
 * SETTLING, NONE, "unknown" or -1. The class keeps no state between calls.
 */
package com.prirono.bio2.runtime.presentation.internal;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.RuntimeAppStatusSnapshot;
import com.prirono.bio2.runtime.model.RuntimeInstructionSet;
import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;
import com.prirono.bio2.runtime.model.RuntimeTherapeuticSnapshot;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationIntent;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationModel;
import com.prirono.bio2.runtime.presentation.model.RuntimeStatusViewModel;
import com.prirono.bio2.runtime.presentation.model.SignalHealthViewModel;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationAdapter;

import java.util.Locale;
import java.util.Map;

public final class DefaultRuntimePresentationAdapter implements RuntimePresentationAdapter {

    @Override
    public RuntimePresentationModel adapt(RuntimeOutputSnapshot outputSnapshot) {
        // A null snapshot is allowed: both parts become null and every helper below then takes its
        // fallback branch.
        RuntimeTherapeuticSnapshot therapeutic = outputSnapshot == null
                ? null
                : outputSnapshot.getTherapeutic();
        RuntimeAppStatusSnapshot appStatus = outputSnapshot == null
                ? null
                : outputSnapshot.getAppStatus();

        RuntimePresentationIntent intent = buildIntent(therapeutic, appStatus);
        RuntimeStatusViewModel runtimeStatus = buildStatus(outputSnapshot, appStatus, therapeutic);
        SignalHealthViewModel signalHealth = buildSignalHealth(therapeutic, appStatus);
        // The publish time is used when present so that this stamp and the refresh age below are
        // measured from the same instant.
        long adaptedAtMs = outputSnapshot == null ? System.currentTimeMillis() : outputSnapshot.getPublishedAtMs();

        return new RuntimePresentationModel(intent, runtimeStatus, signalHealth, adaptedAtMs);
    }

    private static RuntimePresentationIntent buildIntent(
            RuntimeTherapeuticSnapshot therapeutic,
            RuntimeAppStatusSnapshot appStatus
    ) {
        RuntimePresentationIntent.IntentCategory category = resolveIntentCategory(therapeutic, appStatus);
        RuntimePresentationIntent.IntensityCategory stimulationEmphasis = resolveStimulationCategory(therapeutic);
        RuntimePresentationIntent.GuidanceEmphasis guidanceEmphasis = resolveGuidanceEmphasis(therapeutic);
        RuntimePresentationIntent.IntensityCategory motionEmphasis = resolveMotionIntensityCategory(therapeutic);
        RuntimePresentationIntent.IntensityCategory audioEmphasis = resolveAudioIntensityCategory(therapeutic);

        return new RuntimePresentationIntent(
                category,
                stimulationEmphasis,
                guidanceEmphasis,
                motionEmphasis,
                audioEmphasis,
                isGroundingRecommended(therapeutic),
                isRuntimeWarningVisible(therapeutic, appStatus)
        );
    }

    private static RuntimeStatusViewModel buildStatus(
            RuntimeOutputSnapshot outputSnapshot,
            RuntimeAppStatusSnapshot appStatus,
            RuntimeTherapeuticSnapshot therapeutic
    ) {
        RuntimeStatusViewModel.SessionState sessionState = resolveSessionState(appStatus);
        boolean offlineMode = appStatus != null && appStatus.isOfflineMode();
        boolean stalePayload = appStatus != null && appStatus.isStalePayload();
        boolean endpointMissing = appStatus != null && !appStatus.isEndpointConfigured();
        // Unreachable is only reported for a configured endpoint, so endpointMissing and
        // endpointUnreachable are never both true.
        boolean endpointUnreachable = appStatus != null && appStatus.isEndpointConfigured()
                && !appStatus.isEndpointReachable();
        boolean cacheFallbackActive = appStatus != null && appStatus.isCacheFallbackActive();
        int pendingUploadCount = appStatus == null ? 0 : appStatus.getPendingUploadCount();

        return new RuntimeStatusViewModel(
                sessionState,
                offlineMode,
                stalePayload,
                endpointMissing,
                endpointUnreachable,
                cacheFallbackActive,
                pendingUploadCount,
                resolveConnectionLabel(appStatus),
                resolveLastRefreshAgeMs(appStatus, outputSnapshot),
                isRuntimeWarningVisible(therapeutic, appStatus)
        );
    }

    /**
     * Each of the four metrics stays null when the summary lacks the key or holds a value that is
     * not numeric.
     */
    private static SignalHealthViewModel buildSignalHealth(
            RuntimeTherapeuticSnapshot therapeutic,
            RuntimeAppStatusSnapshot appStatus
    ) {
        return new SignalHealthViewModel(
                resolveQualityLabel(therapeutic, appStatus),
                readDouble(therapeutic, "confidence_score"),
                readDouble(therapeutic, "overall_signal_health"),
                readDouble(therapeutic, "stress_index"),
                readDouble(therapeutic, "regulation_score")
        );
    }

    /**
     * Checks run in a fixed priority, and the first match wins. For example, a paused session that
     * also has signal loss yields PAUSED_SESSION, and offline mode only shows when no safety
     * condition applies.
     */
    private static RuntimePresentationIntent.IntentCategory resolveIntentCategory(
            RuntimeTherapeuticSnapshot therapeutic,
            RuntimeAppStatusSnapshot appStatus
    ) {
        if (appStatus != null && appStatus.isPaused()) {
            return RuntimePresentationIntent.IntentCategory.PAUSED_SESSION;
        }

        // Safety flags take precedence over the therapeutic state name. Signal loss or disconnect
        // outranks SAFETY_MODE, which outranks grounding.
        SafetyStatus safety = therapeutic == null ? null : therapeutic.getSafetyStatus();
        if (safety != null) {
            if (safety.isSignalLossActive() || safety.isDisconnectActive()) {
                return RuntimePresentationIntent.IntentCategory.SIGNAL_UNAVAILABLE;
            }
            if (safety.getSafetyLevel() == SafetyStatus.SafetyLevel.SAFETY_MODE) {
                return RuntimePresentationIntent.IntentCategory.SAFETY_DEESCALATION;
            }
            if (safety.getSafetyLevel() == SafetyStatus.SafetyLevel.GROUNDING
                    || safety.isGroundingRequired()
                    || (therapeutic != null && therapeutic.isGroundingActive())) {
                return RuntimePresentationIntent.IntentCategory.GROUNDING_MODE;
            }
        }

        // Covers grounding when no safety status exists. When safety is present, the same flag was
        // already checked inside the block above.
        if (safety == null && therapeutic != null && therapeutic.isGroundingActive()) {
            return RuntimePresentationIntent.IntentCategory.GROUNDING_MODE;
        }

        if (appStatus != null && appStatus.isOfflineMode()) {
            return RuntimePresentationIntent.IntentCategory.OFFLINE_SAFE_MODE;
        }

        // A missing snapshot or state is treated as INIT, which maps to PREPARATION.
        TherapeuticState.StateName stateName = therapeutic == null || therapeutic.getTherapeuticState() == null
                ? TherapeuticState.StateName.INIT
                : therapeutic.getTherapeuticState().getStateName();
        switch (stateName) {
            case BASELINE:
            case REGULATION:
                return RuntimePresentationIntent.IntentCategory.CALM_REGULATION;
            case CHALLENGE:
                return RuntimePresentationIntent.IntentCategory.CHALLENGE_ACTIVE;
            case RECOVERY:
            case COOLDOWN:
                return RuntimePresentationIntent.IntentCategory.RECOVERY_SUPPORT;
            case REWARD:
                return RuntimePresentationIntent.IntentCategory.REWARD_SUPPORT;
            case SAFETY_MODE:
                return RuntimePresentationIntent.IntentCategory.SAFETY_DEESCALATION;
            case SIGNAL_LOST:
                return RuntimePresentationIntent.IntentCategory.SIGNAL_UNAVAILABLE;
            case SESSION_END:
                return RuntimePresentationIntent.IntentCategory.SESSION_COMPLETE;
            case INIT:
            default:
                return RuntimePresentationIntent.IntentCategory.PREPARATION;
        }
    }

    /**
     * Stimulation and motion both read the visual intensity level, so they always get the same
     * category. Only audio reads the audio level.
     */
    private static RuntimePresentationIntent.IntensityCategory resolveStimulationCategory(
            RuntimeTherapeuticSnapshot therapeutic
    ) {
        return intensityCategory(readInstructionIntensity(therapeutic, true));
    }

    private static RuntimePresentationIntent.IntensityCategory resolveMotionIntensityCategory(
            RuntimeTherapeuticSnapshot therapeutic
    ) {
        return intensityCategory(readInstructionIntensity(therapeutic, true));
    }

    private static RuntimePresentationIntent.IntensityCategory resolveAudioIntensityCategory(
            RuntimeTherapeuticSnapshot therapeutic
    ) {
        return intensityCategory(readInstructionIntensity(therapeutic, false));
    }

    private static RuntimePresentationIntent.GuidanceEmphasis resolveGuidanceEmphasis(
            RuntimeTherapeuticSnapshot therapeutic
    ) {
        RuntimeInstructionSet instructions = therapeutic == null ? null : therapeutic.getInstructionSet();
        RuntimeInstructionSet.GuidanceMode guidanceMode = instructions == null
                ? RuntimeInstructionSet.GuidanceMode.NONE
                : instructions.getGuidanceMode();
        // GROUNDING and RECOVERY share the RECOVERY emphasis, and CHALLENGE maps to FOCUS. Missing
        // instructions count as NONE, which gives SETTLING.
        switch (guidanceMode) {
            case BREATHING:
                return RuntimePresentationIntent.GuidanceEmphasis.BREATHING;
            case CHALLENGE:
                return RuntimePresentationIntent.GuidanceEmphasis.FOCUS;
            case RECOVERY:
                return RuntimePresentationIntent.GuidanceEmphasis.RECOVERY;
            case GROUNDING:
                return RuntimePresentationIntent.GuidanceEmphasis.RECOVERY;
            case CLOSING:
                return RuntimePresentationIntent.GuidanceEmphasis.CLOSING;
            case NONE:
            default:
                return RuntimePresentationIntent.GuidanceEmphasis.SETTLING;
        }
    }

    /**
     * Inactive wins over paused, so a snapshot that is paused but not active reports STOPPED.
     */
    private static RuntimeStatusViewModel.SessionState resolveSessionState(RuntimeAppStatusSnapshot appStatus) {
        if (appStatus == null || !appStatus.isActive()) {
            return RuntimeStatusViewModel.SessionState.STOPPED;
        }
        if (appStatus.isPaused()) {
            return RuntimeStatusViewModel.SessionState.PAUSED;
        }
        return RuntimeStatusViewModel.SessionState.ACTIVE;
    }

    /**
     * The enum name is lowercased with Locale.ROOT so the label does not change with the device
     * locale. For example, DEGRADED becomes "degraded".
     */
    private static String resolveConnectionLabel(RuntimeAppStatusSnapshot appStatus) {
        DeviceConnectionState connectionState = appStatus == null ? null : appStatus.getConnectionState();
        if (connectionState == null || connectionState.getConnectionState() == null) {
            return "unknown";
        }
        return connectionState.getConnectionState().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns -1 when no successful refresh is known, meaning a missing status or a timestamp of
     * zero or less.
     */
    private static long resolveLastRefreshAgeMs(
            RuntimeAppStatusSnapshot appStatus,
            RuntimeOutputSnapshot outputSnapshot
    ) {
        if (appStatus == null || appStatus.getLastRefreshSuccessAtMs() <= 0L) {
            return -1L;
        }
        long now = outputSnapshot == null ? System.currentTimeMillis() : outputSnapshot.getPublishedAtMs();
        // The result is clamped at zero in case the refresh stamp is later than the reference
        // time. For example, published at 10000 with a refresh at 7500 gives 2500.
        return Math.max(0L, now - appStatus.getLastRefreshSuccessAtMs());
    }

    /**
     * Signal loss is checked first, then a DEGRADED device connection, then the numeric health. So
     * a DEGRADED link reports "degraded" even when the health score is high.
     */
    private static String resolveQualityLabel(
            RuntimeTherapeuticSnapshot therapeutic,
            RuntimeAppStatusSnapshot appStatus
    ) {
        SafetyStatus safety = therapeutic == null ? null : therapeutic.getSafetyStatus();
        if (safety != null && (safety.isSignalLossActive() || safety.isDisconnectActive())) {
            return "signal_unavailable";
        }
        if (appStatus != null && appStatus.getConnectionState() != null
                && appStatus.getConnectionState().getConnectionState() == DeviceConnectionState.ConnectionState.DEGRADED) {
            return "degraded";
        }
        Double overallSignalHealth = readDouble(therapeutic, "overall_signal_health");
        if (overallSignalHealth == null) {
            return "unknown";
        }
        // Thresholds work like this: 0.75 and above gives "good", 0.45 up to below 0.75 gives
        // "degraded", and anything lower gives "poor". For example, 0.6 gives "degraded" and 0.44
        // gives "poor".
        if (overallSignalHealth >= 0.75) {
            return "good";
        }
        if (overallSignalHealth >= 0.45) {
            return "degraded";
        }
        return "poor";
    }

    /**
     * Grounding is recommended when it is already active or when safety requires it. A missing
     * snapshot yields false.
     */
    private static boolean isGroundingRecommended(RuntimeTherapeuticSnapshot therapeutic) {
        if (therapeutic == null) {
            return false;
        }
        if (therapeutic.isGroundingActive()) {
            return true;
        }
        SafetyStatus safety = therapeutic.getSafetyStatus();
        return safety != null && safety.isGroundingRequired();
    }

    /**
     * The same value feeds both the intent and the status view. Unlike buildStatus, an unreachable
     * endpoint counts here even when none is configured, and any pending upload shows the warning.
     */
    private static boolean isRuntimeWarningVisible(
            RuntimeTherapeuticSnapshot therapeutic,
            RuntimeAppStatusSnapshot appStatus
    ) {
        if (appStatus != null) {
            if (!appStatus.isEndpointConfigured()
                    || !appStatus.isEndpointReachable()
                    || appStatus.isOfflineMode()
                    || appStatus.isStalePayload()
                    || appStatus.getPendingUploadCount() > 0) {
                return true;
            }
        }

        SafetyStatus safety = therapeutic == null ? null : therapeutic.getSafetyStatus();
        // Any level other than NORMAL shows the warning, including a null level.
        return safety != null && safety.getSafetyLevel() != SafetyStatus.SafetyLevel.NORMAL;
    }

    /**
     * The boolean picks the visual level when true and the audio level when false. Missing
     * instructions give 0.0, which maps to NONE.
     */
    private static double readInstructionIntensity(RuntimeTherapeuticSnapshot therapeutic, boolean visual) {
        RuntimeInstructionSet instructions = therapeutic == null ? null : therapeutic.getInstructionSet();
        if (instructions == null) {
            return 0.0;
        }
        return visual ? instructions.getVisualIntensityLevel() : instructions.getAudioIntensityLevel();
    }

    /**
     * Zero or below gives NONE, below 0.34 gives LOW, below 0.67 gives MEDIUM, and everything else
     * gives HIGH. For example, 0.2 gives LOW, 0.34 gives MEDIUM and 0.67 gives HIGH.
     */
    private static RuntimePresentationIntent.IntensityCategory intensityCategory(double value) {
        if (value <= 0.0) {
            return RuntimePresentationIntent.IntensityCategory.NONE;
        }
        if (value < 0.34) {
            return RuntimePresentationIntent.IntensityCategory.LOW;
        }
        if (value < 0.67) {
            return RuntimePresentationIntent.IntensityCategory.MEDIUM;
        }
        return RuntimePresentationIntent.IntensityCategory.HIGH;
    }

    /**
     * Number values are widened to double, and other non-null values are parsed from their string
     * form, so "0.8" becomes 0.8. An unparseable value such as true becomes null instead of
     * throwing.
     */
    private static Double readDouble(RuntimeTherapeuticSnapshot therapeutic, String key) {
        if (therapeutic == null) {
            return null;
        }
        Map<String, Object> signalHealthSummary = therapeutic.getSignalHealthSummary();
        if (signalHealthSummary == null) {
            return null;
        }
        Object value = signalHealthSummary.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
