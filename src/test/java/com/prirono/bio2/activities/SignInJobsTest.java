package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Headset.pump;
import static com.prirono.bio2.activities.Headset.shown;
import static com.prirono.bio2.activities.Headset.tap;
import static com.prirono.bio2.activities.Headset.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import com.prirono.bio2.activities.kinesiology.KinesiologyActivity;
import com.prirono.bio2.audio.BackgroundAudioProofService;
import com.prirono.bio2.core.PicoRestartService;
import java.security.Permission;
import java.time.Duration;
import static org.junit.Assert.fail;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.network.PicoMonitorClient;
import com.prirono.bio2.usb.DeviceScanActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StubServer;
import server.Store;

/** The sign-in jobs from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    /** The WebView's post, kept as the host's browser would receive it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String url;
        static byte[] body;
        @Implementation protected void postUrl(String url, byte[] body) { PostingWebView.url = url; PostingWebView.body = body; }
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Whether an activity of this type was started (kept in found); what was started before it is taken. */
    private final Intent[] found = new Intent[1];

    private boolean starts(Class<?> type) {
        return (found[0] = Headset.started(type)) != null;
    }

    private static void choose(int row) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, row, row);
    }

    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private ActivityController<SignInActivity> boundSignIn() {
        return boundSignIn(11, 1001);
    }

    private ActivityController<SignInActivity> boundSignIn(int therapist, int patient) {
        Headset.pico();
        PicoDeviceBinding.save(app, therapist, "Therapist " + therapist, "1234", patient);
        ActivityController<SignInActivity> c = Headset.signIn();
        pump(() -> shown(c.get(), R.id.pico_login_content)
                && ((TextView) c.get().findViewById(R.id.edt_email)).length() > 0, "the bound patient's login");
        while (started() != null) continue;
        return c;
    }

    @Test
    public void startupWaitsForTheNetworkRetriesAndAppliesTheServersConfiguration() {
        Headset.pico();
        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "1234", 1001);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ActivityController<SignInActivity> c = Headset.signIn();
        SignInActivity signIn = c.get();
        assertTrue(texts(signIn).containsAll(java.util.Arrays.asList(app.getString(R.string.pico_server_waiting),
                app.getString(R.string.retry), app.getString(R.string.pico_wifi_settings))));

        shadowOf(cm).setActiveNetworkInfo(online);
        pump(() -> shown(signIn, R.id.pico_login_content), "the login page after the retry");

        Map<String, Object> device = server.store.devices.get(Headset.SERIAL);
        assertEquals("Pico 4", device.get("model"));
        assertEquals("0.2.9", device.get("app_version"));
        assertEquals(true, device.get("secure"));
        assertEquals("http://www.data-server.example/bfa/Data/DBInterface.ashx", G.g_ServerUrl);
        assertEquals(5, G.g_login_page_timeout);
        assertEquals("End training", G.g_secondPageRightButtonText);
        Button privacy = signIn.findViewById(R.id.btn_bioFeedback);
        assertTrue(privacy.isShown());
        assertEquals("Privacy", privacy.getText().toString());
        assertFalse(shown(signIn, R.id.btn_help));
        assertEquals("Connected to the clinic server", ((TextView) signIn.findViewById(R.id.custom_toast)).getText().toString());
        assertFalse(texts(signIn).contains(app.getString(R.string.pico_server_waiting)));
    }

    @Test
    public void withNoBindingTheDeviceSettingsBindTherapistPatientAndSensor() {
        Headset.pico();
        ActivityController<SignInActivity> c = Headset.signIn();
        pump(() -> starts(PicoDeviceSettingsActivity.class), "the device settings");
        assertFalse(shown(c.get(), R.id.pico_login_content));
        c.pause().stop();

        ActivityController<PicoDeviceSettingsActivity> s =
                Robolectric.buildActivity(PicoDeviceSettingsActivity.class, found[0]).setup();
        PicoDeviceSettingsActivity settings = s.get();
        String loading = app.getString(R.string.clinic4_loading);
        pump(() -> !texts(settings).contains(loading), "the therapists");
        tap(settings, app.getString(R.string.clinic4_choose_therapist));
        choose(0);
        pump(() -> !texts(settings).contains(loading), "the patients");
        tap(settings, app.getString(R.string.clinic4_choose_patient));
        choose(0);
        tap(settings, app.getString(R.string.pico_sensor_serial_hint));
        for (String key : new String[]{"5", "0", "7", "1"}) tap(settings, key);
        tap(settings, app.getString(R.string.pico_action_confirm));
        tap(settings, app.getString(R.string.pico_save_settings));

        PicoDeviceBinding binding = PicoDeviceBinding.load(app);
        assertEquals(11, binding.therapistId);
        assertEquals("Dr. Maya Adler", binding.therapistName);
        assertEquals(1001, binding.patientId);
        assertEquals("5071", binding.sensorSerial);
        Intent back = started();
        assertEquals(SignInActivity.class.getName(), back.getComponent().getClassName());
        c.newIntent(back).restart().resume().windowFocusChanged(true);
        pump(() -> shown(c.get(), R.id.pico_login_content)
                && "noa.cohen@clinic4.test".contentEquals(((TextView) c.get().findViewById(R.id.edt_email)).getText()),
                "the login page with the bound patient");
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void theBoundPatientStartsASessionThroughTheMonitorAndTheWebEntry() throws Exception {
        SignInActivity signIn = boundSignIn().get();
        tap(signIn, app.getString(R.string.pico_personal_identifier));
        for (String key : new String[]{"7", "4", "2"}) tap(signIn, key);
        tap(signIn, app.getString(R.string.pico_keypad_enter_training));
        pump(() -> starts(WebVRActivity.class), "the web entry");

        assertEquals("742", G.picoSessionComment);
        Store.Session session = server.store.session(G.session_number);
        assertEquals(1001, session.patient);
        assertEquals(Headset.SERIAL, session.headset);
        assertEquals(PicoMonitorClient.BASE + "entry.ashx", G.login_url_address);

        ActivityController<WebVRActivity> web = Robolectric.buildActivity(WebVRActivity.class, found[0]).setup();
        assertEquals(G.login_url_address, PostingWebView.url);
        assertEquals("ticket=" + session.ticket, new String(PostingWebView.body, StandardCharsets.US_ASCII));
        assertEquals("", G.picoEntryTicket);
        HttpURLConnection entry = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
        entry.setDoOutput(true);
        try (OutputStream out = entry.getOutputStream()) { out.write(PostingWebView.body); }
        assertEquals(200, entry.getResponseCode());
        try (InputStream in = entry.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .contains("Session " + session.number + " of Noa Cohen is open"));
        }

        tap(web.get(), "Start training");
        assertEquals(DeviceScanActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(G.use_ble_reader);
        assertTrue(web.get().isFinishing());
    }

    private static Intent next(java.util.function.Supplier<Intent> intents, Class<?> type) {
        for (Intent next; (next = intents.get()) != null; )
            if (type.getName().equals(next.getComponent().getClassName())) return next;
        return null;
    }

    private Intent startedService(Class<?> type) {
        return next(shadowOf(app)::getNextStartedService, type);
    }

    @Test
    public void theIdleTimeoutAndExitAskTheRestartWorkerForAFreshLogin() {
        boundSignIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("login_idle_timeout", startedService(PicoRestartService.class).getStringExtra("reason"));

        SignInActivity again = boundSignIn().get();
        tap(again, app.getString(R.string.exit));
        assertEquals("login_exit", startedService(PicoRestartService.class).getStringExtra("reason"));
        assertFalse(again.findViewById(R.id.pico_login_exit).isEnabled());
        assertFalse(again.findViewById(R.id.pico_start_session).isEnabled());
    }

    @Test
    public void theButtonsTheServerConfiguresOpenTheirPageOrScreen() {
        Map<String, Object> startup = server.store.map("startup");
        Map<String, Object> kept = new java.util.HashMap<>(startup);
        startup.put("button_2_text", "Kinesiology");
        startup.put("button_2_action", "");
        startup.put("button_3_text", "Greenhouse");
        startup.put("button_4_text", "Register");
        startup.put("button_5_text", "Near me");
        startup.put("button_6_text", "Help");
        try {
            // the legacy login takes an e-mail whose last label has 2 to 4 letters
            SignInActivity signIn = boundSignIn(12, 1004).get();
            tap(signIn, "Privacy");
            assertEquals("http://www.data-server.example/media/privacy.html", started().getDataString());
            tap(signIn, "Help");
            assertEquals("http://www.training-portal.example/index.php/instructions/", started().getDataString());
            tap(signIn, app.getString(R.string.privacy_policy));
            assertEquals("http://www.data-server.example/media/privacy.html", started().getDataString());
            tap(signIn, "Register");
            assertEquals(SignUpActivity.class.getName(), started().getComponent().getClassName());
            tap(signIn, "Kinesiology");
            pump(() -> starts(KinesiologyActivity.class), "kinesiology after the login");
            tap(signIn, "Greenhouse");
            pump(() -> starts(GreenHouseActivity.class), "the greenhouse after the login");
            tap(signIn, "Near me");
            pump(() -> starts(DeviceScanActivity.class), "near me after the login");
            assertTrue(signIn.isFinishing());

            // the legacy biofeedback button opens a new session at each press
            startup.put("button_1_text", "Biofeedback");
            startup.put("button_1_action", "");
            SignInActivity again = boundSignIn().get();
            tap(again, "Biofeedback");
            pump(() -> starts(WebVRActivity.class), "the web entry");
            int first = G.session_number;
            tap(again, "Biofeedback");
            pump(() -> starts(WebVRActivity.class), "the second web entry");
            assertTrue(G.session_number > first);
        } finally {
            startup.putAll(kept);
        }
    }

    @Test
    public void manualWifiAutoStartAndTheBackgroundAudioTest() {
        SignInActivity signIn = boundSignIn().get();
        tap(signIn, app.getString(R.string.pico_manual_title));
        assertEquals(PicoManualActivity.class.getName(), started().getComponent().getClassName());
        tap(signIn, app.getString(R.string.pico_wifi_settings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        tap(signIn, "Start the greenhouse automatically");
        assertTrue(G.g_AutoLoadGreenHouse);
        assertTrue(app.getSharedPreferences("Bio2", Context.MODE_PRIVATE).getBoolean("autoloadgreenhouse", false));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "biosignal.GH.APP.UPDATE.SETTING".equals(i.getAction())));

        tap(signIn, app.getString(R.string.background_audio_start));
        Intent audio = startedService(BackgroundAudioProofService.class);
        assertNotNull(audio);
        List<AudioTrack> tracks = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        ServiceController<BackgroundAudioProofService> tone =
                Robolectric.buildService(BackgroundAudioProofService.class, audio).create().startCommand(0, 1);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        tap(signIn, app.getString(R.string.background_audio_stop));
        assertNotNull(next(shadowOf(app)::getNextStoppedService, BackgroundAudioProofService.class));
        tone.destroy();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
    }

    @Test
    public void aUsbReaderShowsTheLoginAndTheServiceCommandEndsTheApp() {
        Headset.pico();
        Headset.usbReader();
        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "", 1001);
        ActivityController<SignInActivity> c = Headset.signIn();
        SignInActivity signIn = c.get();
        pump(() -> shown(signIn, R.id.pico_login_content), "the login page");
        c.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(shown(signIn, R.id.pico_login_content));

        SecurityManager kept = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            app.sendBroadcast(new Intent("biosignal.GH.SERVICE.EVT").putExtra("CMD", 1000));
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app went on");
        } catch (RuntimeException exit) {
            Throwable cause = exit;
            while (!(cause instanceof SecurityException) && cause.getCause() != null) cause = cause.getCause();
            assertEquals("exit 0", cause.getMessage());
        } finally {
            System.setSecurityManager(kept);
        }
        assertTrue(signIn.isFinishing());
    }
}
