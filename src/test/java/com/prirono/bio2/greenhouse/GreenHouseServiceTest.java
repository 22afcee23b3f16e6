package com.prirono.bio2.greenhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.prirono.bio2.activities.SignInActivity;
import com.prirono.bio2.core.G;
import com.prirono.bio2.model.SessionEventType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import server.StubServer;

/** The greenhouse service's event queue and watchdog, and the receiver's routing, against the replacement's signal stream. */
@RunWith(RobolectricTestRunner.class)
public class GreenHouseServiceTest {
    static StubServer server;
    Application app;
    ConnectivityManager connectivity;
    NetworkInfo online;
    ServiceController<GreenHouseService> service;

    @BeforeClass public static void startServer() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        online = connectivity.getActiveNetworkInfo();
        battery(BatteryManager.BATTERY_PLUGGED_AC);
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        G.g_AutoLoadGreenHouse = false;
    }

    void battery(int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 70).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void appEvent(SessionEventType type) {
        app.sendBroadcast(new Intent("biosignal.GH.APP.EVT").putExtra("eventType", type.getValue())
                .putExtra("comment", type.name()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void network(NetworkInfo info) {
        shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    GreenHouseService start(int session) {
        Intent intent = new Intent(app, GreenHouseService.class).putExtra("session_number", session)
                .putExtra("session_start_time", System.currentTimeMillis());
        if (service == null) service = Robolectric.buildService(GreenHouseService.class, intent).create();
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    /**
     * Waits (up to 3 s) for the session's stream to hold exactly these event types, in order. Each
     * flush is a new connection, so only what one flush sends keeps its order at the server.
     */
    static void assertStreamed(int session, Integer... expected) throws Exception {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < 100 && !types.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(30);
            types.clear();
            synchronized (server.store) {
                Map<Integer, List<byte[]>> byType = server.store.stream.get(session);
                if (byType != null && byType.get(1) != null)
                    for (byte[] p : byType.get(1)) types.add(ByteBuffer.wrap(p, 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            }
        }
        assertEquals(Arrays.asList(expected), types);
    }

    @Test
    public void eventsWaitForASessionStayQueuedOfflineAndGoInOrderOnReconnectUntilTheSessionEnds() throws Exception {
        service = Robolectric.buildService(GreenHouseService.class, new Intent(app, GreenHouseService.class)).create().startCommand(0, 1);
        appEvent(SessionEventType.GH_EVT_FAILED_TO_PLAY_MEDIA);
        start(7101);
        assertStreamed(7101, 1);
        assertNull(server.store.stream.get(0));

        network(null);
        appEvent(SessionEventType.GH_EVT_FAILED_TO_PLAY_MEDIA);
        Thread.sleep(300);
        assertStreamed(7101, 1);
        network(online);
        assertStreamed(7101, 1, 4006, 4003, 4000);
        appEvent(SessionEventType.SESSION_FINISHED);
        appEvent(SessionEventType.GH_EVT_FAILED_TO_PLAY_MEDIA);
        assertStreamed(7101, 1, 4006, 4003, 4000, 9999);
    }

    @Test
    public void powerIsReportedOnlyWhenItChanges() throws Exception {
        start(7102);
        assertStreamed(7102, 1);
        battery(0);
        assertStreamed(7102, 1, 4004);
        battery(0);
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        assertStreamed(7102, 1, 4004, 4005);
    }

    @Test
    public void keepAlivesReArmTheWatchdogZeroStopsItAndOnlyAStationRelaunchesSignIn() {
        GreenHouseService running = start(7103);
        Timer first = running.m_KeepAliveTimer;
        app.sendBroadcast(new Intent("biosignal.GH.APP.EVT").putExtra("keepAlive", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, running.m_KeepAliveTimer);
        assertCancelled(first);
        app.sendBroadcast(new Intent("biosignal.GH.APP.EVT").putExtra("keepAlive", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertCancelled(running.m_KeepAliveTimer);

        G.g_AutoLoadGreenHouse = false;
        running.StartActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        G.g_AutoLoadGreenHouse = true;
        running.StartActivity();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(true, signIn.getBooleanExtra("FromGH", false));
        Intent exit = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("biosignal.GH.SERVICE.EVT", exit.getAction());
        assertEquals(1000, exit.getIntExtra("CMD", 0));
    }

    static void assertCancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() { public void run() {} }, 1);
            throw new AssertionError("the timer still runs");
        } catch (IllegalStateException cancelled) {
            // a cancelled Timer takes no more tasks
        }
    }

    @Test
    public void bootAndMediaMountStartTheServiceOnlyWithAutoLoad() {
        G.g_AutoLoadGreenHouse = false;
        G.SaveSetting(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        G.g_AutoLoadGreenHouse = true;
        G.SaveSetting(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GreenHouseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric's manifest filter leaves out the receiver's file scheme, so the mount is handed over directly.
        new GreenHouseReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
        assertEquals(GreenHouseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
