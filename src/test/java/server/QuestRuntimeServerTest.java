package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirono.bio2.runtime.internal.HttpOrchestrationClient;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionEndUpload;
import com.prirono.bio2.runtime.orchestration.SessionEventUpload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestRuntimeServerTest {
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void sessionRunsFromBootstrapToEnd() throws Exception {
        HttpOrchestrationClient client = new HttpOrchestrationClient("http://www.data-server.example/quest-runtime/v1/", 5000);
        assertEquals(Arrays.asList("PPG", "GSR", "RESP"),
                client.fetchPatientBootstrap(1001, "PA7H10MGH4040001").getBootstrap().get("active_signal_families"));
        SessionStartPayload start = client.startSession(1001, "therapy", 17, "0A0B0C0D0E0F");
        assertFalse(start.isRecovered());
        assertTrue(client.startSession(1001, "therapy", 17, "0A0B0C0D0E0F").isRecovered());
        RuntimePayload runtime = client.fetchRuntime(start.getSessionId(), null);
        assertEquals("BREATHING", runtime.getGuidance().get("mode"));
        SessionEventUpload event = new SessionEventUpload("calm", "quest", 1500L, null, 1, null,
                Collections.<String, Object>singletonMap("hr", 72), Collections.emptyList(), Collections.emptyList());
        assertTrue(client.submitEvent(start.getSessionId(), event));
        assertTrue(client.endSession(start.getSessionId(), new SessionEndUpload("completed", "cooldown", null)));
        assertFalse(client.submitEvent(start.getSessionId(), event));
        assertEquals("ended", client.fetchRuntime(start.getSessionId(), runtime.getCursor()).getVersion());
    }
}
