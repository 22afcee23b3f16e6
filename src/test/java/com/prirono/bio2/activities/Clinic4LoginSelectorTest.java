package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.network.Clinic4DirectoryClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Clinic4LoginSelectorTest {
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void fillsTheBoundPatientsLoginFromTheDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "PriroNo-AB12", 1001);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).get();
        EditText email = new EditText(signIn), password = new EditText(signIn);
        Clinic4LoginSelector selector = new Clinic4LoginSelector(signIn, email, password);
        for (int i = 0; i < 150 && !selector.isReady(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("noa.cohen@clinic4.test", email.getText().toString());
        assertEquals("noa4512", password.getText().toString());
        assertTrue(selector.verifyLoginIdentity("noa.cohen@clinic4.test"));
        assertEquals("noa4512", selector.loginPassword("noa.cohen@clinic4.test"));
        assertTrue(selector.matchesAuthenticatedPatient(1001));
        assertFalse(selector.matchesAuthenticatedPatient(1002));
        assertThrows("a patient of another therapist", SecurityException.class,
                () -> new Clinic4DirectoryClient().loginEmail(12, 1001));

        PicoDeviceBinding.save(app, 11, "Dr. Maya Adler", "PriroNo-AB12", 1002);
        assertFalse("a login loaded for the previous binding stays unused", selector.isReady());
        assertFalse(selector.matchesAuthenticatedPatient(1001));
        selector.close();
    }
}
