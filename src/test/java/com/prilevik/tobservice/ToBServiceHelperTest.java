package com.prilevik.tobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.prilevik.tobservice.enums.PBS_PackageControlEnum;
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum;
import com.prilevik.tobservice.service.ToBService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK's host is Unity's app
public class ToBServiceHelperTest {
    private static List<String> sentTo(String object) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages()) if (m[0].equals(object)) out.add(m[1] + "(" + m[2] + ")");
        return out;
    }

    @Test
    public void callsReachTheServiceOnlyWhileBoundAndResultsReachUnity() {
        Application app = RuntimeEnvironment.getApplication();
        ToBService service = Robolectric.setupService(ToBService.class);
        ComponentName name = new ComponentName("com.prilevik.tobservice", "com.prilevik.tobservice.service.ToBService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(name).setPackage(app.getPackageName()), name, service.binder);
        UnityPlayer.clearMessages();
        ToBServiceHelper helper = ToBServiceHelper.getInstance();
        helper.setUnityObjectName("ToB");

        assertNull(helper.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.DEVICE_MODEL, 0));
        helper.bindTobService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Build.MODEL, helper.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.DEVICE_MODEL, 0));
        helper.pbsControlAPPManger(PBS_PackageControlEnum.INSTALL, "com.demo", 0, null);
        helper.pbsControlAPPManger(PBS_PackageControlEnum.INSTALL, "com.demo", 0, null);
        helper.pbsControlClearAutoConnectWIFI(null);
        helper.unBindTobService(app);
        assertNull(helper.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.DEVICE_MODEL, 0));

        assertEquals(List.of("toBServiceBind()", "IntCallback(0)", "IntCallback(1)", "BoolCallback(false)"),
                sentTo("ToB"));
    }
}
