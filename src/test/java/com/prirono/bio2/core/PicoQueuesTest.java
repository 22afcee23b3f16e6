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
import java.util.Arrays;
import java.util.Map;

import com.prirono.bio2.network.PicoMonitorClient;

import keystore.AndroidKeyStoreProvider;
import server.StubServer;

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

    @Test
    public void queuedReportsAndTelemetryReachTheMonitorAndUnsendablePacketsAreHeldApart() throws Exception {
        StubServer server = StubServer.start();
        try {
            Map<String, Object> created = PicoMonitorClient.create(1001, "noa.cohen@clinic4.test", "noa4512",
                    "PA7H10MGH4040001", "queue-test");
            int session = (Integer) created.get("session_number");
            String token = (String) created.get("native_token");
            PicoReportQueue.save(context, 1001, session, token, new JSONObject().put("contract", "pico-review-1").put("score", 42));
            assertFalse(PicoReportQueue.flush(context));
            assertEquals(42, server.store.session(session).review.get("score"));
            assertEquals(0, new File(context.getNoBackupFilesDir(), "pico-reports-v1").list().length);

            File folder = new File(context.getNoBackupFilesDir(), "pico-telemetry-v1");
            String meta = new JSONObject().put("stream", "77").put("contract", "PXT1").toString();
            byte[] records = new byte[56];
            for (int seq = 0; seq < 3; seq++) {
                PicoTelemetryQueue.save(context, 1001, session, seq == 1 ? TOKEN : token, meta, 77L, seq,
                        PicoTelemetryCodec.encode(77L, seq, 0L, 1, records, "{}"));
            }
            byte[] sealed = Files.readAllBytes(new File(folder, String.format("%019d-%010d.pxt", 77, 2)).toPath());
            assertFalse(contains(sealed, "PXT1") || contains(sealed, token));
            sealed[20] ^= 1;
            Files.write(new File(folder, String.format("%019d-%010d.pxt", 77, 3)).toPath(), sealed);

            // Sequence 1 carries a token the monitor refuses (401) and 3 was tampered with: both
            // are held apart, the others are delivered and deleted.
            assertFalse(PicoTelemetryQueue.flush(context, 10));
            assertEquals(Arrays.asList(0, 2), new java.util.ArrayList<>(server.store.session(session).telemetryPackets.keySet()));
            String[] left = folder.list((dir, name) -> name.endsWith(".held") || name.endsWith(".pxt"));
            Arrays.sort(left);
            assertArrayEquals(new String[]{"0000000000000000077-0000000001.pxt.held", "0000000000000000077-0000000003.pxt.held"}, left);

            // With the monitor gone a packet stays queued and the flush asks for a retry.
            server.stop();
            PicoTelemetryQueue.save(context, 1001, session, token, meta, 77L, 4,
                    PicoTelemetryCodec.encode(77L, 4, 0L, 1, records, "{}"));
            assertTrue(PicoTelemetryQueue.flush(context, 10));
            assertTrue(new File(folder, String.format("%019d-%010d.pxt", 77, 4)).exists());
        } finally {
            server.stop();
        }
    }
}
