package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Sessions.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.prirono.bio2.R;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoReportUploadJob;
import com.prirono.bio2.core.PicoRestartService;
import com.prirono.bio2.usb.BfaDeviceController;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The end of a session, the training review, the encrypted report's upload and the restart. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
    static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    /** Runs the report upload job as JobScheduler would; true when it asked to be rescheduled. */
    static boolean uploadReports() throws InterruptedException {
        PicoReportUploadJob job = Robolectric.buildService(PicoReportUploadJob.class).create().get();
        job.onStartJob(null);
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(job).getIsRescheduleNeeded();
    }

    @Test
    public void exitShowsTheReviewQueuesTheReportUploadsItAndRestartsAtSignIn() throws Exception {
        ShadowProcess.setPid(4242);
        int number = Sessions.signedIn(60);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BioFeedbackActivity> session = Sessions.bleSession();
        BioFeedbackActivity a = session.get();
        Sessions.notifyBle(Sessions.recording(600));

        a.findViewById(R.id.exitBtn).performClick();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Training summary", shadowOf(review).getTitle().toString());
        File[] queued = new File(app.getNoBackupFilesDir(), "pico-reports-v1").listFiles();
        assertEquals(number + ".bin", queued[0].getName().replaceFirst("^1001-", ""));
        assertNotNull(((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(17031));
        assertFalse(a.isFinishing());

        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(0);
        assertTrue(a.isFinishing());
        Intent worker = Sessions.restartWorker();
        assertEquals("training_summary_completed", worker.getStringExtra("reason"));

        assertFalse(uploadReports());
        Map<String, Object> report = server.store.session(number).review;
        assertEquals("training_review", report.get("endReason"));
        assertEquals("pico-review-1", report.get("contract"));
        assertEquals(0, queued[0].getParentFile().list().length);

        // The worker runs in its own process: it ends the old one and opens a fresh sign-in.
        assertEquals(4242, worker.getIntExtra("old_pid", -1));
        ShadowProcess.setPid(4343);
        Robolectric.buildService(PicoRestartService.class, worker).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent login = shadowOf(app).getNextStartedActivity();
        while (login != null && !SignInActivity.class.getName().equals(login.getComponent().getClassName())) {
            login = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(login.getBooleanExtra("pico_restart", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The fresh sign-in acknowledges the worker.
        Robolectric.buildActivity(SignInActivity.class, login).setup();
        assertTrue(Sessions.restartWorker().getBooleanExtra("ack", false));
    }

    interface Trigger { void fire(BioFeedbackActivity session, int number) throws Exception; }

    /** Runs a BLE session until the trigger ends it; returns the end reason its uploaded report gives. */
    private static String endedBy(Trigger trigger) throws Exception {
        return endedBy(1200, trigger);
    }

    private static String endedBy(int maxSessionSeconds, Trigger trigger) throws Exception {
        int number = Sessions.signedIn(60);
        G.max_session_length = maxSessionSeconds;
        ActivityController<BioFeedbackActivity> session = Sessions.bleSession();
        trigger.fire(session.get(), number);
        pump(0);
        assertTrue(ReflectionHelpers.<Boolean>getField(session.get(), "m_exitInProgress"));
        session.pause().stop().destroy();
        assertFalse(uploadReports());
        return (String) server.store.session(number).review.get("endReason");
    }

    private static void confirm(String message) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void everyEndTriggerEndsTheSessionWithItsReason() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("training_review", endedBy((a, n) -> {
            Sessions.notifyBle(Sessions.recording(60));
            a.onBackPressed();
            a.onBackPressed();
        }));
        assertEquals("duration_reached", endedBy(1, (a, n) -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump(1500);
        }));
        assertEquals("no_signal", endedBy((a, n) -> {
            ((BfaDeviceController.ConnectionListener) a).onNoData();
            assertEquals("No data from the sensor. The session has ended.", ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
            assertEquals("no_signal", Sessions.restartWorker().getStringExtra("reason"));
            assertTrue(shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> BioFeedbackActivity.ACTION_FORCE_CLOSE_UNITY.equals(i.getAction())));
        }));
        assertEquals("no_signal_timeout", endedBy((a, n) -> {
            Sessions.notifyBle(Sessions.recording(60));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }));
        assertEquals("training_review", endedBy((a, n) -> {
            server.store.session(n).ended = true;
            Sessions.notifyBle(Sessions.recording(60));
            pump(1000);
            confirm("The session has ended");
        }));
        assertEquals("training_review", endedBy((a, n) -> {
            server.store.queueCommand(n, "exit", "The therapist ended the session");
            Sessions.notifyBle(Sessions.recording(600));
            pump(1000);
            confirm("The therapist ended the session");
        }));
    }

    @Test
    public void usbReaderDetachEndsTheSessionWithTheReview() throws Exception {
        Sessions.signedIn(60);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice reader = Sessions.usbReader();
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        ActivityController<BioFeedbackActivity> session = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity a = session.get();
        pump(500);
        UsbDeviceConnection link = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "m_deviceController"), "connection");
        shadowOf(link).writeIncomingData(Sessions.recording(60));
        pump(500);

        shadowOf(usb).removeUsbDevice(reader);
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        pump(2000);
        assertEquals("The sensor was disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals("Training summary", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        session.pause().stop().destroy();
    }
}
