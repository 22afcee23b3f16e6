package com.prirono.bio2.core;

import java.util.Locale;

/** Normalizes and matches PriroNo device identifiers. */
public final class PicoSensorSerial {
    private PicoSensorSerial() {}

    public static String normalize(String value) {
        if (value == null) return "";
        // The prefix is removed case-insensitively with any separators, e.g. "PriroNo-ab12"
        // becomes "AB12".
        String clean = value.trim().replaceFirst("(?i)^PriroNo[\\s:_-]*", "").trim();
        // Anything other than 1 to 64 characters that start with a letter or digit normalises to
        // "".
        return clean.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,63}")
                ? clean.toUpperCase(java.util.Locale.ROOT) : "";
    }

    public static boolean isPriroNoAdvertisement(String advertisedName) {
        return advertisedName != null
                && advertisedName.trim().toLowerCase(java.util.Locale.ROOT).startsWith("prirono");
    }

    /**
     * Fails closed unless the full expected identifier equals the identifier of a PriroNo
     * advertisement name. Partial identifiers are not accepted.
     */
    public static boolean matches(String expectedRaw, String advertisedName) {
        String expected = normalize(expectedRaw);
        // An empty expected value never matches. The advertised name must itself start with
        // "prirono", so a bare "AB12" is rejected.
        return !expected.isEmpty() && isPriroNoAdvertisement(advertisedName)
                && expected.equals(normalize(advertisedName));
    }
}
