/*
 * Shows a single-choice dialog of the languages AppLocaleManager supports, with the saved one
 * preselected. Picking an entry saves it and relaunches the app's launch activity in a fresh task,
 * so the new locale is applied from the start.
 */
package com.prirono.bio2.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.prirono.bio2.R;

public final class AppLanguageSelectionUi {

    private AppLanguageSelectionUi() {
    }

    public static void showLanguageDialog(Activity activity) {
        if (activity == null) {
            return;
        }

        final String[] languageCodes = AppLocaleManager.LANGUAGES;
        final String[] languageNames = AppLocaleManager.LANGUAGE_NAMES;
        final String currentLanguage = AppLocaleManager.getSavedLanguage(activity);

        // getSavedLanguage always returns an entry of LANGUAGES, so the loop finds a match; 0 is
        // only the starting value.
        int checkedItem = 0;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(currentLanguage)) {
                checkedItem = i;
                break;
            }
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.language_select_title)
                .setSingleChoiceItems(languageNames, checkedItem, (dialog, which) -> {
                    // LANGUAGE_NAMES and LANGUAGES are read by the same index, so which maps the
                    // shown name to its code. setLanguage's apply updates the in-memory
                    // preferences at once, so the relaunched activity in this process reads the
                    // new code.
                    AppLocaleManager.setLanguage(activity, languageCodes[which]);
                    dialog.dismiss();
                    restartApplication(activity);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void restartApplication(Activity activity) {
        Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        // Without a launch intent only the current activity is recreated, so the new locale
        // reaches that activity alone.
        if (intent == null) {
            activity.recreate();
            return;
        }
        // CLEAR_TASK takes effect only together with NEW_TASK; it removes the old activities,
        // which still carry the previous language.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
