/*
 * Output values for the current phase: four double levels named calm, harmony, tension and warmth,
 * the id of the phase they belong to, and a guidance text, all fixed at construction.
 */
package com.prirono.bio2.therapy.model;

/**
 * Represents the therapy output state for the current phase.
 */
public class TherapyOutput {
    private final String currentPhaseId;
    /**
     * Levels are stored exactly as given; this class sets no range on them.
     */
    private final double calmLevel;
    private final double harmonyLevel;
    private final double tensionLevel;
    private final double warmthLevel;
    /**
     * The constructor does not check the prompt, so it may be null.
     */
    private final String guidancePrompt;

    /**
     * The four levels share type double, so the argument order calm, harmony, tension, warmth must
     * be kept; a swap still compiles.
     */
    public TherapyOutput(String currentPhaseId, double calmLevel, double harmonyLevel, double tensionLevel, double warmthLevel, String guidancePrompt) {
        this.currentPhaseId = currentPhaseId;
        this.calmLevel = calmLevel;
        this.harmonyLevel = harmonyLevel;
        this.tensionLevel = tensionLevel;
        this.warmthLevel = warmthLevel;
        this.guidancePrompt = guidancePrompt;
    }

    public String getCurrentPhaseId() {
        return currentPhaseId;
    }

    public double getCalmLevel() {
        return calmLevel;
    }

    public double getHarmonyLevel() {
        return harmonyLevel;
    }

    public double getTensionLevel() {
        return tensionLevel;
    }

    public double getWarmthLevel() {
        return warmthLevel;
    }

    public String getGuidancePrompt() {
        return guidancePrompt;
    }
}
