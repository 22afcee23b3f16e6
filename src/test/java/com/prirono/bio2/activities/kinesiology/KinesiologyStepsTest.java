package com.prirono.bio2.activities.kinesiology;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prirono.bio2.core.G;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** A kinesiology step: its accelerometer windows as the server gets them, and the ways it aborts. */
@RunWith(RobolectricTestRunner.class)
public class KinesiologyStepsTest {
    static StubServer server;
    Application app;
    SensorManager sensors;
    Sensor accelerometer;
    int session;

    @BeforeClass public static void startServer() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        session = server.store.newSession(1001, "kinesiology").number;
        G.g_UsrNum = 1001;
        G.g_ServerUrl = "http://www.data-server.example/bfa/Data/DBInterface.ashx";
        G.g_UploadUrl = "http://www.data-server.example/bfa/Data/Upload.ashx";
        G.g_SessionResp = new HashMap<>(server.store.map("kinesiology"));
        G.g_SessionResp.put("session_number", session);
        // What the selection screen before it sets up.
        G.InitPlayer();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
    }

    /** The live screen for a test, run up to its first step's recording. */
    ActivityController<KinesiologyLiveActivity> firstStep() throws Exception {
        ActivityController<KinesiologyLiveActivity> screen = Robolectric.buildActivity(KinesiologyLiveActivity.class,
                new Intent().putExtra("header", "Balance").putExtra("usr_txt", "Eyes closed")).setup();
        KinesiologyLiveActivity live = screen.get();
        waitFor(() -> shadowOf(sensors).hasListener(live) || live.isFinishing());
        return screen;
    }

    /** Accelerometer readings with x = value, y = 9.81, z = -value, spaced by the given milliseconds. */
    void readings(int spacing, float... xs) throws Exception {
        for (float x : xs) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 9.81f, -x}).build());
            Thread.sleep(spacing);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(spacing));
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void eachWindowIsPaddedOrCutToTheSampleRateAndScaledPerAxis() throws Exception {
        Map<String, Object> settings = G.g_SessionResp;
        settings.put("first_accelerometer_timer", 2000);
        settings.put("first_accelerometer_samples_rate", 4);
        settings.put("x_first_add", 1);
        settings.put("x_first_mul", 10);
        settings.put("x_first_div", 4);
        settings.put("y_first_sub", 9);
        ActivityController<KinesiologyLiveActivity> screen = firstStep();
        KinesiologyLiveActivity live = screen.get();
        Files.write(new File(live.getCacheDir(), "1001_" + session + "_1.mp3").toPath(), "voice".getBytes());
        readings(450, 1, 2, 3, 0);
        readings(150, 4, 5, 6, 7, 8, 9, 0, 0);

        List<List<Object>> rows = new ArrayList<>();
        waitFor(() -> server.store.session(session).rows.size() == 2);
        for (Map<String, Object> r : server.store.session(session).rows)
            rows.add(Arrays.asList(r.get("run"), r.get("rate"), r.get("window"), r.get("x"), r.get("y"), r.get("z")));
        assertEquals(Arrays.asList(
                Arrays.asList(1, 4, 1, "00005000070001000005", "00000000000000000000", "00001000020000300001"),
                Arrays.asList(1, 4, 2, "00012000150001700020", "00000000000000000000", "00004000050000600007")), rows);
        // Once the save is answered, step 2 begins; the screen is closed so nothing of it outlives the test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop().destroy();
    }

    @Test
    public void aStepAbortsOnBadSettingsOrWhenItsRecordingCannotBeSaved() throws Exception {
        G.g_SessionResp.put("first_accelerometer_timer", 800);
        KinesiologyLiveActivity live = firstStep().get();
        waitFor(live::isFinishing);
        assertEquals("Invalid kinesiology accelerometer settings.", ShadowToast.getTextOfLatestToast());

        G.g_SessionResp.put("first_accelerometer_timer", 1000);
        KinesiologyLiveActivity unsaved = firstStep().get();
        readings(200, 1, 2, 3, 4, 5, 6, 7);
        waitFor(unsaved::isFinishing);
        assertEquals("Could not save kinesiology data. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAndReturningWhileTheSecondStepSavesStillShowsTheResult() throws Exception {
        G.g_SessionResp.put("first_accelerometer_timer", 1000);
        G.g_SessionResp.put("second_accelerometer_timer", 1000);
        ActivityController<KinesiologyLiveActivity> screen = firstStep();
        KinesiologyLiveActivity live = screen.get();
        Dialog[] saving = new Dialog[1];
        for (int step = 1; step <= 2; step++) {
            waitFor(() -> shadowOf(sensors).hasListener(live));
            saving[0] = ShadowDialog.getLatestDialog();
            Files.write(new File(live.getCacheDir(), "1001_" + session + "_" + step + ".mp3").toPath(), "voice".getBytes());
            while (shadowOf(sensors).hasListener(live)) readings(100, 1);
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != saving[0] && ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop().start().resume();
        waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        assertEquals(KinesiologyResultActivity.class.getName(),
                shadowOf(live).peekNextStartedActivity().getComponent().getClassName());
    }
}
