package server;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.prirono.bio2.core.G;
import com.prirono.bio2.model.MessageType;
import com.prirono.bio2.model.ProtocolMessage;
import com.prirono.bio2.network.PicoMonitorClient;
import com.prirono.bio2.network.SocketAsyncTask;
import com.prirono.bio2.network.UploadRunnable;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalStreamServerTest {
    private static StubServer server;

    @BeforeClass public static void start() throws Exception { server = StubServer.start(); }
    @AfterClass public static void stop() { server.stop(); }

    @Test
    public void streamPacketsAndDeviceRowsArriveForTheSession() throws Exception {
        Map<String, Object> session = PicoMonitorClient.create(1001, "noa.cohen@clinic4.test", "noa4512",
                "PA7H10MGH4040001", "stream-1");
        int number = (Integer) session.get("session_number");
        G.g_UsrNum = 1001;
        G.session_number = number;
        G.communication_ip = (String) session.get("communication_ip");
        G.communication_port = (String) session.get("communication_port");
        G.g_ServerUrl = (String) server.store.map("startup").get("regional_database_url");

        SocketAsyncTask task = new SocketAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        task.send(ProtocolMessage.createBvpMessage(new short[]{5, 6}, new short[]{100, 101}, 1000L));
        task.send(ProtocolMessage.createTgsrMessage(new short[]{300}, 1000L));
        task.stop();
        Map<Integer, List<byte[]>> kept = null;
        for (int i = 0; i < 100 && (kept == null || kept.size() < 2); i++) {
            Thread.sleep(100);
            synchronized (server.store) { kept = server.store.stream.get(number); }
        }
        assertEquals(20 + 2 * 2 + 2 + 8, kept.get(MessageType.BVP.getValue()).get(0).length);
        assertEquals(1, kept.get(MessageType.TGSR.getValue()).size());

        new UploadRunnable("1,2", "3", "36.5", "4", "60").run();
        assertEquals("1,2", server.store.session(number).rows.get(0).get("bvp"));
    }
}
