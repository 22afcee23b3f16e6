package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirono.bio2.core.PicoStartupRetry;
import com.prirono.bio2.network.PicoPatientLogin;
import com.prirono.bio2.network.WebManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionalDatabaseServerTest {
    private static final String STARTUP = "http://www.startup-service.example/bfa/Data/DBInterface.ashx";
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(String url, Class type, String... procedureAndParams) {
        Map<String, String> map = new HashMap<>();
        map.put("storeprocedure", procedureAndParams[0]);
        for (int i = 1; i < procedureAndParams.length; i++) map.put("param" + i, procedureAndParams[i]);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) WebManager.sharedManager().PostRequest(url, map, type);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void startupLoginAndSessionParameters() throws Exception {
        Map<String, Object> config = row(STARTUP, List.class, "mobile_request_service", "Pico 4", "PA7H10MGH4040001",
                "imei", "10.0.0.5", "0.000000, 0.000000", "0.8", "he", "Y", "0.2.9");
        assertTrue(PicoStartupRetry.validResponse(config));
        assertEquals("y", config.get("service_allow"));
        assertEquals("n", row(STARTUP, List.class, "mobile_request_service", "Pico 4", "UNKNOWN01").get("service_allow"));
        String db = (String) config.get("regional_database_url");

        Map<String, Object> login = row(db, List.class, "login_user_android", "noa.cohen@clinic4.test", "noa4512",
                "Pico 4", "PA7H10MGH4040001", "", "10.0.0.5", "(0 0 0.0000, 0 0 0.0000)", "0.8", "he", "Y", "0.2.9");
        assertEquals(1001, login.get("user_number"));
        assertEquals("noa4512", PicoPatientLogin.passwordFromWebEntry("noa.cohen@clinic4.test",
                (String) login.get("login_url_address")));
        assertEquals(0, row(db, List.class, "login_user_android", "noa.cohen@clinic4.test", "bad").get("user_number"));

        Map<String, Object> params = row(db, List.class, "get_user_parameters", "1001");
        assertEquals("720", params.get("communication_port"));
        String session = String.valueOf(params.get("session_number"));
        Map<String, String> request = new HashMap<>();
        request.put("storeprocedure", "get_user_parameters");
        request.put("param1", "1001");
        assertEquals(5, ((List<?>) WebManager.sharedManager().PostRequestEx(db, request, null)).size());
        assertEquals(2, row(db, List.class, "get_user_BF_parameters", "1001").get("VRNumber"));
        assertEquals(1, row(db, List.class, "Insert_hardware_Serial_ID_Android", "1001", session, "17", "0A0B0C0D0E0F")
                .get("service_status"));
        assertEquals(0, row(db, List.class, "Insert_hardware_Serial_ID_Android", "1002", session, "17", "0A0B0C0D0E0F")
                .get("service_status"));
    }

    @Test
    public void kinesiologyRunsAreStoredAndScored() throws Exception {
        String db = (String) server.store.map("startup").get("regional_database_url");
        String upload = (String) server.store.map("startup").get("regional_upload_url");
        String session = String.valueOf(row(db, List.class, "Get_Session_Definitions", "1002", "(0, 0)", "0.5").get("session_number"));
        File dir = Files.createTempDirectory("kinesiology").toFile();
        for (int run = 1; run <= 2; run++) {
            for (int window = 1; window <= 3; window++) {
                Map<String, String> data = new HashMap<>();
                data.put("storeprocedure", "insert_user_data");
                String[] values = {"1002", session, "" + run, "20", "" + window, "my words", "Balance", "0.1", "0.2", "9.8"};
                for (int i = 0; i < values.length; i++) data.put("param" + (i + 1), values[i]);
                assertEquals(Boolean.TRUE, WebManager.sharedManager().PostRequest(db, data, null));
            }
            assertEquals(null, row(db, List.class, "get_last_page", "1002", session));
            File voice = new File(dir, "1002_" + session + "_" + run + ".mp3");
            Files.write(voice.toPath(), new byte[]{1, 2, 3});
            assertTrue(WebManager.sharedManager().UploadFile(upload, voice.getPath()));
        }
        assertEquals("Balance: run 1 3 s, run 2 3 s", row(db, List.class, "get_last_page", "1002", session).get("page_header"));
    }

    @Test
    public void signUpMakesAUserWhoCanLogIn() throws Exception {
        String db = (String) server.store.map("startup").get("regional_database_url");
        String[] signUp = {"new_mobile_user", "Tal", "Ben", "tal.ben@example.org", "tal123", "Pico 4", "", "", "en", "(0, 0)", "F", "01/02/1999"};
        Map<String, Object> made = row(db, List.class, signUp);
        assertEquals("OK", made.get("error_message"));
        assertEquals("BAD", row(db, List.class, signUp).get("error_message"));
        assertEquals(made.get("user_number"), row(db, List.class, "login_user_android", "tal.ben@example.org", "tal123").get("user_number"));
        assertEquals("Noa Cohen", row(db, List.class, "Get_General_Details", "1001").get("customer_name"));
    }
}
