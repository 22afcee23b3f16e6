package com.prirono.bio2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until core.App builds
public class LocalWebSocketServerTest {

    static final class Client extends WebSocketClient {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);
        volatile int closeCode;
        Client(String path) throws Exception { super(new URI("ws://127.0.0.1:8080" + path)); }
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { messages.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { closeCode = code; closed.countDown(); }
        @Override public void onError(Exception ex) {}
    }

    @Test
    public void clientsOnWsGetRawFramesIbiPacketsAndPresentationJson() throws Exception {
        LocalWebSocketServer server = new LocalWebSocketServer();
        server.start();
        Client other = new Client("/other");
        Client client = new Client("/ws");
        try {
            for (int i = 0; i < 50 && !client.connectBlocking(1, TimeUnit.SECONDS); i++) {
                client = new Client("/ws");
            }
            other.connectBlocking(5, TimeUnit.SECONDS);
            assertTrue(other.closed.await(5, TimeUnit.SECONDS));
            assertEquals(1008, other.closeCode);

            server.publishLatestFrame(4660, 1500L, 2100, 800, 300, 301, 40, 10, 11, 12, 13, 14, 15, 33,
                    72, 20.5, 30.25, 49.25, null, new byte[10]);
            JSONObject raw = new JSONObject(client.messages.poll(5, TimeUnit.SECONDS));
            assertEquals("4660", raw.getString("srl"));
            JSONObject values = raw.getJSONArray("values").getJSONObject(0);
            assertEquals("2100", values.getString("bv"));
            assertEquals("33", values.getString("tmp"));
            assertEquals("15", values.getString("rs2"));
            // Neither payload parses, so no IBI packet follows.
            assertNull(client.messages.poll(300, TimeUnit.MILLISECONDS));

            byte[] ibi = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN).putInt(20, 800).putInt(60, 97).array();
            server.publishLatestFrame(4660, 1600L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    70, 20.5, 30.25, 49.25, ibi, null);
            client.messages.poll(5, TimeUnit.SECONDS);
            JSONObject beat = new JSONObject(client.messages.poll(5, TimeUnit.SECONDS))
                    .getJSONArray("values").getJSONObject(0);
            assertEquals("75", beat.getString("hr"));
            assertEquals("800", beat.getString("t1"));
            assertEquals("97", beat.getString("sp2"));
            assertEquals("30.250000", beat.getString("l_p_p_e"));

            server.publishPresentationJson("{\"schemaVersion\":\"pico_renderer_clear_v1\"}");
            assertEquals("{\"schemaVersion\":\"pico_renderer_clear_v1\"}", client.messages.poll(5, TimeUnit.SECONDS));
        } finally {
            client.closeBlocking();
            server.stop();
        }
    }
}
