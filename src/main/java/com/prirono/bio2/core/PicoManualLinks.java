/*
 * Builds the clinic manual address for a language, with unknown codes falling back to Hebrew
 * through AppLocaleManager.normalize.
 */
package com.prirono.bio2.core;

public final class PicoManualLinks {
    public static String forLanguage(String languageCode) {
        return "https://vendor.example/help/pico/clinic/"
                + AppLocaleManager.normalize(languageCode) + ".html";
    }

    private PicoManualLinks() {}
}
