// Stand-in for the training monitor (TrainingMonitorPico create/native/review/entry.ashx, telemetry-begin
// and telemetry.ashx) and the patient web login page (/bfa/login.aspx).
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

final class Monitor {
    static final String BASE = "https://www.monitor-host.example/TrainingMonitorPico/";
    static final int RECORD = 56;
    private final Store store;

    Monitor(Store store) {
        this.store = store;
    }

    private static Map<String, Object> reply(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
        return row;
    }

    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    void handle(StubServer.Call call) throws Exception {
        String page = call.path.substring(call.path.lastIndexOf('/') + 1).toLowerCase();
        synchronized (store) {
            switch (page) {
                case "create.ashx": create(call); break;
                case "native.ashx": poll(call); break;
                case "review.ashx": review(call); break;
                case "entry.ashx": entry(call); break;
                case "login.aspx": login(call); break;
                case "telemetry-begin.ashx":
                case "telemetry.ashx": telemetry(call, page.startsWith("telemetry-begin")); break;
                default: call.text(404, "text/plain", "Not found");
            }
        }
    }

    /** A new training session for a patient whose credentials match, on a registered headset. */
    private void create(StubServer.Call call) throws Exception {
        Map<String, Object> in = call.json();
        int patient = number(in.get("patient_number"));
        Map<String, Object> user = store.login((String) in.get("email"), (String) in.get("password"));
        String serial = (String) in.get("headset_serial");
        if (user == null || number(user.get("user_number")) != patient) {
            call.json(403, reply("error", "Patient credentials rejected"));
            return;
        }
        if (!store.headsetKnown(serial) || !"pico-review-1".equals(in.get("review_contract"))) {
            call.json(403, reply("error", "Headset or review contract not accepted"));
            return;
        }
        Store.Session s = null;
        String requestId = (String) in.get("request_id");
        // A repeated request (same request id) gets the session it already made; an empty id is no key.
        for (Store.Session old : store.sessions.values()) {
            if (requestId != null && !requestId.isEmpty() && requestId.equals(old.requestId) && old.patient == patient) s = old;
        }
        if (s == null) {
            s = store.newSession(patient, "training");
            s.requestId = requestId;
            s.headset = serial;
            s.token = store.hex64();
            s.ticket = store.hex64();
        }
        call.json(200, reply("session_number", s.number, "entry_ticket", s.ticket, "native_token", s.token,
                "entry_url", BASE + "entry.ashx", "first_name", user.get("first_name"), "family_name", user.get("family_name"),
                "max_session_length", user.get("max_session_length"), "sensor_type", user.get("sensor_type"),
                "min_hr", user.get("min_hr"), "max_hr", user.get("max_hr"), "high_v", user.get("high_v"),
                "service_status", 1, "epoch_time", (int) (s.createdMs / 1000),
                "communication_ip", store.data.get("stream_host"),
                "communication_port", String.valueOf(store.data.get("stream_port"))));
    }

    /** Hands out the session's next queued command; past its maximum length the session gets "exit". */
    private void poll(StubServer.Call call) throws Exception {
        Store.Session s = store.sessionByToken((String) call.json().get("token"));
        if (s == null) {
            call.json(401, reply("error", "Unknown token"));
            return;
        }
        Map<String, Object> user = store.user(s.patient);
        long limitMs = 1000L * number(user == null ? null : user.get("max_session_length"));
        if (!s.ended && !s.exitQueued && limitMs > 0 && System.currentTimeMillis() - s.createdMs > limitMs) {
            s.exitQueued = true;
            s.commands.add(new String[]{"exit", "The session time is over."});
        }
        String[] command = s.commands.poll();
        call.json(200, reply("server_command", command == null ? null : command[0],
                "server_message", command == null ? null : command[1]));
    }

    /** Stores the training review snapshot of a session, once; the session ends with it. */
    private void review(StubServer.Call call) throws Exception {
        Map<String, Object> in = call.json();
        Store.Session s = store.sessionByToken((String) in.get("token"));
        if (s == null || s.patient != number(in.get("patient_number")) || s.number != number(in.get("session_number"))) {
            call.json(403, reply("accepted", false, "error", "Unknown session"));
            return;
        }
        Object snapshot = in.get("snapshot");
        if (!(snapshot instanceof Map) || !"pico-review-1".equals(((Map<?, ?>) snapshot).get("contract"))) {
            call.json(200, reply("accepted", false, "error", "Snapshot contract"));
            return;
        }
        if (s.review == null) {
            @SuppressWarnings("unchecked") Map<String, Object> kept = (Map<String, Object>) snapshot;
            s.review = kept;
        }
        s.ended = true;
        call.json(200, reply("accepted", true, "session_number", s.number));
    }

    /** The monitor's entry page, opened once with the session's entry ticket. */
    private void entry(StubServer.Call call) throws Exception {
        String ticket = call.form().get("ticket");
        Store.Session s = store.sessionByTicket(ticket);
        if (s == null || s.ticketUsed) {
            call.text(403, "text/html; charset=utf-8", page("Training monitor", "This entry link is no longer valid."));
            return;
        }
        s.ticketUsed = true;
        Map<String, Object> user = store.user(s.patient);
        call.text(200, "text/html; charset=utf-8", page("Training monitor", "Session " + s.number + " of "
                + user.get("first_name") + " " + user.get("family_name") + " is open. Press the button to start."));
    }

    /** The patient web login page: greets the patient whose e-mail and password are in the query. */
    private void login(StubServer.Call call) throws Exception {
        Map<String, String> q = StubServer.Call.parse(call.exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method)) q.putAll(call.form());
        Map<String, Object> user = store.login(q.get("email"), q.get("pwd"));
        if (user == null) {
            call.text(403, "text/html; charset=utf-8", page("Patient login", "E-mail or password is wrong."));
            return;
        }
        call.text(200, "text/html; charset=utf-8", page("Patient login",
                "Welcome, " + user.get("first_name") + " " + user.get("family_name") + "."));
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    /** telemetry-begin stores a stream's metadata; telemetry checks and stores one PXT1 packet of it. */
    private void telemetry(StubServer.Call call, boolean begin) throws Exception {
        String auth = String.valueOf(call.header("Authorization"));
        Store.Session s = store.sessionByToken(auth.startsWith("Bearer ") ? auth.substring(7) : null);
        if (s == null || !String.valueOf(s.patient).equals(call.header("X-Pico-Patient"))
                || !String.valueOf(s.number).equals(call.header("X-Pico-Session"))) {
            call.json(401, reply("accepted", false));
            return;
        }
        if (begin) {
            Map<String, Object> meta = call.json();
            Object stream = meta.get("stream");
            if (!(stream instanceof String) || !"PXT1".equals(meta.get("contract"))) {
                call.json(400, reply("accepted", false));
                return;
            }
            s.telemetryStreams.put((String) stream, meta);
            call.json(200, reply("accepted", true, "stream", stream));
            return;
        }
        byte[] packet = call.body;
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        if (packet.length < 36 || in.get() != 'P' || in.get() != 'X' || in.get() != 1) {
            call.json(400, reply("accepted", false));
            return;
        }
        boolean compressed = in.get() == 1;
        String stream = Long.toString(in.getLong());
        int sequence = in.getInt();
        in.getLong();
        int records = in.get() & 255;
        in.get();
        in.getShort();
        int rawLength = in.getShort() & 0xFFFF, payloadLength = in.getShort() & 0xFFFF;
        int crc = in.getInt();
        if (!s.telemetryStreams.containsKey(stream)) {
            call.json(409, reply("accepted", false));
            return;
        }
        byte[] raw = payloadLength == packet.length - 36 ? unpack(packet, compressed, records, rawLength) : null;
        CRC32 check = new CRC32();
        if (raw != null) check.update(raw);
        if (raw == null || (int) check.getValue() != crc || raw.length < records * RECORD) {
            call.json(400, reply("accepted", false));
            return;
        }
        s.telemetryPackets.put(sequence, raw);
        call.json(200, reply("accepted", true, "stream", stream, "sequence", sequence));
    }

    /** Inflates the payload and undoes the column-wise deltas of the records. */
    private static byte[] unpack(byte[] packet, boolean compressed, int records, int rawLength) {
        try {
            if (!compressed) {
                byte[] raw = new byte[packet.length - 36];
                System.arraycopy(packet, 36, raw, 0, raw.length);
                return raw.length == rawLength ? raw : null;
            }
            Inflater inflater = new Inflater(true);
            inflater.setInput(packet, 36, packet.length - 36);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
            inflater.end();
            byte[] shuffled = out.toByteArray();
            if (shuffled.length != rawLength || records * RECORD > rawLength) return null;
            byte[] raw = shuffled.clone();
            for (int column = 0; column < RECORD; column++) {
                int previous = 0;
                for (int record = 0; record < records; record++) {
                    previous = (shuffled[column * records + record] + previous) & 255;
                    raw[record * RECORD + column] = (byte) previous;
                }
            }
            return raw;
        } catch (Exception e) {
            return null;
        }
    }
}
