package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Sessions.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoRestartCoordinator;

import java.io.File;
import java.time.Duration;

import server.Store;
import server.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The Unity scene after calibration, its telemetry and the broadcasts between the two activities. */
@RunWith(RobolectricTestRunner.class)
public class UnitySceneTest {
    static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void sceneStartsAfterCalibrationSendsTelemetryAndHandsTheReviewBackAndForth() throws Exception {
        int number = Sessions.signedIn(1);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BioFeedbackActivity> session = Sessions.bleSession();
        BioFeedbackActivity a = session.get();
        Sessions.notifyBle(Sessions.recording(120));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(QuasaVexActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("com.prirono.bio2.action.UNITY_XR", launch.getAction());
        assertEquals("biofeedback_xr", launch.getStringExtra("prirono_launch_source"));
        assertEquals(G.session_counter, launch.getLongExtra("prirono_session_started_ms", 0));
        assertTrue(launch.getLongExtra("prirono_session_deadline_elapsed_ms", 0) > 0);
        session.pause();
        QuasaVexActivity unity = Robolectric.buildActivity(QuasaVexActivity.class, launch).setup().get();
        unity.movieFirstFrame(); // the scene's movie is playing

        // Unity's collector opens the telemetry stream and submits records.
        long stream = unity.openPicoTelemetry();
        assertTrue(unity.isPicoTelemetryRunning(stream));
        unity.submitPicoTelemetry(stream, new byte[3 * 56], 1_000_000L, 3, "{\"fps\":72}");
        Store.Session monitored = server.store.session(number);
        for (int i = 0; i < 100 && monitored.telemetryPackets.isEmpty(); i++) pump(50);
        assertEquals(3 * 56 + 2 + new JSONObject().put("fps", 72).put("archiveErrors", 0).put("packetIndex", 0)
                .toString().length(), monitored.telemetryPackets.get(0).length);
        assertEquals(Long.toString(stream), monitored.telemetryStreams.keySet().iterator().next());

        // The exit button asks Unity for the review; Unity takes it and freezes the session's data.
        unity.registerTrainingReviewTarget("OnTrainingReview");
        a.findViewById(com.prirono.bio2.R.id.exitBtn).performClick();
        pump(0);
        assertTrue(unity.isTrainingReviewRequested());
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "m_exitInProgress"));
        JSONObject review = new JSONObject(unity.beginTrainingReview());
        assertTrue(review.has("pages"));
        pump(0);
        assertFalse(unity.isPicoTelemetryRunning(stream));
        assertTrue(ReflectionHelpers.<Boolean>getField(a, "m_exitInProgress"));
        assertEquals(1, new File(app.getNoBackupFilesDir(), "pico-reports-v1").list().length);

        // Unity's exit sends VR_FULL_EXIT: the restart to a fresh sign-in is requested.
        unity.completeVrExit();
        pump(0);
        assertTrue(PicoRestartCoordinator.isRequested());
        assertEquals("vr_exit", Sessions.restartWorker().getStringExtra("reason"));
    }
}
