/*
 * Routes each app launch: after PicoSystemNavigation.launchFromApps, it opens sign-in when a
 * language is saved and the language picker otherwise, in a fresh task, then finishes without
 * showing any UI.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.PicoSystemNavigation;

/** Entry point that routes to sign-in, or to language selection when none is saved. */
public final class PicoLauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PicoSystemNavigation.launchFromApps(this);
        Intent next = AppLocaleManager.hasSelectedLanguage(this)
                ? new Intent(this, SignInActivity.class)
                : new Intent(this, PicoLanguageActivity.class);
        startActivity(next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
