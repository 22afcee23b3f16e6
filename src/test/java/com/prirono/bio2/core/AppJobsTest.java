package com.prirono.bio2.core;

import static com.prirono.bio2.activities.Headset.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.Headset;
import com.prirono.bio2.activities.PicoDeviceSettingsActivity;
import com.prirono.bio2.activities.PicoLanguageActivity;
import com.prirono.bio2.activities.PicoLauncherActivity;
import com.prirono.bio2.activities.SignInActivity;
import com.prirono.bio2.activities.SignUpActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import server.StubServer;

/** The app's own jobs: start, launcher and language, restart, Home and Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent startedService(Application app, String extra) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (PicoRestartService.class.getName().equals(next.getComponent().getClassName()) && next.hasExtra(extra))
                return next;
        return null;
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void appStartAppliesTheSavedLanguageAndDefaultsAndListensForHome() throws Exception {
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.prirono.bio2-dataDir")
                .resolve("shared_prefs");
        Files.createDirectories(prefs);
        Files.writeString(prefs.resolve("Bio2.xml"), "<map><string name=\"app_language\">he</string></map>");
        Files.writeString(prefs.resolve("pico_presentation.xml"), "<map><int name=\"inhale_ticks\" value=\"7\" />"
                + "<int name=\"hold_in_ticks\" value=\"1\" /><int name=\"exhale_ticks\" value=\"13\" />"
                + "<int name=\"hold_out_ticks\" value=\"1\" /></map>");

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals("he", Locale.getDefault().getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.getResources().getConfiguration().getLayoutDirection());
        SharedPreferences presentation = app.getSharedPreferences("pico_presentation", Context.MODE_PRIVATE);
        for (int i = 0; i < 4; i++)
            assertEquals(PicoBreathingDefaults.ticks()[i], presentation.getInt(PicoBreathingDefaults.KEYS[i], -1));
        assertEquals("אות הלב", PicoUiCatalog.text(app, "Heart signal", "-"));
        assertEquals("127.0.0.1", StartupServerAddress.forConnection(StartupServerAddress.HOST));

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(0);
        assertTrue(PicoSystemNavigation.isHomeLatched(app));
    }

    @Test
    public void theLauncherAsksTheLanguageOnceAndTheAppComesBackInTheOneChosen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent first = Headset.launch();
        assertEquals(PicoLanguageActivity.class.getName(), first.getComponent().getClassName());
        PicoLanguageActivity language = Robolectric.buildActivity(PicoLanguageActivity.class, first).setup().get();
        tap(language, "Русский");
        tap(language, "Продолжить");
        assertEquals("ru", AppLocaleManager.getSavedLanguage(app));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), login.getComponent().getClassName());

        Headset.pico();
        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "1234", 1001);
        SignInActivity signIn = Headset.signIn(login).get();
        SignInActivity shown = signIn;
        Headset.pump(() -> Headset.shown(shown, R.id.pico_login_content), "the login page");
        assertEquals("Сигнал сердца", PicoUiCatalog.text(signIn, "Heart signal", "-"));
        tap(signIn, "Язык");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("he", AppLocaleManager.getSavedLanguage(app));
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(PicoLauncherActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        signIn = Headset.signIn(Headset.launch()).get();
        assertEquals("he", Locale.getDefault().getLanguage());
        assertTrue(AppLocaleManager.isRtl(signIn));
        assertEquals("אות הלב", PicoUiCatalog.text(signIn, "Heart signal", "-"));
        assertEquals("שפה", signIn.getString(R.string.language));

        PicoDeviceSettingsActivity settings = Robolectric.buildActivity(PicoDeviceSettingsActivity.class).setup().get();
        tap(settings, settings.getString(R.string.language));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("en", AppLocaleManager.getSavedLanguage(app));
        assertTrue(settings.isFinishing());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        shadowOf(signUp).clickMenuItem(android.R.id.button2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("ru", AppLocaleManager.getSavedLanguage(app));
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void theRestartWorkerReplacesTheAppWithAFreshLoginThatAcknowledges() {
        Application app = RuntimeEnvironment.getApplication();
        Headset.pico();
        ShadowProcess.setPid(1200);
        SignInActivity old = Headset.signIn().get();
        PicoRestartCoordinator.request(old, "login_exit");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        Intent work = startedService(app, "reason");
        assertEquals("login_exit", work.getStringExtra("reason"));

        ShadowProcess.setPid(1300);
        ServiceController<PicoRestartService> worker =
                Robolectric.buildService(PicoRestartService.class, work).create().startCommand(0, 1);
        idle(1_200);
        assertTrue(ShadowProcess.wasKilled(1200));
        idle(1_000);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("pico_restart", false));

        ShadowProcess.setPid(1400);
        Robolectric.buildActivity(SignInActivity.class, login).setup();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        worker.get().onStartCommand(startedService(app, "ack"), 0, 2);
        assertTrue(shadowOf(worker.get()).isStoppedBySelf());
        idle(10_000);
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse("launched again after the acknowledgement", next.hasExtra("pico_restart"));
    }

    @Test
    public void homeTearsTheAppDownToTheSystemHomeAndWifiSettingsHoldRestarts() {
        Application app = RuntimeEnvironment.getApplication();
        Headset.pico();
        ShadowProcess.setPid(1200);
        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "1234", 1001);
        SignInActivity signIn = Headset.signIn().get();
        Headset.pump(() -> Headset.shown(signIn, R.id.pico_login_content), "the login page");

        tap(signIn, app.getString(R.string.pico_wifi_settings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(PicoSystemNavigation.isAway(app));
        PicoRestartCoordinator.request(signIn, "login_idle_timeout");
        assertNull(startedService(app, "reason"));
        signIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(PicoSystemNavigation.isAway(app));

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(0);
        assertTrue(PicoSystemNavigation.isHomeLatched(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.prirono.bio2.action.VR_FULL_EXIT".equals(i.getAction())));
        ShadowProcess.setPid(1300);
        Robolectric.buildService(PicoRestartService.class, startedService(app, "system_home")).create().startCommand(0, 1);
        idle(2_200);
        assertTrue(ShadowProcess.wasKilled(1200));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertTrue(Robolectric.buildActivity(SignInActivity.class, PicoRestartCoordinator.loginIntent(app))
                .setup().get().isFinishing());
        assertEquals(SignInActivity.class.getName(), Headset.launch().getComponent().getClassName());
        assertFalse(PicoSystemNavigation.isHomeLatched(app));
    }
}
