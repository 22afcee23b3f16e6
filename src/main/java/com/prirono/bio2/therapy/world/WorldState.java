package com.prirono.bio2.therapy.world;

/**
 * What the session's world shows: four levels, each from 0 to 1.
 */
public class WorldState {
    private final double calmLevel;
    private final double harmonyLevel;
    private final double tensionLevel;
    private final double warmthLevel;

    public WorldState(double calmLevel, double harmonyLevel, double tensionLevel, double warmthLevel) {
        this.calmLevel = calmLevel;
        this.harmonyLevel = harmonyLevel;
        this.tensionLevel = tensionLevel;
        this.warmthLevel = warmthLevel;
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
}
