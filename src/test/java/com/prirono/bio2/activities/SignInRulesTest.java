package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Headset.pump;
import static com.prirono.bio2.activities.Headset.shown;
import static com.prirono.bio2.activities.Headset.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.core.PicoSessionOptions;
import com.prirono.bio2.core.PicoStartupRetry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import server.StubServer;

/** The rules the sign-in jobs rest on: start-up gates and retry, identifier, binding, reader. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    private SignInActivity loginPage(int therapist, int patient) {
        Headset.pico();
        PicoDeviceBinding.save(app, therapist, "Therapist", "1234", patient);
        SignInActivity signIn = Headset.signIn().get();
        pump(() -> shown(signIn, R.id.pico_login_content)
                && ((TextView) signIn.findViewById(R.id.edt_email)).length() > 0, "the login page");
        return signIn;
    }

    @Test
    public void startupGatesStopTheAppBeforeItsConfigurationIsApplied() {
        Map<String, Object> startup = server.store.map("startup");
        Map<String, Object> kept = new HashMap<>(startup);
        Headset.pico();
        try {
            for (String[] gate : new String[][]{{"last_software_version", "0.3.0", "wrong_version_message"},
                    {"service_allow", "n", "not_allow_message"}}) {
                startup.putAll(kept);
                startup.put(gate[0], gate[1]);
                G.g_ServerUrl = null;
                SignInActivity signIn = Headset.signIn().get();
                pump(signIn::isFinishing, gate[0] + " gate");
                assertEquals(startup.get(gate[2]), ShadowToast.getTextOfLatestToast());
                assertNull(gate[0] + " gate went on", G.g_ServerUrl);
            }
        } finally {
            startup.putAll(kept);
        }
    }

    @Test
    public void startupRetryRunsOneRequestAtATimeBacksOffAndReportsAgainAfterTheGreenhouse() {
        Map<String, Object> reply = new HashMap<>();
        reply.put("service_allow", "y");
        reply.put("login_page_timer", 2);
        reply.put("login_page_timeout", 5L);
        reply.put("regional_database_url", "http://db");
        assertFalse("a Long timeout", PicoStartupRetry.validResponse(reply));
        reply.put("login_page_timeout", 5);
        assertTrue(PicoStartupRetry.validResponse(reply));
        reply.put("regional_database_url", "");
        assertFalse(PicoStartupRetry.validResponse(reply));
        Map<String, Object> refused = new HashMap<>();
        refused.put("service_allow", "no");
        assertTrue("a refusal needs nothing else", PicoStartupRetry.validResponse(refused));

        PicoStartupRetry retry = new PicoStartupRetry();
        assertTrue(retry.begin());
        assertFalse("two requests at once", retry.begin());
        long[] delays = new long[5];
        for (int i = 0; i < 5; i++) {
            retry.complete(false);
            delays[i] = retry.delayMs();
            retry.begin();
        }
        assertEquals("[5000, 10000, 20000, 30000, 30000]", java.util.Arrays.toString(delays));
        retry.complete(true);
        assertFalse(retry.begin());

        Map<String, Object> startup = server.store.map("startup");
        startup.put("button_3_text", "Greenhouse");
        try {
            SignInActivity signIn = loginPage(12, 1004);
            Object reported = server.store.devices.get(Headset.SERIAL).get("last_seen_ms");
            tap(signIn, "Greenhouse");
            Intent[] greenhouse = new Intent[1];
            pump(() -> (greenhouse[0] = Headset.started(GreenHouseActivity.class)) != null, "the greenhouse");
            shadowOf(signIn).receiveResult(greenhouse[0], Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            pump(() -> !reported.equals(server.store.devices.get(Headset.SERIAL).get("last_seen_ms")),
                    "the report after the greenhouse");
        } finally {
            startup.put("button_3_text", "");
        }
    }

    @Test
    public void anEmptyOrUnsendableIdentifierIsRefusedWithItsMessage() {
        SignInActivity signIn = loginPage(11, 1001);
        EditText identifier = signIn.findViewById(R.id.pico_personal_identifier);
        int sessions = server.store.sessions.size();

        tap(signIn, app.getString(R.string.pico_personal_identifier));
        tap(signIn, app.getString(R.string.pico_keypad_enter_training));
        assertEquals(app.getString(R.string.pico_identifier_required), ShadowToast.getTextOfLatestToast());
        assertTrue("the keypad closed on an empty identifier", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        identifier.setText("   ");
        tap(signIn, app.getString(R.string.pico_start_session));
        assertEquals(app.getString(R.string.pico_identifier_required), identifier.getError().toString());
        identifier.setText("12345678901234567890123456789012345678901234567890X");
        tap(signIn, app.getString(R.string.pico_start_session));
        assertEquals(app.getString(R.string.pico_identifier_invalid), identifier.getError().toString());
        identifier.setText("患者");
        tap(signIn, app.getString(R.string.pico_start_session));
        assertEquals(app.getString(R.string.pico_identifier_invalid), identifier.getError().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("a refused identifier reached the monitor", sessions, server.store.sessions.size());

        app.getSharedPreferences(PicoSessionOptions.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(PicoSessionOptions.REQUIRE_IDENTIFIER, false).commit();
        identifier.setText("");
        tap(signIn, app.getString(R.string.pico_start_session));
        pump(() -> server.store.sessions.size() > sessions, "a session without an identifier when none is required");
    }

    @Test
    public void theKeypadReplacesAPresetValueDeletesClearsAndStopsAtItsLimit() {
        PicoNumericEntry entry = new PicoNumericEntry("42", 3);
        entry.key("7");
        assertEquals("7", entry.value());
        for (String key : new String[]{"8", "9", "1"}) entry.key(key);
        assertEquals("789", entry.value());
        entry.key("\u232b");
        assertEquals("78", entry.value());
        entry.key("\u00d7");
        assertEquals("", entry.value());
        PicoNumericEntry preset = new PicoNumericEntry("42", 3);
        preset.key("\u232b");
        assertEquals("a delete on a preset value clears it", "", preset.value());
    }

    @Test
    public void aBindingNeedsTherapistPatientAndASensorSerialOrAUsbReader() {
        assertFalse(PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "1234", 0));
        assertFalse(PicoDeviceBinding.save(app, 0, "Dr. Maya Adler", "1234", 1001));
        assertFalse(PicoDeviceBinding.save(app, 11, " ", "1234", 1001));
        assertFalse(PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "", 1001));
        assertFalse(PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "-12", 1001));
        assertFalse(PicoDeviceBinding.load(app).configuredForAcquisition(app));

        assertTrue(PicoDeviceBinding.save(app, 11, " Dr. Maya Adler ", "PriroNo-ab12", 1001));
        PicoDeviceBinding bound = PicoDeviceBinding.load(app);
        assertEquals("AB12", bound.sensorSerial);
        assertEquals("Dr. Maya Adler", bound.therapistName);
        assertTrue(bound.configuredForAcquisition(app));

        Headset.usbReader();
        assertTrue("a USB reader needs no serial", PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "", 1002));
        PicoDeviceBinding usb = PicoDeviceBinding.load(app);
        assertEquals(bound.revision + 1, usb.revision);
        assertFalse(usb.configured());
        assertTrue(usb.configuredForAcquisition(app));
    }

    @Test
    public void theWebEntryOpensTheUsbMonitorWhenAReaderIsPlugged() {
        Headset.pico();
        Headset.usbReader();
        G.use_ble_reader = true;
        G.login_url_address = "https://www.monitor-host.example/TrainingMonitorPico/entry.ashx";
        G.picoEntryTicket = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        ActivityController<WebVRActivity> web = Robolectric.buildActivity(WebVRActivity.class).setup();
        web.get().findViewById(R.id.vrBtn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BioFeedbackActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(G.use_ble_reader);
        assertTrue(web.get().isFinishing());
    }
}
