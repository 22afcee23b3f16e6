package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Sessions.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prirono.bio2.core.G;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import server.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The TCP signal stream, the server command poll, BVP/HRV and the local WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class SessionStreamsTest {
    static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void elevenSecondsOfSensorDataReachTheStreamTheWebSocketAndTheCommandPoll() throws Exception {
        int session = Sessions.signedIn(60);
        G.picoSessionComment = "Room 3";
        ActivityController<BioFeedbackActivity> controller = Sessions.bleSession();
        BioFeedbackActivity a = controller.get();
        Sessions.Socket socket = Sessions.Socket.open();
        server.store.queueCommand(session, "exit", "The therapist ended the session");

        Sessions.notifyBle(Sessions.recording(11 * 60));
        JSONObject raw = new JSONObject(socket.next("\"bv\""));
        assertEquals("1205", raw.getString("srl"));
        JSONObject beat = new JSONObject(socket.next("\"h_p_e\"")).getJSONArray("values").getJSONObject(0);
        int hr = beat.getInt("hr");
        assertTrue("hr " + hr, hr >= 40 && hr <= 180);
        pump(2000);

        Map<Integer, List<byte[]>> stream = server.store.stream.get(session);
        byte[] started = stream.get(1).get(0);
        ByteBuffer event = ByteBuffer.wrap(started).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1001, event.getInt(12));
        assertEquals(1, event.getInt(20));
        assertEquals("Room 3", new String(started, 40, event.getInt(36), Charset.forName("windows-1255")));
        // Seconds 3 to 11 go out, one packet per channel each.
        for (int type : new int[]{3, 6, 7, 8, 10, 11, 16, 17, 13, 18, 19}) assertEquals("type " + type, 9, stream.get(type).size());
        assertEquals(20 + 60 * 2 + 60 + 8, stream.get(3).get(0).length);
        // The calculator's IBI and HRV packets are forwarded as they are.
        assertTrue(stream.get(2).size() > 5);
        assertTrue(stream.containsKey(4));

        // The poll at the tenth second brought the exit command: the user is asked, and may stay.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The therapist ended the session", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "m_exitInProgress"));
        socket.close();
        controller.pause().stop().destroy();
    }
}
