// Stand-in for the startup service, the regional database and the clinic directory: the stored
// procedures the app posts to DBInterface.ashx, answered as {"Table": [...]} from the Store, and the
// upload pages (multipart "userfile" or form posts).
package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Procedures {
    private final Store store;

    Procedures(Store store) {
        this.store = store;
    }

    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
        return row;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    void handle(StubServer.Call call) throws Exception {
        Map<String, String> f = call.form();
        String procedure = f.getOrDefault("storeprocedure", "");
        String[] p = new String[12];
        for (int i = 1; i < p.length; i++) p[i] = f.getOrDefault("param" + i, "");
        List<Map<String, Object>> table = new ArrayList<>();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Table", table);
        synchronized (store) {
            switch (procedure.toLowerCase()) {
                case "mobile_request_service": {
                    if (p[2].isEmpty()) break;
                    Map<String, Object> device = store.devices.computeIfAbsent(p[2], k -> new LinkedHashMap<>());
                    device.put("model", p[1]);
                    device.put("imei", p[3]);
                    device.put("ip", p[4]);
                    device.put("location", p[5]);
                    device.put("battery", p[6]);
                    device.put("language", p[7]);
                    device.put("network", p[8]);
                    device.put("app_version", p[9]);
                    device.put("secure", call.origin().startsWith("https://"));
                    device.put("last_seen_ms", System.currentTimeMillis());
                    Map<String, Object> config = new LinkedHashMap<>(store.map("startup"));
                    if (!store.headsetKnown(p[2])) config.put("service_allow", "n");
                    table.add(config);
                    break;
                }
                case "login_user_android": {
                    Map<String, Object> user = store.login(p[1], p[2]);
                    if (!p[4].isEmpty()) {
                        Map<String, Object> device = store.devices.computeIfAbsent(p[4], k -> new LinkedHashMap<>());
                        device.put("last_login", p[1]);
                        device.put("last_login_ok", user != null);
                    }
                    if (user == null) { table.add(row("user_number", 0)); break; }
                    table.add(row("user_number", user.get("user_number"), "first_name", user.get("first_name"),
                            "family_name", user.get("family_name"), "login_url_address", webEntry(user)));
                    break;
                }
                case "get_user_parameters": {
                    Map<String, Object> user = store.user(number(p[1]));
                    if (user == null) break;
                    // The playlist of a patient's open greenhouse or training session (the session's
                    // Video menu) belongs to that session; only without one does a greenhouse start.
                    Store.Session s = null;
                    for (Store.Session o : store.sessions.values())
                        if (o.patient == number(p[1]) && !o.ended && (o.kind.equals("greenhouse") || o.kind.equals("training"))) s = o;
                    if (s == null) s = store.newSession(number(p[1]), "greenhouse");
                    table.add(row("session_number", s.number, "first_name", user.get("first_name"),
                            "family_name", user.get("family_name"), "max_session_length", user.get("max_session_length"),
                            "communication_ip", store.data.get("stream_host"),
                            "communication_port", String.valueOf(store.data.get("stream_port"))));
                    List<Object> visual = new ArrayList<>(), audio = new ArrayList<>();
                    Object playlist = user.get("playlist");
                    if (playlist instanceof List) for (Object item : (List<?>) playlist) {
                        (((Number) ((Map<?, ?>) item).get("media_type")).intValue() == 1 ? audio : visual).add(item);
                    }
                    reply.put("Table1", visual);
                    reply.put("Table2", audio);
                    break;
                }
                case "get_user_bf_parameters": {
                    Map<String, Object> user = store.user(number(p[1]));
                    if (user != null) table.add(row("VRNumber", user.get("vr_number"), "VRUrl", user.get("vr_url")));
                    break;
                }
                case "insert_hardware_serial_id_android": {
                    Store.Session s = store.session(number(p[2]));
                    if (s == null || s.patient != number(p[1])) {
                        table.add(row("service_status", 0, "message_to_user", "Unknown session"));
                    } else if (s.ended) {
                        table.add(row("service_status", 0, "message_to_user", "The session has ended"));
                    } else {
                        s.sensorSerial = p[3];
                        s.sensorChip = p[4];
                        table.add(row("service_status", 1, "message_to_user", ""));
                    }
                    break;
                }
                case "insert_user_device": {
                    Store.Session s = store.session(number(p[2]));
                    if (s != null && s.patient == number(p[1])) s.rows.add(row("duration", p[3], "bvp", p[4],
                            "gsr", p[5], "resp", p[6], "temp", p[7]));
                    table.add(row("inserted", s != null && s.patient == number(p[1]) ? 1 : 0));
                    break;
                }
                case "get_session_definitions": {
                    if (store.user(number(p[1])) == null) break;
                    Store.Session s = store.newSession(number(p[1]), "kinesiology");
                    Map<String, Object> definitions = new LinkedHashMap<>(store.map("kinesiology"));
                    definitions.put("session_number", s.number);
                    table.add(definitions);
                    break;
                }
                case "insert_user_data": {
                    Store.Session s = store.session(number(p[2]));
                    if (s == null || s.patient != number(p[1]) || !"kinesiology".equals(s.kind)) {
                        call.json(404, row("error", "Unknown session"));
                        return;
                    }
                    s.rows.add(row("run", number(p[3]), "rate", number(p[4]), "window", number(p[5]), "text", p[6],
                            "header", p[7], "x", p[8], "y", p[9], "z", p[10]));
                    table.add(row("inserted", 1));
                    break;
                }
                case "get_last_page": {
                    Store.Session s = store.session(number(p[2]));
                    if (s == null || s.patient != number(p[1])) break;
                    int[] windows = new int[3];
                    String header = "";
                    for (Map<String, Object> r : s.rows) {
                        int run = (Integer) r.get("run");
                        if (run == 1 || run == 2) windows[run]++;
                        header = (String) r.get("header");
                    }
                    // The result needs both runs' windows and both voice recordings.
                    if (windows[1] == 0 || windows[2] == 0 || !uploaded(s, 1) || !uploaded(s, 2)) break;
                    Map<String, Object> page = new LinkedHashMap<>(store.map("kinesiology_result"));
                    page.put("page_header", String.format("%s: run 1 %d s, run 2 %d s", header, windows[1], windows[2]));
                    table.add(page);
                    s.ended = true;
                    break;
                }
                case "new_mobile_user": {
                    Map<String, Object> existing = store.userByEmail(p[3]);
                    if (p[3].trim().isEmpty() || p[4].isEmpty()) {
                        table.add(row("user_number", 0, "error_message", "E-mail and password are required"));
                    } else if (existing != null) {
                        table.add(row("user_number", existing.get("user_number"), "error_message", "BAD"));
                    } else {
                        Map<String, Object> user = store.addUser(row("first_name", p[1], "family_name", p[2], "email", p[3].trim(),
                                "password", p[4], "model", p[5], "language", p[8], "location", p[9], "gender", p[10],
                                "birthday", p[11], "clinic_number", 0, "max_session_length", 600, "playlist", new ArrayList<>()));
                        table.add(row("user_number", user.get("user_number"), "error_message", "OK"));
                    }
                    break;
                }
                case "get_general_details": {
                    Map<String, Object> user = store.user(number(p[1]));
                    if (user == null) break;
                    table.add(row("customer_name", user.get("first_name") + " " + user.get("family_name"),
                            "customer_picture", user.get("picture"), "customer_gender", user.get("gender"),
                            "customer_age", age((String) user.get("birthday")), "customer_ranking", user.get("ranking")));
                    break;
                }
                case "pico_clinic4_listtherapists":
                    for (Map<String, Object> t : store.list("therapists")) {
                        if (inClinic(t)) table.add(row("therapist_number", t.get("therapist_number"),
                                "clinic_number", t.get("clinic_number"), "display_name", t.get("display_name")));
                    }
                    break;
                case "pico_clinic4_listpatients":
                    for (Map<String, Object> u : clinicPatients(number(p[1]), -1)) {
                        table.add(row("patient_number", u.get("user_number"), "therapist_number", u.get("therapist_number"),
                                "clinic_number", u.get("clinic_number"), "display_name", u.get("first_name") + " " + u.get("family_name")));
                    }
                    break;
                case "pico_clinic4_getpatientidentity":
                case "pico_clinic4_getpatientwebentry":
                    for (Map<String, Object> u : clinicPatients(number(p[1]), number(p[2]))) {
                        Map<String, Object> r = row("patient_number", u.get("user_number"),
                                "therapist_number", u.get("therapist_number"), "clinic_number", u.get("clinic_number"));
                        if (procedure.toLowerCase().endsWith("identity")) r.put("login_email", u.get("email"));
                        else r.put("login_url_address", webEntry(u));
                        table.add(r);
                    }
                    break;
                default:
                    call.json(500, row("error", "Unknown stored procedure " + procedure));
                    return;
            }
        }
        call.json(200, reply);
    }

    private boolean inClinic(Map<String, Object> row) {
        return store.data.get("clinic_number").equals(row.get("clinic_number"));
    }

    /** Patients of the clinic and therapist (and patient number, unless -1). */
    private List<Map<String, Object>> clinicPatients(int therapist, int patient) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> u : store.users) {
            if (inClinic(u) && Integer.valueOf(therapist).equals(u.get("therapist_number"))
                    && (patient == -1 || Integer.valueOf(patient).equals(u.get("user_number")))) result.add(u);
        }
        return result;
    }

    /** The patient web login page address, which carries the patient's credentials. */
    static String webEntry(Map<String, Object> user) {
        String email = (String) user.get("email");
        if (email == null || email.isEmpty()) return "";
        return "https://www.monitor-host.example/bfa/login.aspx?email=" + email + "&pwd=" + user.get("password");
    }

    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean uploaded(Store.Session s, int run) {
        String name = s.patient + "_" + s.number + "_" + run + ".mp3";
        for (Map<String, Object> u : store.uploads) if (name.equals(u.get("filename"))) return true;
        return false;
    }

    /** The upload pages: a multipart "userfile" part (voice recordings, pictures) or plain form fields. */
    void upload(StubServer.Call call) throws Exception {
        String type = String.valueOf(call.header("Content-Type"));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("page", call.path);
        int b = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && b >= 0) {
            byte[] delimiter = ("\r\n--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = new byte[call.body.length + 2];
            body[0] = '\r';
            body[1] = '\n';
            System.arraycopy(call.body, 0, body, 2, call.body.length);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
                if (next < 0) break;
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int fn = headers.indexOf("filename=\"");
                if (headers.contains("name=\"userfile\"") && fn >= 0) {
                    String name = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                    record.put("filename", name.substring(name.lastIndexOf('/') + 1));
                    record.put("data", Arrays.copyOfRange(body, headersEnd + 4, next));
                }
                at = next;
            }
            if (!record.containsKey("data")) {
                call.text(400, "text/plain", "No userfile part");
                return;
            }
        } else {
            record.put("fields", call.form());
        }
        synchronized (store) { store.uploads.add(record); }
        call.text(200, "text/plain", "OK");
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
