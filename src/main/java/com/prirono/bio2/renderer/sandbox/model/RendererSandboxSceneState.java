/*
 * Immutable snapshot of the sandbox renderer's scene: a sequence number, a freshness age in
 * milliseconds and seven string modes or bands. Instances are built once and only read through
 * getters. That lets the consumer publish one through a volatile field and share it with listeners
 * without locking. There is no equals or hashCode, so two states compare by identity.
 */
package com.prirono.bio2.renderer.sandbox.model;

import androidx.annotation.NonNull;

public final class RendererSandboxSceneState {

    private final long sequenceNumber;
    private final long freshnessAgeMs;
    private final String groundingVisualMode;
    private final String stimulationVisualBand;
    private final String motionBand;
    private final String audioBand;
    private final String guidanceEmphasis;
    private final String warningVisibility;
    private final String sessionPhase;

    /**
     * Stores the arguments as given; the non-null annotations are not checked here.
     */
    public RendererSandboxSceneState(
            long sequenceNumber,
            long freshnessAgeMs,
            @NonNull String groundingVisualMode,
            @NonNull String stimulationVisualBand,
            @NonNull String motionBand,
            @NonNull String audioBand,
            @NonNull String guidanceEmphasis,
            @NonNull String warningVisibility,
            @NonNull String sessionPhase
    ) {
        this.sequenceNumber = sequenceNumber;
        this.freshnessAgeMs = freshnessAgeMs;
        this.groundingVisualMode = groundingVisualMode;
        this.stimulationVisualBand = stimulationVisualBand;
        this.motionBand = motionBand;
        this.audioBand = audioBand;
        this.guidanceEmphasis = guidanceEmphasis;
        this.warningVisibility = warningVisibility;
        this.sessionPhase = sessionPhase;
    }

    @NonNull
    public static RendererSandboxSceneState safeDefault() {
        return new RendererSandboxSceneState(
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

    /**
     * Age in milliseconds as copied from the mapped placeholder state; nothing here bounds it or
     * checks that it is non-negative.
     */
    public long getFreshnessAgeMs() {
        return freshnessAgeMs;
    }

    @NonNull
    public String getGroundingVisualMode() {
        return groundingVisualMode;
    }

    @NonNull
    public String getStimulationVisualBand() {
        return stimulationVisualBand;
    }

    @NonNull
    public String getMotionBand() {
        return motionBand;
    }

    @NonNull
    public String getAudioBand() {
        return audioBand;
    }

    @NonNull
    public String getGuidanceEmphasis() {
        return guidanceEmphasis;
    }

    @NonNull
    public String getWarningVisibility() {
        return warningVisibility;
    }

    @NonNull
    public String getSessionPhase() {
        return sessionPhase;
    }
}
