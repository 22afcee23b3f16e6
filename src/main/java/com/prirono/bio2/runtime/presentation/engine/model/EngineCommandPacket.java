/*
 * Carries one engine command as immutable values: a sequence number, three millisecond timing
 * values, and seven string settings for grounding, stimulation, motion, audio, guidance, warnings
 * and session mode. It travels inside a RendererTransportEnvelope. The placeholder consumer copies
 * the sequence, freshness and string fields into its own state, using fallbacks for null or empty
 * strings.
 */
package com.prirono.bio2.runtime.presentation.engine.model;

public final class EngineCommandPacket {

    /**
     * Copied unchanged into the placeholder state; an envelope without a packet resets that
     * state's sequence to 0.
     */
    private final long sequenceNumber;
    private final long sourcePublishedAtMs;
    private final long deliveredAtMs;
    /**
     * Of the timing values, only this one reaches the placeholder state and its monitor and log
     * text.
     */
    private final long freshnessAgeMs;

    /**
     * The constructor accepts null for every string field, so readers must handle null.
     */
    private final String groundingDirective;
    private final String stimulationBand;
    private final String motionBand;
    private final String audioBand;
    private final String guidanceEmphasis;
    private final String warningVisibility;
    private final String sessionMode;

    public EngineCommandPacket(
            long sequenceNumber,
            long sourcePublishedAtMs,
            long deliveredAtMs,
            long freshnessAgeMs,
            String groundingDirective,
            String stimulationBand,
            String motionBand,
            String audioBand,
            String guidanceEmphasis,
            String warningVisibility,
            String sessionMode
    ) {
        this.sequenceNumber = sequenceNumber;
        this.sourcePublishedAtMs = sourcePublishedAtMs;
        this.deliveredAtMs = deliveredAtMs;
        this.freshnessAgeMs = freshnessAgeMs;

        this.groundingDirective = groundingDirective;
        this.stimulationBand = stimulationBand;
        this.motionBand = motionBand;
        this.audioBand = audioBand;
        this.guidanceEmphasis = guidanceEmphasis;
        this.warningVisibility = warningVisibility;
        this.sessionMode = sessionMode;
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public long getSourcePublishedAtMs() { return sourcePublishedAtMs; }
    public long getDeliveredAtMs() { return deliveredAtMs; }
    public long getFreshnessAgeMs() { return freshnessAgeMs; }

    public String getGroundingDirective() { return groundingDirective; }
    public String getStimulationBand() { return stimulationBand; }
    public String getMotionBand() { return motionBand; }
    public String getAudioBand() { return audioBand; }
    public String getGuidanceEmphasis() { return guidanceEmphasis; }
    public String getWarningVisibility() { return warningVisibility; }
    public String getSessionMode() { return sessionMode; }
}
