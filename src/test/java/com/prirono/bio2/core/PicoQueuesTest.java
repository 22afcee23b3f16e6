package com.prirono.bio2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until core.App builds
public class PicoQueuesTest {
    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private Context context;

    @Before public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    private static boolean contains(byte[] data, String text) {
        return new String(data, StandardCharsets.ISO_8859_1).contains(text);
    }

    @Test
    public void reportIsSavedEncryptedOnceAndHeldWhileItCannotBeSent() throws Exception {
        File folder = new File(context.getNoBackupFilesDir(), "pico-reports-v1");
        PicoReportQueue.save(context, 0, 5, TOKEN, new JSONObject());
        PicoReportQueue.save(context, 7, 5, TOKEN.toUpperCase(), new JSONObject());
        assertFalse(folder.exists());

        PicoReportQueue.save(context, 7, 5, TOKEN, new JSONObject().put("score", 42));
        File report = new File(folder, "7-5.bin");
        byte[] sealed = Files.readAllBytes(report.toPath());
        assertFalse(contains(sealed, "score") || contains(sealed, TOKEN) || contains(sealed, "patient_number"));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(17031));

        // A second report for the same session keeps the first one.
        PicoReportQueue.save(context, 7, 5, TOKEN, new JSONObject().put("score", 1));
        assertArrayEquals(sealed, Files.readAllBytes(report.toPath()));

        // Unreachable monitor, a tampered file and a stub all stay queued.
        sealed[sealed.length - 1] ^= 1;
        Files.write(new File(folder, "8-5.bin").toPath(), sealed);
        Files.write(new File(folder, "9-5.bin").toPath(), new byte[20]);
        assertTrue(PicoReportQueue.flush(context));
        assertEquals(3, folder.list().length);
    }
}
