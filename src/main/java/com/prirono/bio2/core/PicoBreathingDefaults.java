/*
 * Migrates the four breathing tick settings in the pico_presentation preferences at most once,
 * guarded by a marker flag, and hands out copies of the current defaults.
 */
package com.prirono.bio2.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Breathing tick defaults 8/0/12/0. A one-time migration replaces the stored
 * values only if all four still hold the previous defaults 7/1/13/1.
 */
public final class PicoBreathingDefaults {
    private static final String MIGRATED = "breathing_defaults_4060_v1";
    public static final String[] KEYS = {
            "inhale_ticks", "hold_in_ticks", "exhale_ticks", "hold_out_ticks"
    };
    private static final int[] DEFAULTS = {8, 0, 12, 0};
    private static final int[] PREVIOUS = {7, 1, 13, 1};

    private PicoBreathingDefaults() {}

    /**
     * Returns a copy, so callers cannot change the shared defaults.
     */
    public static int[] ticks() { return DEFAULTS.clone(); }

    public static void apply(Context context) {
        apply(context.getSharedPreferences("pico_presentation", Context.MODE_PRIVATE));
    }

    public static void apply(SharedPreferences preferences) {
        if (preferences.getBoolean(MIGRATED, false)) return;
        boolean oldFactoryPreset = true;
        // A missing key reads as the new default, which never equals the old one, so only stores
        // holding all four old values are migrated. For instance, 7/1/13/2 is left alone.
        for (int i = 0; i < KEYS.length; i++)
            oldFactoryPreset &= preferences.getInt(KEYS[i], DEFAULTS[i]) == PREVIOUS[i];

        // The marker is set even when nothing is rewritten, so custom values are checked only
        // once.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(MIGRATED, true);
        if (oldFactoryPreset)
            for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], DEFAULTS[i]);
        editor.commit();
    }
}
