/*
 * Persists the Quest API provisioning settings in the app's private SharedPreferences file, which
 * is named after the app_name string resource, and reads them back as a
 * QuestApiProvisioningSettings value. load maps each stored key to a constructor argument and
 * falls back to null, false, "Bearer" or "Authorization" where a key is absent. save writes every
 * field through one editor and applies it in the background. Strings are trimmed on save and blank
 * ones are removed, so a later load returns the default rather than an empty value.
 */
package com.prirono.bio2.runtime.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirono.bio2.R;

public final class SharedPrefsQuestApiProvisioningStore {
    private final Context context;

    public SharedPrefsQuestApiProvisioningStore(Context context) {
        // Only the application context is kept, so a long-lived store does not hold on to whatever
        // Context was passed in.
        this.context = context.getApplicationContext();
    }

    public QuestApiProvisioningSettings load() {
        SharedPreferences preferences = preferences();
        // The arguments must stay in the settings constructor's order; because a blank scheme is
        // removed on save, it loads back as "Bearer".
        return new QuestApiProvisioningSettings(
                preferences.getString("quest_api_base_url", null),
                preferences.getBoolean("quest_api_use_dev_override", false),
                preferences.getBoolean("quest_api_allow_transition_fallback", false),
                preferences.getString("quest_api_dev_base_url", null),
                preferences.getString("quest_api_auth_token", null),
                preferences.getString("quest_api_auth_scheme", "Bearer"),
                preferences.getString("quest_api_auth_header_name", "Authorization")
        );
    }

    /**
     * A null settings removes all five string keys and writes both flags as false, so save(null)
     * resets the store to what load reports as defaults.
     */
    public void save(QuestApiProvisioningSettings settings) {
        SharedPreferences.Editor editor = preferences().edit();
        putOrRemove(editor, "quest_api_base_url", settings == null ? null : settings.getQuestApiBaseUrl());
        editor.putBoolean(
                "quest_api_use_dev_override",
                settings != null && settings.isUseDevOverride()
        );
        editor.putBoolean(
                "quest_api_allow_transition_fallback",
                settings != null && settings.isAllowTransitionFallback()
        );
        putOrRemove(editor, "quest_api_dev_base_url", settings == null ? null : settings.getQuestApiDevBaseUrl());
        putOrRemove(editor, "quest_api_auth_token", settings == null ? null : settings.getQuestApiAuthToken());
        putOrRemove(editor, "quest_api_auth_scheme", settings == null ? null : settings.getQuestApiAuthScheme());
        putOrRemove(editor, "quest_api_auth_header_name", settings == null ? null : settings.getQuestApiAuthHeaderName());
        // apply updates the in-memory preferences at once, so a load straight after save already
        // sees the new values even before the disk write ends.
        editor.apply();
    }

    private SharedPreferences preferences() {
        // The file name is resolved from the resource on each call, so changing app_name points
        // the store at a different file in which every key starts out absent.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Example: " abc " is stored as "abc", while "   " or null removes the key.
     */
    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value == null || value.trim().length() == 0) {
            editor.remove(key);
        } else {
            editor.putString(key, value.trim());
        }
    }
}
