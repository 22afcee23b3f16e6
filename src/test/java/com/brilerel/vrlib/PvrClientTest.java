package com.brilerel.vrlib;

import static com.brilerel.HeadsetHost.unitySent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.brilerel.HeadsetHost;
import com.brilerel.aosoperation.SysActivity;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK's host is Unity's app
public class PvrClientTest {
    private HeadsetHost host;
    private UnityPlayerNativeActivityPico unity;
    private PvrClient client;

    @Before
    public void startClient() {
        host = new HeadsetHost();
        unity = host.startUnity();
        client = new PvrClient(unity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroyClient() {
        client.onDestroy();
    }

    private void status(int type, int... args) {
        PvrClient.mManager.clientStatus(type, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clientAnswersFromTheHmdService() {
        assertEquals(2560, client.getDisplayInfo().width);
        assertEquals(101f, client.getLensInfo().fov, 0f);
        assertEquals("1.0", client.getVersionInfo().firmware);
        PvrClient.mManager.setBattery(60, 2);
        assertEquals(60, client.getHmdBatteryInfo().level);
        assertEquals(60, PvrClient.getHmdBatteryLevel());
        client.startVRMode();
        assertTrue(PvrClient.mManager.vrMode);
        PvrClient.mManager.setPose(new float[]{0f, 0.6f, 0f, 0.8f}, new float[]{0f, 1.7f, 0f});
        assertArrayEquals(new float[]{0f, 0.6f, 0f, 0.8f}, client.getTrackingDataExt(9).orientation, 0f);
        client.setParameter("fov", "90");
        assertEquals("90", client.getParameter("fov", 0));
        assertEquals("fail", client.getParameter("ipd", 0));
        client.setPSensorStatus(1);
        assertEquals(1, PvrClient.getPSensorStatus());

        // With an HMD, the common brightness is the HMD's and the system setting stays.
        Settings.System.putInt(unity.getContentResolver(), "screen_brightness", 40);
        assertTrue(SysActivity.Pvr_SetCommonBrightness(200, unity));
        assertEquals(200, SysActivity.Pvr_GetCommonBrightness(unity));
        assertEquals(40, SysActivity.Pvr_GetScreen_Brightness(unity));
    }

    @Test
    public void keyAndStatusEventsReachUnityTheLauncherAndTheVolume() {
        for (int repeat = 0; repeat <= 10; repeat++) status(PvrClient.PVR_CLIENT_STATUS_KEY_EVENT, 0, 1, repeat);
        status(PvrClient.PVR_CLIENT_STATUS_KEY_EVENT, 0, 0, 0);
        assertEquals(List.of("HeadsetManager.onHmdOrientationReseted()"), unitySent());
        assertArrayEquals(new float[]{0f, 0f, 0f, 1f}, client.getTrackingDataExt(1).orientation, 0f);
        assertNull(shadowOf(host.app).getNextStartedActivity()); // a hold does not leave the app

        status(PvrClient.PVR_CLIENT_STATUS_KEY_EVENT, 0, 0, 0);
        assertEquals("com.quasavex.launcherlib.MainActivity",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        AudioManager audio = (AudioManager) unity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        for (int repeat = 0; repeat < 4; repeat++) status(PvrClient.PVR_CLIENT_STATUS_KEY_EVENT, 3, 1, repeat);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        status(PvrClient.PVR_CLIENT_STATUS_EXTERNAL_HMD_DISCONNECTED);
        assertTrue(unity.isFinishing());
    }

    @Test
    public void lowHmdBatteryWarnsUnity() throws InterruptedException {
        PvrClient.mManager.setBattery(4, 0);
        PvrClient.HmdBatteryCheckThread watch = new PvrClient.HmdBatteryCheckThread(unity);
        watch.start();
        Thread.sleep(4600);
        watch.setNeedQuit(true);
        assertEquals(List.of("HeadsetManager.hmdLowBatteryCallback(5)"), unitySent());
    }

    @Test
    public void permissionDialogOnTopShowsTheToastFromResJson() throws Exception {
        Settings.System.putInt(unity.getContentResolver(), "screen_brightness", 102);
        ActivityManager.RunningTaskInfo dialog = new ActivityManager.RunningTaskInfo();
        dialog.topActivity = new ComponentName("com.google.android.packageinstaller",
                "com.android.packageinstaller.permission.ui.GrantPermissionsActivity");
        shadowOf((ActivityManager) unity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(dialog));
        Object lock = new Object();
        PvrClient.CheckThread watch = new PvrClient.CheckThread(unity, lock);
        watch.start();
        while (watch.getState() != Thread.State.WAITING) Thread.sleep(10);
        watch.setNeedQuit(true);
        synchronized (lock) {
            lock.notifyAll();
        }
        watch.join();
        shadowOf(Looper.getMainLooper()).idle();

        Intent toast = shadowOf(host.app).getNextStartedService();
        while (!VRDataUtils.agentAction.equals(toast.getAction())) toast = shadowOf(host.app).getNextStartedService();
        assertEquals(VRDataUtils.agentClassName, toast.getComponent().getClassName());
        JSONObject flag = new JSONObject(toast.getStringExtra("toast_flag"));
        assertEquals("Please take off the headset to answer the permission request.", flag.getString("text"));
        assertEquals("28", flag.getString("textSize"));
        assertEquals("CC16324B", flag.getString("backgroundColor"));
        assertEquals(0.4f, unity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void theToastShowsForAnAppWithoutManifestMetaData() throws Exception {
        shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).applicationInfo.metaData = null;
        UnityPlayerNativeActivityPico.startToastActivity(unity, "Take off the headset", null, null, null);
        Intent toast = shadowOf(host.app).getNextStartedService();
        while (!VRDataUtils.agentAction.equals(toast.getAction())) toast = shadowOf(host.app).getNextStartedService();
        assertEquals("Take off the headset", new JSONObject(toast.getStringExtra("toast_flag")).getString("text"));
    }
}
