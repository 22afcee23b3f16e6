// Stand-in for the TCP signal stream server at communication_ip:communication_port: reads the app's
// ProtocolMessage packets ("HRV", type, length, sequence, user, session, payload; little-endian) and
// keeps them per session and message type.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

final class SignalStream {
    private final Store store;
    private final ServerSocket server;

    SignalStream(Store store, int port, ExecutorService pool) throws IOException {
        this.store = store;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> read(socket));
                } catch (IOException ignored) {
                    // closed
                }
            }
        });
    }

    private void read(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            byte[] head = new byte[8];
            while (true) {
                try {
                    in.readFully(head);
                } catch (IOException end) {
                    return;
                }
                int length = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (head[0] != 'H' || head[1] != 'R' || head[2] != 'V' || length < 20 || length > 1 << 20) return;
                byte[] packet = new byte[length];
                System.arraycopy(head, 0, packet, 0, 8);
                in.readFully(packet, 8, length - 8);
                int session = ByteBuffer.wrap(packet, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                int type = packet[3] & 255;
                synchronized (store) {
                    store.stream.computeIfAbsent(session, k -> new LinkedHashMap<>())
                            .computeIfAbsent(type, k -> new ArrayList<>()).add(packet);
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
