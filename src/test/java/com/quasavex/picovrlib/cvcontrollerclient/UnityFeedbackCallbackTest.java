package com.quasavex.picovrlib.cvcontrollerclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.picovrlib.hummingbirdclient.UnityClient;
import com.quasavex.picovrlib.hummingbirdclient.controller_type;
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
public class UnityFeedbackCallbackTest {
    @Test
    public void controllerFeedbackReachesUnityAndTheTypeFallsBackToTheDeviceType() {
        Application app = RuntimeEnvironment.getApplication();
        CVControllerService cv = Robolectric.setupService(CVControllerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ControllerClient.ACTION_CV_SERVICE).setPackage(ControllerClient.CV_SERVICE_PACKAGE_NAME),
                new ComponentName(ControllerClient.CV_SERVICE_PACKAGE_NAME, CVControllerService.class.getName()), cv.binder);
        UnityPlayer.clearMessages();
        ControllerClient.unityObjectName = "Cv";
        List<String> states = new ArrayList<>();
        ControllerClient.listener = (id, status) -> states.add(id + ":" + status);

        UnityClient.bindService(app, 2);
        shadowOf(Looper.getMainLooper()).idle();
        cv.connect(1, "SN1", "11:22:33:44:55:66", "2.1");
        cv.unbind(1);

        List<String> sent = new ArrayList<>();
        for (String[] m : UnityPlayer.messages()) if (m[0].equals("Cv")) sent.add(m[1] + "(" + m[2] + ")");
        assertEquals(List.of("controllerThreadStartedCallback()", "controllerStationStatusCallback(1)",
                "setControllerStateChanged(1,1)", "setControllerAbility(1,3,1)", "controllerSnCodeCallback(1,SN1)",
                "controllerDeviceBleMacCallback(1,11:22:33:44:55:66)", "controllerDeviceVersionCallback(1,2.1)",
                "setControllerStateChanged(1,0)", "setControllerAbility(1,3,0)", "controllerUnbindCallback(1)"), sent);
        assertEquals(List.of("1:1", "1:0"), states);
        assertEquals("1", CvStateCb.last.get("ControllerUnbind"));

        cv.connect(0, "SN0", "11:22:33:44:55:77", "2.1");
        assertEquals(controller_type.CV2.getvalue(), HbClientActivity.getControllerType());
        UnityClient.unbindService(app, 2);
        ControllerClient.listener = null;
    }
}
