package com.brilerel.aosoperation;

import static com.brilerel.HeadsetHost.unitySent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.brilerel.HeadsetHost;
import com.prilevik.PvrManager;
import com.quasavex.ViewerManager;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK's host is Unity's app
public class AosOperationTest {
    private HeadsetHost host;
    private UnityPlayerNativeActivityPico unity;

    @Before
    public void startUnity() {
        host = new HeadsetHost();
        unity = host.startUnity();
    }

    @After
    public void defaultFlow() {
        SystemProperties.set("pvr.sdk.config.33", "0");
    }

    @Test
    public void deviceSerialIsTheHeadsetsSerialNumber() {
        assertEquals(HeadsetHost.SERIAL, SysActivity.getDeviceSN());
    }

    @Test
    public void phoneBatteryReachesUnityAsAPercentageAndLowCapacity() {
        BatteryReceiver.Pvr_StartReceiver(unity, HeadsetHost.UNITY);
        unity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 7).putExtra("scale", 9));
        shadowOf((android.os.BatteryManager) unity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 12);
        unity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(List.of("HeadsetManager.setBattery(77)", "HeadsetManager.setBatteryLow(12)"), unitySent());
        BatteryReceiver.Pvr_StopReceiver(unity);
        unity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(2, unitySent().size());
    }

    @Test
    public void volumeIsClampedToTheMusicStreamRange() {
        SysActivity.Pvr_InitAudioDevice(unity);
        SysActivity.Pvr_ChangeAudio(20);
        assertEquals(SysActivity.Pvr_GetMaxAudionumber(), SysActivity.Pvr_GetAudionumber());
        SysActivity.Pvr_ChangeAudio(-3);
        assertEquals(0, SysActivity.Pvr_GetAudionumber());
        SysActivity.Pvr_ChangeAudio(5);
        SysActivity.Pvr_DownAudio();
        SysActivity.Pvr_UpAudio();
        SysActivity.Pvr_UpAudio();
        assertEquals(6, SysActivity.Pvr_GetAudionumber());
    }

    @Test
    public void brightnessIsClampedAndLevelsSetBothEyes() {
        SysActivity.Pvr_SetScreen_Brightness(300, unity);
        assertEquals(255, SysActivity.Pvr_GetScreen_Brightness(unity));
        assertTrue(SysActivity.Pvr_SetCommonBrightness(-5, unity)); // no HMD: the system setting
        assertEquals(0, SysActivity.Pvr_GetCommonBrightness(unity));
        SysActivity.Pvr_setAPPScreen_Brightness(unity, 51);
        assertEquals(0.2f, unity.getWindow().getAttributes().screenBrightness, 0.001f);

        SysActivity.Pvr_InitAudioDevice(unity);
        SysActivity.setScreenBrightnessLevel(70, PvrManager.VR_BRIGHTNESS_LEVEL_MAX);
        assertArrayEquals(new int[]{70, 70}, SysActivity.getScreenBrightnessLevel());
        SystemProperties.set("pvr.sdk.config.33", "1"); // the viewer platform
        SysActivity.Pvr_InitAudioDevice(unity);
        SysActivity.setScreenBrightnessLevel(30, PvrManager.VR_BRIGHTNESS_LEVEL_MAX);
        assertArrayEquals(new int[]{30, 30}, ViewerManager.getInstance(unity).getScreenBrightnessLevel());
    }

    @Test
    public void powerCallsReachThePowerService() {
        SysActivity.Pvr_Reboot(unity);
        SysActivity.Pvr_Sleep();
        assertTrue(host.power.asleep);
        assertFalse(host.power.shutDown);
        SysActivity.Pvr_ShutDown();
        assertTrue(host.power.shutDown);
        assertEquals(1, shadowOf((PowerManager) unity.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void proximityBroadcastsSetTheStateUntilUnregistered() {
        SystemProperties.set("pvr.sdk.config.33", "1");
        SysActivity.initPsensor(unity);
        assertEquals(-1, SysActivity.getPsensorState());
        unity.sendBroadcast(new Intent("com.softwinner.vr.action.psensor_near"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SysActivity.getPsensorState());
        unity.sendBroadcast(new Intent("com.softwinner.vr.action.psensor_far"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SysActivity.getPsensorState());
        SysActivity.unregisterListener();
        unity.sendBroadcast(new Intent("com.softwinner.vr.action.psensor_near"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, SysActivity.getPsensorState());
    }

    @Test
    public void launchAndSixDofFlagsAreReadThroughTheirProperties() {
        assertFalse(SysActivity.isLaunched(unity));
        assertTrue(SysActivity.isLaunched(unity));
        SystemProperties.set("pxr.service.6dof.restarted", "true");
        assertTrue(SysActivity.isHead6dofReset(unity));
        assertFalse(SysActivity.isHead6dofReset(unity));
        assertFalse(SysActivity.isService6dofStopped(unity));
    }
}
