package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Sessions.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.prirono.bio2.R;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Properties;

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

/** The runtime host against the orchestration API, and what its pipelines hand on. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeHostTest {
    static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void provisionedHostRunsTheSessionThroughTheOrchestrationApi() throws Exception {
        Sessions.signedIn(60);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice reader = Sessions.usbReader();
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        ActivityController<BioFeedbackActivity> controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity a = controller.get();
        pump(500);

        // The therapist provisions the Quest API from the session's menu before the first frame.
        Sessions.provisionQuestApi(a);

        Sessions.Socket socket = Sessions.Socket.open();
        UsbDeviceConnection link = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "m_deviceController"), "connection");
        shadowOf(link).writeIncomingData(Sessions.recording(300));
        pump(3000);

        // Bootstrap, start (with the reader's serial and chip id) and runtime polls reached the API.
        Store.Session runtime = Sessions.runtimeSession(server);
        Map<?, ?> device = (Map<?, ?>) runtime.rows.get(0).get("device");
        assertEquals(1205, ((Number) device.get("hardware_serial_number")).intValue());
        assertEquals("101112131415", device.get("hardware_chip_id"));
        assertTrue(runtime.runtimeFetches >= 1);
        File[] cached = new File(a.getFilesDir(), "runtime/cache").listFiles();
        Properties entry = new Properties();
        try (FileInputStream in = new FileInputStream(cached[0])) { entry.load(in); }
        JSONObject payload = new JSONObject(new String(new BigInteger(entry.getProperty("payloadJson"), 16).toByteArray(), "UTF-8"));
        assertEquals("phase-1", payload.getString("version"));
        assertEquals("forest", payload.getJSONObject("vrEnvironment").getString("mode"));

        // The pipelines hand the live relay JSON and the renderer transport JSON to the WebSocket
        // and the renderer monitor shows the renderer state.
        JSONObject live = new JSONObject(socket.next("\"connected\":true"));
        assertEquals("CONNECTED", live.getString("connectionState"));
        assertTrue(live.getInt("rawBvp") > 0);
        assertTrue(socket.next("\"messageType\"").contains("\"schemaVersion\""));
        assertTrue(Sessions.text(a, R.id.tvRendererMonitor).startsWith("Renderer seq "));
        // The heart rate and HRV that the app computes from the beats reach the engine and the relay.
        for (long until = System.currentTimeMillis() + 15000; live.getDouble("hrv") == 0 && System.currentTimeMillis() < until; ) {
            // the sensor goes on sending; the newest relay message counts
            shadowOf(link).writeIncomingData(Sessions.recording(300));
            pump(1000);
            socket.messages.clear();
            live = new JSONObject(socket.next("\"connected\":true"));
        }
        assertTrue(live.getDouble("hrv") > 0);
        assertTrue(live.getDouble("heartRate") > 40 && live.getDouble("heartRate") < 140);

        // Ending the session sends its events and the end with the final state.
        a.findViewById(R.id.exitBtn).performClick();
        pump(1500);
        assertTrue(runtime.events.toString().contains("event_type=state_transition"));
        assertEquals("training_review", runtime.runtimeEnd.get("end_reason"));
        assertEquals("REGULATION", runtime.runtimeEnd.get("final_state"));
        socket.close();
        controller.pause().stop().destroy();
    }
}
