/*
 * Immutable snapshot of what a sandbox placeholder renderer shows: a sequence number, a freshness
 * age in milliseconds, and seven text values for bands and modes. Instances are built either field
 * by field by the mapper or through safeDefault when no command packet exists. The constructor
 * performs no checks, so null strings are stored as given. The getters only return the stored
 * fields and derive nothing.
 */
package com.prirono.bio2.runtime.presentation.engine.sandbox.model;

public final class SandboxPlaceholderRendererState {
    private final long sequenceNumber;
    private final long freshnessAgeMs;
    /**
     * The mapper fills this field from the packet's grounding directive.
     */
    private final String groundingMode;
    private final String stimulationBand;
    private final String motionBand;
    private final String audioBand;
    private final String guidanceEmphasis;
    private final String warningVisibility;
    private final String sessionMode;

    public SandboxPlaceholderRendererState(long sequenceNumber,
                                           long freshnessAgeMs,
                                           String groundingMode,
                                           String stimulationBand,
                                           String motionBand,
                                           String audioBand,
                                           String guidanceEmphasis,
                                           String warningVisibility,
                                           String sessionMode) {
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
     * Zero sequence number and zero age, plus the same fallback strings the mapper substitutes for
     * missing fields. A missing packet and a packet whose text fields are all empty therefore
     * differ only in the two numbers.
     */
    public static SandboxPlaceholderRendererState safeDefault() {
        return new SandboxPlaceholderRendererState(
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

    public String getSessionMode() {
        return sessionMode;
    }
}
