package com.quasavex.picovrlib.hummingbirdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK's host is Unity's app
public class HbClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private HummingBirdControllerService hb;

    private static List<String> sentTo(String object) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages()) if (m[0].equals(object)) out.add(m[1] + "(" + m[2] + ")");
        return out;
    }

    @Before
    public void standIns() {
        PackageInfo svc = new PackageInfo();
        svc.packageName = HbClientActivity.HB_SERVICE_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(svc);
        hb = Robolectric.setupService(HummingBirdControllerService.class);
        hb.inRange.put("AA:BB:CC:DD:EE:01", -70);
        hb.inRange.put("AA:BB:CC:DD:EE:02", -50);
        ComponentName name = new ComponentName(HbClientActivity.HB_SERVICE_PACKAGE_NAME, HbClientActivity.HB_SERVICE_CLASS_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(HbClientActivity.ACTION_HB_SERVICE)
                .setPackage(HbClientActivity.HB_SERVICE_PACKAGE_NAME), name, hb.binder);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.clearMessages();
        HbClientReceiver.startReceiver(activity, "Hb");
        HbClientActivity.setPlatformType(0);
    }

    @After
    public void unbind() {
        UnityClient.unbindService(activity, 0);
        HbClientReceiver.stopReceiver(activity);
    }

    @Test
    public void bindSendsThePlatformAbilityAndAutoConnectsTheStrongestController() {
        UnityClient.bindService(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{0, 0}, hb.platformAbility);

        for (Intent started : shadowOf(app).getAllStartedServices())
            if (HbClientActivity.ACTION_AUTO_CONNECT_SERVICE.equals(started.getAction())) hb.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, HbClientActivity.getHbConnectionState());
        assertEquals(List.of("setHbServiceBindState(1)", "setHbControllerMac(AA:BB:CC:DD:EE:01:-70)",
                "setHbControllerMac(AA:BB:CC:DD:EE:02:-50)", "setHbControllerConnectState(1)",
                "setHbAutoConnectState(1)"), sentTo("Hb"));
        assertEquals("AA:BB:CC:DD:EE:02", HbClientActivity.getConnectedDeviceMac());
        assertEquals(1, HbStatusCb.bleState);
    }

    @Test
    public void connectingBeforeTheBindReturnsStillSendsThePlatformAbility() {
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        UnityClient.bindService(activity, 1);
        assertArrayEquals(new int[]{1, 0}, hb.platformAbility);
    }

    @Test
    public void aQuickPressAndReleaseIsAClick() {
        UnityClient.bindService(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        HbClientActivity.connectHbController("AA:BB:CC:DD:EE:01");
        HbClientActivity.getHBKeyEventUnityExt();
        hb.keys[2] = 1;
        int[] pressed = HbClientActivity.getHBKeyEventUnityExt();
        hb.keys[2] = 0;
        int[] released = HbClientActivity.getHBKeyEventUnityExt();
        assertEquals(1, pressed[2 * 5 + 1]);
        assertEquals(1, released[2 * 5 + 4]);
    }

    @Test
    public void aSteepSwipeIsHorizontalWhateverTheSignOfItsSlope() {
        UnityClient.bindService(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        HbClientActivity.connectHbController("AA:BB:CC:DD:EE:01");
        hb.keys[0] = 100;
        hb.keys[1] = 100;
        HbClientActivity.getHBKeyEventUnityExt();
        hb.keys[0] = 120;
        hb.keys[1] = 60;
        HbClientActivity.getHBKeyEventUnityExt();
        hb.keys[0] = 0;
        hb.keys[1] = 0;
        assertEquals(3, HbClientActivity.getHBKeyEventUnityExt()[45]);
    }
}
