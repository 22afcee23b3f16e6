package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirono.bio2.core.PicoTelemetrySession;
import com.prirono.bio2.network.PicoMonitorClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorServerTest {
    private static final String EMAIL = "noa.cohen@clinic4.test", HEADSET = "PA7H10MGH4040001";
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void sessionIsCreatedEnteredPolledAndReviewed() throws Exception {
        Map<String, Object> session = PicoMonitorClient.create(1001, EMAIL, "noa4512", HEADSET, "request-1");
        int number = (Integer) session.get("session_number");
        assertEquals(number, PicoMonitorClient.create(1001, EMAIL, "noa4512", HEADSET, "request-1").get("session_number"));
        assertEquals("720", session.get("communication_port"));
        assertEquals(1200, session.get("max_session_length"));
        String token = (String) session.get("native_token");

        byte[] entry = PicoMonitorClient.entryBody((String) session.get("entry_ticket"));
        assertEquals(200, postEntry(entry));
        assertEquals(403, postEntry(entry));

        assertNull(PicoMonitorClient.poll(token).get("server_command"));
        server.store.queueCommand(number, "exit", "The therapist ended the session");
        assertEquals("exit", PicoMonitorClient.poll(token).get("server_command"));

        JSONObject report = new JSONObject().put("token", token).put("patient_number", 1001)
                .put("session_number", number).put("snapshot", new JSONObject().put("contract", "pico-review-1").put("score", 7));
        assertTrue(PicoMonitorClient.submitReview(report.toString()));
        assertEquals(7, server.store.session(number).review.get("score"));
        try {
            PicoMonitorClient.create(1001, EMAIL, "wrong", HEADSET, "request-2");
            fail("wrong password accepted");
        } catch (IOException expected) {
            assertEquals("PICO monitor unavailable", expected.getMessage());
        }
    }

    @Test
    public void telemetryPacketsAreCheckedAndKept() throws Exception {
        AndroidKeyStoreProvider.install();
        Map<String, Object> session = PicoMonitorClient.create(1002, "amir.levi@clinic4.test", "amir7730", HEADSET, "request-3");
        int number = (Integer) session.get("session_number");
        PicoTelemetrySession.begin(RuntimeEnvironment.getApplication(), 1002, number, (String) session.get("native_token"), 0L, false);
        long stream = PicoTelemetrySession.open();
        byte[] records = new byte[2 * 56];
        for (int i = 0; i < records.length; i++) records[i] = (byte) (i * 3);
        PicoTelemetrySession.submit(stream, records, 1000L, 2, "{}");
        Store.Session kept = server.store.session(number);
        for (int i = 0; i < 100 && kept.telemetryPackets.isEmpty(); i++) Thread.sleep(100);
        assertTrue(kept.telemetryStreams.containsKey(Long.toString(stream)));
        assertArrayEquals(records, Arrays.copyOf(kept.telemetryPackets.get(0), records.length));
    }

    private static int postEntry(byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://training.example/TrainingMonitorPico/entry.ashx").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body); }
        return c.getResponseCode();
    }
}
