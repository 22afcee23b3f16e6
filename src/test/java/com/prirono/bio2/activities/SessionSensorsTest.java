package com.prirono.bio2.activities;

import static com.prirono.bio2.activities.Sessions.notice;
import static com.prirono.bio2.activities.Sessions.pump;
import static com.prirono.bio2.activities.Sessions.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.WebView;

import com.github.mikephil.charting.charts.LineChart;
import com.prirono.bio2.R;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoSensorFamily;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The session on each sensor path, its screen and its menu. */
@RunWith(RobolectricTestRunner.class)
public class SessionSensorsTest {
    static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    private static int plotted(BioFeedbackActivity a) {
        List<?> points = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "bvpGraphViewSeries"), "values");
        return points.size();
    }

    @Test
    public void simulatedSensorDrivesGraphsTherapyStatusSceneAndMenu() throws Exception {
        int session = Sessions.signedIn(60);
        G.simulating = true;
        ActivityController<BioFeedbackActivity> controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity a = controller.get();
        pump(3000);

        assertEquals("Measuring your baseline. Please sit still.\n60", notice(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Measuring your baseline. Please sit still.\n59", notice(a));
        assertTrue(plotted(a) > 100);
        assertNotNull(((LineChart) a.findViewById(R.id.hrvChart)).getData());
        assertEquals("Protocol: Calm Sanctuary", text(a, R.id.tvProtocolName));
        assertEquals("Phase: arrival", text(a, R.id.tvPhaseName));
        assertEquals("Guidance: welcome to the sanctuary", text(a, R.id.tvGuidance));
        assertTrue(text(a, R.id.tvWorldState), text(a, R.id.tvWorldState).startsWith("Calm "));
        assertTrue(shadowOf((WebView) a.findViewById(R.id.immersiveSceneWebView)).getLastEvaluatedJavascript()
                .startsWith("window.updateSceneState && window.updateSceneState("));
        assertEquals("1205", server.store.session(session).sensorSerial);

        shadowOf(a).clickMenuItem(R.id.menu_video);
        assertEquals(GreenHouseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_quest_api);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(a).clickMenuItem(R.id.menu_language);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }

    @Test
    public void usbReaderOpensOnceThePermissionReachesTheReceiverAndItsFirstFrameStartsTheSession() throws Exception {
        int session = Sessions.signedIn(60);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice reader = Sessions.usbReader();
        shadowOf(usb).addOrUpdateUsbDevice(reader, false);
        ActivityController<BioFeedbackActivity> controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity a = controller.get();
        pump(500);
        assertEquals("Allow access to the USB sensor.", notice(a));

        // The system grants the permission through the PendingIntent the app gave it.
        PendingIntent grant = PendingIntent.getBroadcast(a, reader.getDeviceId(),
                new Intent("com.prirono.bio2.USB_PERMISSION").setPackage(a.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        usb.grantPermission(reader);
        grant.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        pump(500);
        assertEquals("Waiting for data from the sensor…", notice(a));
        assertEquals(0, plotted(a));

        UsbDeviceConnection link = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "m_deviceController"), "connection");
        shadowOf(link).writeIncomingData(Sessions.recording(120));
        pump(1500);
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "usbWaiting"));
        assertEquals("Measuring your baseline. Please sit still.\n60", notice(a));
        assertTrue(plotted(a) > 100);
        assertEquals("1205", server.store.session(session).sensorSerial);
        assertEquals("101112131415", server.store.session(session).sensorChip);
        controller.pause().stop().destroy();
    }

    @Test
    public void bleSensorNotificationsReachTheGraphs() throws Exception {
        int session = Sessions.signedIn(60);
        G.bfa_reader_serial_no = 4711; // the sensor of the process's previous session
        ActivityController<BioFeedbackActivity> controller = Sessions.bleSession();
        BioFeedbackActivity a = controller.get();
        Sessions.provisionQuestApi(a);
        byte[] tenSeconds = Sessions.recording(600);
        for (int at = 0; at < tenSeconds.length; at += 30 * 40) {
            Sessions.notifyBle(Arrays.copyOfRange(tenSeconds, at, at + 30 * 40));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(plotted(a) > 100);
        // Ten seconds of the reader's nine channels, pressures at zero: a PriroNo Blue sensor.
        PicoSensorFamily.Snapshot family = PicoSensorFamily.current();
        assertEquals(PicoSensorFamily.Type.PRIRONO_BLUE, family.type);
        assertEquals(PicoSensorFamily.Transport.BLE, family.transport);
        assertEquals(1205, family.serial);
        assertEquals("1205", server.store.session(session).sensorSerial);
        // The runtime host's session starts once the sensor's first frame gave its serial.
        Map<?, ?> device = (Map<?, ?>) Sessions.runtimeSession(server).rows.get(0).get("device");
        assertEquals(1205, ((Number) device.get("hardware_serial_number")).intValue());
        assertEquals("101112131415", device.get("hardware_chip_id"));
        controller.pause().stop().destroy();
    }
}
