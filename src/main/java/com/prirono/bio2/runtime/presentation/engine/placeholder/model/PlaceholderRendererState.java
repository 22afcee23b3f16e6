/*
 * Holds the placeholder renderer's view of the latest command: sequence, freshness age and seven
 * string settings, all fixed at construction. Instances are replaced and never changed. This lets
 * the consumer publish them through a volatile field and lets the monitor and logger read them
 * without locks.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.model;

public final class PlaceholderRendererState {

    private final long sequenceNumber;
    private final long freshnessAgeMs;
    /**
     * Filled from the packet's grounding directive, which the consumer maps to this field.
     */
    private final String groundingMode;
    private final String stimulationBand;
    private final String motionBand;
    private final String audioBand;
    private final String guidanceEmphasis;
    private final String warningVisibility;
    private final String sessionMode;

    public PlaceholderRendererState(
            long sequenceNumber,
            long freshnessAgeMs,
            String groundingMode,
            String stimulationBand,
            String motionBand,
            String audioBand,
            String guidanceEmphasis,
            String warningVisibility,
            String sessionMode
    ) {
        this.sequenceNumber = sequenceNumber;
        this.freshnessAgeMs = freshnessAgeMs;
        this.groundingMode = groundingMode;
        this.stimulationBand = stimulationBand;
        this.motionBand = motionBand;
        this.audioBand = audioBand;
        this.guidanceEmphasis = guidanceEmphasis;
        this.warningVisibility = warningVisibility;
        this.sessionMode = sessionMode;
    }

    /**
     * State used before any envelope arrives and after a null envelope or packet. Its strings are
     * the same fallbacks the consumer applies field by field, so a packet with all-null strings,
     * sequence 0 and freshness 0 yields an equal state.
     */
    public static PlaceholderRendererState safeDefault() {
        return new PlaceholderRendererState(0, 0, "UNKNOWN", "QUIET", "HOLD", "SILENT", "NONE", "NONE", "PREPARE");
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public long getFreshnessAgeMs() { return freshnessAgeMs; }
    public String getGroundingMode() { return groundingMode; }
    public String getStimulationBand() { return stimulationBand; }
    public String getMotionBand() { return motionBand; }
    public String getAudioBand() { return audioBand; }
    public String getGuidanceEmphasis() { return guidanceEmphasis; }
    public String getWarningVisibility() { return warningVisibility; }
    public String getSessionMode() { return sessionMode; }
}
