package com.prilevik;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK's host is Unity's app
public class PvrManagerTest {
    private PvrManager manager;

    @Before
    public void register() {
        ShadowServiceManager.addBinderService("pvr_manager", IPvrManagerService.class, PvrManagerService.INSTANCE);
        manager = PvrManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void messagesReachCallbacksOfTheirTypeAndFeaturesSetProperties() {
        List<String> hmd = new ArrayList<>();
        manager.addPvrCallback("test.hmd", b -> hmd.add(b.getString("eventType") + "=" + b.getString("eventMessage")),
                PvrManager.PVR_CALLBACK_TYPE_HMD);
        manager.sendPvrMessage("box", "1", PvrManager.PVR_CALLBACK_TYPE_BOX);
        manager.sendPvrMessage("hmd", "2", PvrManager.PVR_CALLBACK_TYPE_HMD);
        manager.sendPvrMessage("all", "3");
        manager.removePvrCallback("test.hmd");
        manager.sendPvrMessage("gone", "4");
        assertEquals(List.of("hmd=2", "all=3"), hmd);

        assertEquals(true, manager.setSystemFeatures(100, "pvr.sdk.syslaunched,true"));
        assertEquals("true", SystemProperties.get("pvr.sdk.syslaunched"));
        assertEquals("pvr.sdk.syslaunched,true", manager.getSystemFeatures(100));
    }
}
