/*
 * Immutable snapshot of one renderer command: four long sequence and timing values and seven
 * string labels. The constructor stores its arguments without checks, so a state built directly
 * may hold nulls, while DefaultUnityPlaceholderStateMapper substitutes fallbacks first.
 * safeDefault builds a neutral instance with zeros and fixed labels. It is used before any
 * envelope arrives and whenever a packet is missing.
 */
package com.prirono.bio2.renderer.sharedmodule.model;

public final class UnityPlaceholderState {
    /**
     * Zero in the default. This class enforces no ordering or increase between states.
     */
    private final long sequenceNumber;
    private final long sourcePublishedAtMs;
    private final long deliveredAtMs;
    /**
     * Copied from the packet as given and not recomputed here from the two timestamps.
     */
    private final long freshnessAgeMs;
    /**
     * Filled by the mapper from the packet's grounding directive.
     */
    private final String groundingMode;
    private final String stimulationBand;
    private final String motionBand;
    private final String audioBand;
    private final String guidanceEmphasis;
    private final String warningVisibility;
    /**
     * Filled by the mapper from the packet's session mode.
     */
    private final String sessionPhase;

    public UnityPlaceholderState(
            long sequenceNumber,
            long sourcePublishedAtMs,
            long deliveredAtMs,
            long freshnessAgeMs,
            String groundingMode,
            String stimulationBand,
            String motionBand,
            String audioBand,
            String guidanceEmphasis,
            String warningVisibility,
            String sessionPhase
    ) {
        this.sequenceNumber = sequenceNumber;
        this.sourcePublishedAtMs = sourcePublishedAtMs;
        this.deliveredAtMs = deliveredAtMs;
        this.freshnessAgeMs = freshnessAgeMs;
        this.groundingMode = groundingMode;
        this.stimulationBand = stimulationBand;
        this.motionBand = motionBand;
        this.audioBand = audioBand;
        this.guidanceEmphasis = guidanceEmphasis;
        this.warningVisibility = warningVisibility;
        this.sessionPhase = sessionPhase;
    }

    /**
     * Each call returns a new object, and this class does not override equals, so comparing two
     * defaults with equals gives false. These labels must stay aligned with the mapper's
     * fallbacks.
     */
    public static UnityPlaceholderState safeDefault() {
        return new UnityPlaceholderState(
                0L,
                0L,
                0L,
                0L,
                "UNKNOWN",
                "QUIET",
                "HOLD",
                "SILENT",
                "NONE",
                "NONE",
                "PREPARE"
        );
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getSourcePublishedAtMs() {
        return sourcePublishedAtMs;
    }

    public long getDeliveredAtMs() {
        return deliveredAtMs;
    }

    public long getFreshnessAgeMs() {
        return freshnessAgeMs;
    }

    public String getGroundingMode() {
        return groundingMode;
    }

    public String getStimulationBand() {
        return stimulationBand;
    }

    public String getMotionBand() {
        return motionBand;
    }

    public String getAudioBand() {
        return audioBand;
    }

    public String getGuidanceEmphasis() {
        return guidanceEmphasis;
    }

    public String getWarningVisibility() {
        return warningVisibility;
    }

    public String getSessionPhase() {
        return sessionPhase;
    }
}
