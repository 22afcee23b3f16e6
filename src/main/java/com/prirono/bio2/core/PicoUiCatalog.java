/*
 * Translates UI strings from a bundled asset, keyed by their English text. initialize reads the
 * asset once and indexes each entry by its en field. text returns English directly, otherwise the
 * entry's value for the language, and without an entry the inline Hebrew for "he" or the English.
 */
package com.prirono.bio2.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bundled PICO UI text catalogue, keyed by the English text. */
public final class PicoUiCatalog {

    private static final Map<String, JSONObject> entries = new HashMap<>();
    /**
     * Set only after every entry is parsed, so a failed load is attempted again on the next call.
     */
    private static boolean loaded;

    private PicoUiCatalog() {
    }

    public static synchronized void initialize(Context context) {
        if (loaded) {
            return;
        }
        try (InputStream input = context.getAssets()
                .open("pico-ui-catalog.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            JSONArray values = new JSONObject(output.toString("UTF-8"))
                    .getJSONArray("entries");
            for (int index = 0; index < values.length(); index++) {
                JSONObject entry = values.getJSONObject(index);
                // If two entries have the same English text, the later one wins.
                entries.put(entry.getString("en"), entry);
            }
            loaded = true;
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Missing PICO UI catalog", error);
        }
    }

    public static String text(String language, String en, String he) {
        if ("en".equals(language)) {
            return en;
        }

        JSONObject entry = entries.get(en);
        if (entry != null) {
            // If the entry has no value for this language, the English text is returned.
            return entry.optString(language, en);
        }

        // A language other than en or he with no catalogue entry gets English.
        return "he".equals(language) ? he : en;
    }

    public static String text(Context context, String en, String he) {
        initialize(context);
        return text(AppLocaleManager.getSavedLanguage(context), en, he);
    }
}
