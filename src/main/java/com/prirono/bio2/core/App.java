/*
 * Localises the application's base context to the saved language as soon as it is attached.
 * onCreate then reapplies that locale to the application's resources and runs the remaining
 * startup steps in the order shown.
 */
package com.prirono.bio2.core;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLocaleManager.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StartupServerAddress.start();
        AppLocaleManager.applyToApplication(this);
        PicoBreathingDefaults.apply(this);
        PicoUiCatalog.initialize(this);
        PicoSystemNavigation.install(this);
    }
}
