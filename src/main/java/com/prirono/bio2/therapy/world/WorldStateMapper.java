package com.prirono.bio2.therapy.world;

import com.prirono.bio2.therapy.model.TherapyOutput;

/**
 * Brings a therapy output's unbounded levels into the world's 0 to 1 range.
 */
public class WorldStateMapper {

    /** A null output gives null, which the session screen shows as an empty world. */
    public WorldState map(TherapyOutput output) {
        if (output == null) {
            return null;
        }
        return new WorldState(
                clamp01(output.getCalmLevel()),
                clamp01(output.getHarmonyLevel()),
                clamp01(output.getTensionLevel()),
                clamp01(output.getWarmthLevel()));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
