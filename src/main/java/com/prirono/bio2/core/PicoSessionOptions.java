/*
 * Reads session options from the pico_presentation preferences and validates typed baseline
 * durations.
 */
package com.prirono.bio2.core;

import android.content.Context;

/** Local session options stored in shared preferences. */
public final class PicoSessionOptions {
    public static final String PREFS = "pico_presentation";
    public static final String REQUIRE_IDENTIFIER = "require_identifier";
    public static final String BASELINE_SECONDS = "baseline_seconds";
    public static final int DEFAULT_BASELINE_SECONDS = 60;

    private PicoSessionOptions() {}

    /**
     * Defaults to true when the key was never written.
     */
    public static boolean requiresIdentifier(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(REQUIRE_IDENTIFIER, true);
    }

    public static int baselineSeconds(Context context) {
        int seconds = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(BASELINE_SECONDS, DEFAULT_BASELINE_SECONDS);
        // A stored zero or negative value falls back to 60.
        return seconds > 0 ? seconds : DEFAULT_BASELINE_SECONDS;
    }

    public static boolean identifierMissing(boolean required, String identifier) {
        // An identifier of only whitespace counts as missing.
        return required && (identifier == null || identifier.trim().isEmpty());
    }

    public static int parseBaselineSeconds(String value) {
        // The digits-only pattern rejects signs, spaces and empty strings before parsing. Zero is
        // rejected afterwards, and a value beyond int range, such as 3000000000, surfaces as the
        // same IllegalArgumentException through NumberFormatException.
        if (value == null || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid baseline duration");
        }
        try {
            int seconds = Integer.parseInt(value);
            if (seconds <= 0) throw new IllegalArgumentException("Invalid baseline duration");
            return seconds;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid baseline duration", ex);
        }
    }
}
