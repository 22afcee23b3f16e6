package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.kinesiology.KinesiologyActivity;
import com.prirono.bio2.activities.kinesiology.KinesiologyLiveActivity;
import com.prirono.bio2.activities.kinesiology.KinesiologyResultActivity;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.greenhouse.GreenHouseService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Greenhouse, kinesiology and sign-up from the sign-in buttons that the start-up config shows, on a
 * Pico headset (Headset), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInButtonJobsTest {
    static StubServer server;
    Application app;
    ServiceController<GreenHouseService> service;

    @BeforeClass public static void startServer() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before
    public void headset() {
        app = RuntimeEnvironment.getApplication();
        Headset.pico();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Map<String, Object> startup = server.store.map("startup");
        startup.put("login_page_timer", 0);
        startup.put("login_page_timeout", 0);
        String[][] buttons = {{"2", "Kinesiology"}, {"3", "Greenhouse"}, {"4", "Sign up"}};
        for (String[] b : buttons) {
            startup.put("button_" + b[0] + "_text", b[1]);
            startup.put("button_" + b[0] + "_action", "");
        }
    }

    @After
    public void stationOff() {
        if (service != null) service.destroy();
        G.g_AutoLoadGreenHouse = false;
        G.simulating = false;
        G.SaveSetting(app);
    }

    @Test
    public void greenhouseButtonPlaysThePatientsPlaylist() throws Exception {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> playlist = (List<Map<String, Object>>) server.store.user(1001).get("playlist");
        String clip = "http://www.data-server.example/media/clip.mp4";
        playlist.add(0, media(2, clip, 0, false));
        playlist.add(1, media(3, "M7lc1UVf-VE", 1, false));

        Intent next = tap(signIn(1001), R.id.btn_greenhouse);
        assertEquals(GreenHouseActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<GreenHouseActivity> screen = Robolectric.buildActivity(GreenHouseActivity.class, next).setup();
        GreenHouseActivity greenhouse = screen.get();
        assertEquals("sign-in reports again after an OK", Activity.RESULT_OK, shadowOf(greenhouse).getResultCode());
        VideoView video = greenhouse.findViewById(R.id.video_view);
        TextView youTube = greenhouse.findViewById(R.id.youtube_player);
        ImageView picture = greenhouse.findViewById(R.id.img_view);
        AudioManager audio = (AudioManager) greenhouse.getSystemService(Context.AUDIO_SERVICE);

        waitFor(() -> clip.equals(shadowOf(video).getVideoURIString()));
        assertEquals(View.GONE, picture.getVisibility());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 80 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitFor(() -> youTube.isShown() && "YouTube: M7lc1UVf-VE".contentEquals(youTube.getText()));
        waitFor(() -> picture.isShown() && picture.getDrawable() != null);
        assertEquals(View.GONE, video.getVisibility());
        screen.pause().stop().destroy();
    }

    @Test
    public void loginButtonRunsBothKinesiologyStepsToTheResult() throws Exception {
        Map<String, Object> definitions = server.store.map("kinesiology");
        definitions.put("first_accelerometer_timer", 2000);
        definitions.put("second_accelerometer_timer", 1000);
        definitions.put("first_accelerometer_samples_rate", 5);
        definitions.put("second_accelerometer_samples_rate", 5);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        Intent next = tap(signIn(1001), R.id.btn_login);
        assertEquals(KinesiologyActivity.class.getName(), next.getComponent().getClassName());
        KinesiologyActivity select = Robolectric.buildActivity(KinesiologyActivity.class, next).setup().get();
        ListView tests = select.findViewById(R.id.lst_tests);
        waitFor(() -> tests.getAdapter() != null);
        assertEquals(3, tests.getCount());
        int session = (Integer) G.g_SessionResp.get("session_number");
        select.<EditText>findViewById(R.id.edt_usr_txt).setText("Right arm, standing");
        shadowOf(select).clickMenuItem(R.id.menu_run);
        next = shadowOf(select).getNextStartedActivity();
        KinesiologyLiveActivity live = Robolectric.buildActivity(KinesiologyLiveActivity.class, next).setup().get();

        Vibrator vibrator = (Vibrator) live.getSystemService(Context.VIBRATOR_SERVICE);
        for (int step = 1; step <= 2; step++) {
            waitFor(() -> shadowOf(sensors).hasListener(live));
            assertEquals(500, shadowOf(vibrator).getMilliseconds());
            // The microphone: what the recorder takes down for this step.
            Files.write(new File(live.getCacheDir(), 1001 + "_" + session + "_" + step + ".mp3").toPath(),
                    ("voice " + step).getBytes());
            for (float t = 0; shadowOf(sensors).hasListener(live); t += 0.1f) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{t, 9.81f, -t}).build());
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        next = tap(live, View.NO_ID);
        assertEquals(KinesiologyResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Arm strength: run 1 2 s, run 2 1 s", next.getStringExtra("header"));
        List<String> voices = new ArrayList<>();
        for (Map<String, Object> upload : server.store.uploads)
            if (String.valueOf(upload.get("filename")).startsWith(1001 + "_" + session))
                voices.add(new String((byte[]) upload.get("data")));
        assertEquals(Arrays.asList("voice 1", "voice 2"), voices);

        KinesiologyResultActivity result = Robolectric.buildActivity(KinesiologyResultActivity.class, next).setup().get();
        ImageViewTouch image = result.findViewById(R.id.img_view);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(DataSource.toDataSource(next.getStringExtra("audio")), shadowOf(G.g_Player).getDataSource());
    }

    @Test
    public void registerButtonSignsUpAUserWhoseNewLoginThenSignsIn() throws Exception {
        Intent next = tap(signIn(1001), R.id.btn_register);
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        form.<EditText>findViewById(R.id.edt_fname).setText("Tamar");
        form.<EditText>findViewById(R.id.edt_lname).setText("Golan");
        form.<EditText>findViewById(R.id.edt_email).setText("tamar.golan@clinic4.test");
        form.<EditText>findViewById(R.id.edt_passwd).setText("tg&2024");
        form.<EditText>findViewById(R.id.edt_confirm_passwd).setText("tg&2024");
        form.findViewById(R.id.switch_sex).performClick();
        form.findViewById(R.id.txt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1996, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.btn_register).performClick();
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.registration_completed), ShadowToast.getTextOfLatestToast());

        Map<String, Object> user = server.store.userByEmail("tamar.golan@clinic4.test");
        assertEquals(Arrays.asList("Tamar", "Golan", "tg&2024", "f", "1996/05/12"), Arrays.asList(user.get("first_name"),
                user.get("family_name"), user.get("password"), user.get("gender"), user.get("birthday")));
        // The clinic takes the new patient on, so the therapist can bind the headset to them.
        user.put("clinic_number", 4);
        user.put("therapist_number", 11);
        int number = (Integer) user.get("user_number");
        next = tap(signIn(number), R.id.btn_login);
        assertEquals(KinesiologyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(number, G.g_UsrNum);
        assertEquals("tamar.golan@clinic4.test", G.g_Email);
        // The saved password is kept encrypted, and read back as typed.
        assertNotEquals("tg&2024", app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString("passwd", null));
        G.LoadSetting(app);
        assertEquals("tg&2024", G.g_Passwd);
    }

    @Test
    public void greenhouseServiceStreamsTheSessionsEventsAndItsWatchdogStopsWithTheScreen() throws Exception {
        G.simulating = true;
        ActivityController<GreenHouseActivity> screen = bootThenStation();
        int session = G.session_number;
        waitFor(() -> streamedEvents(session).contains(1));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 79).putExtra(BatteryManager.EXTRA_SCALE, 100));
        waitFor(() -> streamedEvents(session).contains(4004));
        // the uploader's minute window of sensor samples: its GSR on the stream
        waitFor(() -> { synchronized (server.store) { return server.store.stream.get(session).get(6) != null; } });

        Timer watchdog = ReflectionHelpers.getField(service.get(), "m_KeepAliveTimer");
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            watchdog.schedule(new TimerTask() { public void run() {} }, 1);
            throw new AssertionError("the watchdog still runs after the greenhouse closed");
        } catch (IllegalStateException cancelled) {
            // closing the greenhouse sent keep-alive 0
        }
    }

    @Test
    public void greenhouseStartsTheUploaderWhichReportsTheMissingSensorInTheSession() throws Exception {
        G.simulating = false;
        ActivityController<GreenHouseActivity> screen = bootThenStation();
        int session = G.session_number;
        waitFor(() -> streamedEvents(session).contains(4008));
        screen.pause().stop().destroy();
    }

    @Test
    public void withoutAStreamTheUploadersWindowGoesToTheDatabaseGsrInParam5() throws Exception {
        G.simulating = true;
        server.store.data.put("stream_host", "");
        try {
            ActivityController<GreenHouseActivity> screen = bootThenStation();
            List<Map<String, Object>> rows = server.store.session(G.session_number).rows;
            waitFor(() -> { synchronized (server.store) { return !rows.isEmpty(); } });
            // ten GSR values a second in param5, five temperature values in param7
            assertEquals(10, rows.get(0).get("gsr").toString().split(",").length);
            assertEquals(5, rows.get(0).get("temp").toString().split(",").length);
            screen.pause().stop().destroy();
        } finally {
            server.store.data.put("stream_host", "server.vendor.example");
        }
    }

    /**
     * A greenhouse station: the headset boots with auto-load on, the receiver starts the service;
     * then the greenhouse button on sign-in opens the screen, whose session start reaches the
     * running service, as the host delivers it.
     */
    ActivityController<GreenHouseActivity> bootThenStation() throws Exception {
        G.g_AutoLoadGreenHouse = true;
        G.SaveSetting(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(GreenHouseService.class.getName(), boot.getComponent().getClassName());
        service = Robolectric.buildService(GreenHouseService.class, boot).create().startCommand(0, 1);

        Intent next = tap(signIn(1001), R.id.btn_greenhouse);
        ActivityController<GreenHouseActivity> screen = Robolectric.buildActivity(GreenHouseActivity.class, next).create();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(G.session_number, start.getIntExtra("session_number", 0));
        service.withIntent(start).startCommand(0, 2);
        return screen.start().postCreate(null).resume().visible();
    }

    /** The session event types that reached the replacement's signal stream for the session. */
    static List<Integer> streamedEvents(int session) {
        List<Integer> types = new ArrayList<>();
        synchronized (server.store) {
            Map<Integer, List<byte[]>> byType = server.store.stream.get(session);
            if (byType != null && byType.get(1) != null)
                for (byte[] p : byType.get(1)) types.add(ByteBuffer.wrap(p, 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
        return types;
    }

    static Map<String, Object> media(int type, String url, int seconds, boolean repeat) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("media_type", type);
        m.put("play_url", url);
        m.put("play_length", seconds);
        m.put("repeat", repeat);
        m.put("volume_level", 0);
        return m;
    }

    /** The sign-in screen from the app's start, with the bound patient's login loaded and the buttons shown. */
    SignInActivity signIn(int patient) throws Exception {
        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "PriroNo-AB12", patient);
        SignInActivity signIn = Headset.signIn().get();
        waitFor(() -> signIn.findViewById(R.id.btn_greenhouse).isShown()
                && signIn.<EditText>findViewById(R.id.edt_passwd).length() > 0);
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        return signIn;
    }

    /** Taps a button (if any) and returns the next screen the app starts. */
    static Intent tap(Activity screen, int button) throws Exception {
        if (button != View.NO_ID) screen.findViewById(button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    static void waitFor(BooleanSupplier condition) {
        Headset.pump(condition, "the app");
    }
}
