/*
 * Carries one XR command update in flat transport form: a sequence number and published/delivered
 * millisecond stamps like those of XrCommandUpdate, a fourth long for freshness age, and the eight
 * frame settings as strings. XrCommandSerializer produces it and RendererPrepBridge hands it to
 * SerializedListener instances or returns it from getLatestSerializedUpdate. Unlike
 * XrCommandFrame, the constructor stores every argument as given, so any string field may be null
 * or hold text that names no enum constant.
 */
package com.prirono.bio2.runtime.presentation.xr.transport.model;

/** Compact transport contract carrying sequence, freshness, and XR-safe keys as strings. */
public final class SerializedXrCommandUpdate {

    private final long sequenceNumber;
    private final long sourcePublishedAtMs;
    private final long deliveredAtMs;
    /**
     * Stored as passed and never computed here; nothing checks it against deliveredAtMs minus
     * sourcePublishedAtMs, so a reader should not assume that relation holds.
     */
    private final long freshnessAgeMs;
    /**
     * The eight String fields match XrCommandFrame's eight enum fields one for one and in the same
     * order, yet this class imports none of those enums, so transport readers depend only on the
     * strings.
     */
    private final String intentCategory;
    private final String groundingMode;
    private final String stimulationLevel;
    private final String motionLevel;
    private final String audioLevel;
    private final String guidanceStrength;
    private final String warningVisibility;
    private final String sessionPhaseCategory;

    public SerializedXrCommandUpdate(
            long sequenceNumber,
            long sourcePublishedAtMs,
            long deliveredAtMs,
            long freshnessAgeMs,
            String intentCategory,
            String groundingMode,
            String stimulationLevel,
            String motionLevel,
            String audioLevel,
            String guidanceStrength,
            String warningVisibility,
            String sessionPhaseCategory) {
        this.sequenceNumber = sequenceNumber;
        this.sourcePublishedAtMs = sourcePublishedAtMs;
        this.deliveredAtMs = deliveredAtMs;
        this.freshnessAgeMs = freshnessAgeMs;
        this.intentCategory = intentCategory;
        this.groundingMode = groundingMode;
        this.stimulationLevel = stimulationLevel;
        this.motionLevel = motionLevel;
        this.audioLevel = audioLevel;
        this.guidanceStrength = guidanceStrength;
        this.warningVisibility = warningVisibility;
        this.sessionPhaseCategory = sessionPhaseCategory;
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

    public String getIntentCategory() {
        return intentCategory;
    }

    public String getGroundingMode() {
        return groundingMode;
    }

    public String getStimulationLevel() {
        return stimulationLevel;
    }

    public String getMotionLevel() {
        return motionLevel;
    }

    public String getAudioLevel() {
        return audioLevel;
    }

    public String getGuidanceStrength() {
        return guidanceStrength;
    }

    public String getWarningVisibility() {
        return warningVisibility;
    }

    public String getSessionPhaseCategory() {
        return sessionPhaseCategory;
    }
}
