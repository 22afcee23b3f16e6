/*
 * Keeps the app's language choice in the preferences file named after the app_name string and
 * applies it in two ways. wrap builds a new localised context for attachBaseContext, while
 * applyToApplication, setLanguage and confirmFirstLanguage rewrite an existing Resources object in
 * place. Every stored or requested code passes through normalize, so anything outside LANGUAGES
 * becomes Hebrew. Both paths also change the JVM default Locale. The same preferences file holds
 * the settings of G.
 */
package com.prirono.bio2.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.prirono.bio2.R;

import java.util.Locale;

public final class AppLocaleManager {

    public static final String LANGUAGE_HEBREW = "he";
    public static final String LANGUAGE_ENGLISH = "en";

    /**
     * Order here is the dialog order; normalize returns these exact strings, so callers can
     * compare with equals.
     */
    public static final String[] LANGUAGES = new String[]{
            LANGUAGE_HEBREW,
            LANGUAGE_ENGLISH,
            "ar",
            "ru",
            "es",
            "fr"
    };

    /**
     * Display names, matched to LANGUAGES by index; both arrays must keep the same length and
     * order.
     */
    public static final String[] LANGUAGE_NAMES = new String[]{
            "\u05e2\u05d1\u05e8\u05d9\u05ea",
            "English",
            "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
            "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
            "Espa\u00f1ol",
            "Fran\u00e7ais"
    };

    private static final String PREF_LANGUAGE_KEY = "app_language";

    private AppLocaleManager() {
    }

    public static Context wrap(Context base) {
        if (base == null) {
            return null;
        }
        return updateContextLocale(base, getSavedLanguage(base));
    }

    public static void applyToApplication(Context context) {
        if (context == null) {
            return;
        }
        updateResources(context.getResources(), getSavedLanguage(context));
    }

    public static void setLanguage(Context context, String languageCode) {
        if (context == null) {
            return;
        }
        String language = normalize(languageCode);
        // apply writes to disk in the background; an unsupported code is saved as he because of
        // normalize.
        preferences(context).edit().putString(PREF_LANGUAGE_KEY, language).apply();
        updateResources(context.getResources(), language);
    }

    public static String getSavedLanguage(Context context) {
        if (context == null) {
            return LANGUAGE_HEBREW;
        }
        // A missing key, a null context or an unknown stored value all give he; only
        // hasSelectedLanguage tells whether anything was chosen.
        return normalize(preferences(context).getString(PREF_LANGUAGE_KEY, LANGUAGE_HEBREW));
    }

    public static boolean hasSelectedLanguage(Context context) {
        // Reads with a null default, so an absent key gives false; a stored iw counts as selected,
        // and supportedSelection(null) is false.
        return context != null && supportedSelection(
                preferences(context).getString(PREF_LANGUAGE_KEY, null));
    }

    /**
     * Expects a non-null context. commit writes synchronously and returns false on failure, in
     * which case no resources change. On success both this context's resources and the application
     * context's are updated, since an activity may hold its own Resources.
     */
    public static boolean confirmFirstLanguage(Context context, String languageCode) {
        String language = normalize(languageCode);
        if (!preferences(context).edit()
                .putString(PREF_LANGUAGE_KEY, language)
                .commit()) {
            return false;
        }
        updateResources(context.getResources(), language);
        applyToApplication(context.getApplicationContext());
        return true;
    }

    public static boolean isHebrew(Context context) {
        return LANGUAGE_HEBREW.equals(getSavedLanguage(context));
    }

    public static boolean isRtl(Context context) {
        String language = getSavedLanguage(context);
        // Only Hebrew and Arabic are treated as right-to-left.
        return LANGUAGE_HEBREW.equals(language) || "ar".equals(language);
    }

    /**
     * Shares the file with G.LoadSetting and G.SaveSetting, which leave the language key
     * untouched.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.app_name),
                Context.MODE_PRIVATE);
    }

    static boolean supportedSelection(String value) {
        if ("iw".equalsIgnoreCase(value)) {
            return true;
        }
        for (String language : LANGUAGES) {
            if (language.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive match against LANGUAGES, accepting iw, the older ISO code for Hebrew. For
     * example, FR gives fr, IW gives he, and null or de give he.
     */
    static String normalize(String value) {
        if ("iw".equalsIgnoreCase(value)) {
            return LANGUAGE_HEBREW;
        }
        for (String language : LANGUAGES) {
            if (language.equalsIgnoreCase(value)) {
                return language;
            }
        }
        return LANGUAGE_HEBREW;
    }

    private static Context updateContextLocale(Context context, String languageCode) {
        Locale locale = new Locale(normalize(languageCode));
        // Locale.setDefault changes the JVM-wide default, which also affects any formatting done
        // through the default locale.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // setLayoutDirection makes layouts right-to-left for he and ar.
        configuration.setLayoutDirection(locale);
        // AppCompat builds its activity's resources with createConfigurationContext on this
        // context, which would start again from the system's configuration: keep the locale.
        return new ContextWrapper(localized(context, configuration)) {
            @Override
            public Context createConfigurationContext(Configuration override) {
                // Starting from this wrapper's already localised configuration and applying
                // override with updateFrom changes only the fields override sets, so a night-mode
                // or font-scale change keeps the chosen locale.
                Configuration merged = new Configuration(getResources().getConfiguration());
                merged.updateFrom(override);
                return localized(getBaseContext(), merged);
            }
        };
    }

    /**
     * Contexts of one configuration share their resources, which updateResources may have turned
     * to another language since: this sets them back.
     */
    private static Context localized(Context context, Configuration configuration) {
        Context localized = context.createConfigurationContext(configuration);
        localized.getResources().updateConfiguration(configuration, null);
        return localized;
    }

    private static void updateResources(Resources resources, String languageCode) {
        // A null Resources is skipped without any change.
        if (resources == null) {
            return;
        }

        Locale locale = new Locale(normalize(languageCode));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // Passing the current display metrics keeps them as they are while locale and layout
        // direction are replaced.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
