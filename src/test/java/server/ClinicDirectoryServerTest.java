package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prirono.bio2.network.Clinic4DirectoryClient;
import com.prirono.bio2.network.PicoPatientLogin;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClinicDirectoryServerTest {
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void directoryListsClinic4AndHandsOutThePatientsWebEntry() throws Exception {
        Clinic4DirectoryClient directory = new Clinic4DirectoryClient();
        assertEquals("[Dr. Maya Adler  (#11), Yoav Peretz  (#12)]", directory.therapists().toString());
        assertEquals("[Noa Cohen  (#1001), Amir Levi  (#1002)]", directory.patients(11).toString());
        String email = directory.loginEmail(11, 1001);
        String entry = directory.webEntryUrl(11, 1001);
        assertEquals("noa4512", PicoPatientLogin.passwordFromWebEntry(email, entry));
        HttpURLConnection page = (HttpURLConnection) new URL(entry).openConnection();
        assertEquals(200, page.getResponseCode());
        try {
            directory.loginEmail(12, 1001);
            fail("a patient of another therapist was handed out");
        } catch (SecurityException expected) {
            assertEquals("Patient unavailable", expected.getMessage());
        }
    }
}
