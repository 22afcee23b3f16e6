// Stand-in for the app's server-side database: the data file beside it (data.json) plus what the
// replacement server keeps in memory (devices, users, sessions, uploads, telemetry, commands, stream).
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unchecked")
public final class Store {
    public final Map<String, Object> data;
    public final List<Map<String, Object>> users = new ArrayList<>();
    public final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    public final Map<Integer, Session> sessions = new LinkedHashMap<>();
    public final List<Map<String, Object>> uploads = new ArrayList<>();
    /** Signal stream packets by the header's session field, then by message type. */
    public final Map<Integer, Map<Integer, List<byte[]>>> stream = new LinkedHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(5001);
    private final AtomicInteger nextUser = new AtomicInteger(2001);
    private final SecureRandom random = new SecureRandom();

    /** One training, greenhouse, kinesiology or runtime session and all that arrived for it. */
    public static final class Session {
        public final int number;
        public final int patient;
        public final String kind;
        public final long createdMs = System.currentTimeMillis();
        public String requestId, headset, token, ticket, sensorSerial, sensorChip, runtimeId;
        public boolean ticketUsed, exitQueued, ended;
        public Map<String, Object> review, runtimeEnd;
        public final Deque<String[]> commands = new ArrayDeque<>();
        public final List<Map<String, Object>> rows = new ArrayList<>();
        public final List<Map<String, Object>> events = new ArrayList<>();
        public final Map<String, Map<String, Object>> telemetryStreams = new LinkedHashMap<>();
        public final Map<Integer, byte[]> telemetryPackets = new LinkedHashMap<>();
        public int runtimeFetches;

        Session(int number, int patient, String kind) {
            this.number = number;
            this.patient = patient;
            this.kind = kind;
        }
    }

    public Store(File dataFile) throws IOException {
        data = new ObjectMapper().readValue(dataFile, Map.class);
        for (Map<String, Object> p : list("patients")) {
            Map<String, Object> user = new LinkedHashMap<>(p);
            user.put("user_number", p.get("patient_number"));
            users.add(user);
        }
    }

    public List<Map<String, Object>> list(String key) {
        Object value = data.get(key);
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    public Map<String, Object> map(String key) {
        Object value = data.get(key);
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    public synchronized Map<String, Object> user(int number) {
        for (Map<String, Object> u : users) if (number == ((Number) u.get("user_number")).intValue()) return u;
        return null;
    }

    public synchronized Map<String, Object> userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        for (Map<String, Object> u : users) if (email.trim().equalsIgnoreCase((String) u.get("email"))) return u;
        return null;
    }

    /** The user whose e-mail and password match, or null. */
    public synchronized Map<String, Object> login(String email, String password) {
        Map<String, Object> u = userByEmail(email);
        return u != null && password != null && !password.isEmpty() && password.equals(u.get("password")) ? u : null;
    }

    public synchronized Map<String, Object> addUser(Map<String, Object> fields) {
        Map<String, Object> user = new LinkedHashMap<>(fields);
        user.put("user_number", nextUser.getAndIncrement());
        users.add(user);
        return user;
    }

    public boolean headsetKnown(String serial) {
        for (Map<String, Object> h : list("headsets")) if (h.get("serial").equals(serial)) return true;
        return false;
    }

    public synchronized Session newSession(int patient, String kind) {
        Session s = new Session(nextSession.getAndIncrement(), patient, kind);
        sessions.put(s.number, s);
        return s;
    }

    public synchronized Session session(int number) {
        return sessions.get(number);
    }

    public synchronized Session sessionByToken(String token) {
        if (token == null) return null;
        for (Session s : sessions.values()) if (token.equals(s.token)) return s;
        return null;
    }

    public synchronized Session sessionByTicket(String ticket) {
        for (Session s : sessions.values()) if (ticket != null && ticket.equals(s.ticket)) return s;
        return null;
    }

    public synchronized Session sessionByRuntimeId(String id) {
        for (Session s : sessions.values()) if (id != null && id.equals(s.runtimeId)) return s;
        return null;
    }

    /** Queues a command (such as "exit") that the session's next native poll hands out. */
    public synchronized void queueCommand(int session, String command, String message) {
        Session s = sessions.get(session);
        if (s != null) s.commands.add(new String[]{command, message});
    }

    /** 64 lowercase hex characters. */
    public String hex64() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
