package com.brilerel.vrlib;

import static com.brilerel.HeadsetHost.unitySent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brilerel.HeadsetHost;
import com.prilevik.verify.VerifyService;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK's host is Unity's app
public class VerifyToolTest {
    private HeadsetHost host;
    private UnityPlayerNativeActivityPico unity;
    private VerifyTool tool;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void bind() {
        host = new HeadsetHost();
        unity = host.startUnity();
        VerifyTool.registerCallback(new NativeVerfyInterface() {
            @Override
            public void verifyCallback(int code) {
                heard.add("result " + code);
            }

            @Override
            public void bindSuccessCallback() {
                heard.add("bound");
            }
        });
        tool = new VerifyTool(unity);
        assertTrue(tool.bindVerifyService());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unbind() {
        tool.unbindVerifyService();
        VerifyTool.unRegisterCallback(null);
    }

    @Test
    public void theVerifyServiceRefusesAndTheRefusalReachesTheEngineAndUnity() {
        assertFalse(VerifyTool.verifyAPP(unity, "5a189bef", "25ba00fb"));
        assertEquals(List.of("com.prirono.bio2/5a189bef"), host.verify.requests);
        assertEquals(List.of("HeadsetManager.verifyAPPCallback(" + VerifyService.REFUSED + ")"), unitySent());
        assertEquals(List.of("bound", "result " + VerifyService.REFUSED), heard);
        assertFalse(((Handler) (Object) VerifyTool.handler).hasMessages(-5)); // the answer cancels the timeout
    }

    @Test
    public void aMissingVerifyAppIsReportedAtOnceAndAnEmptyUnityNameGetsNothing() {
        shadowOf(unity.getPackageManager()).removePackage(VRDataUtils.VERIFY_SERVCIE_PKG);
        assertEquals(VerifyTool.SERVICE_NOT_EXIST, VerifyTool.verifyAPPExt(unity, "5a189bef", "25ba00fb"));
        assertEquals(List.of("HeadsetManager.verifyAPPCallback(-2)"), unitySent());
        HomeKeyReceiver.Pvr_StartReceiver(unity, new String("")); // an empty name as Unity passes it
        VerifyTool.verifyAPPExt(unity, "5a189bef", "25ba00fb");
        assertEquals(1, unitySent().size());
        assertEquals(List.of("bound", "result -2", "result -2"), heard);
    }
}
