// Stand-in for the orchestration API /quest-runtime/v1: patient bootstrap, session start, runtime
// payloads (phase by elapsed time from data.json's runtime_phases), events and session end.
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class QuestRuntime {
    static final String PATH = "/quest-runtime/v1";
    private final Store store;

    QuestRuntime(Store store) {
        this.store = store;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
        return row;
    }

    void handle(StubServer.Call call) throws Exception {
        String[] parts = call.path.substring(PATH.length() + 1).split("/");
        synchronized (store) {
            if (parts.length == 3 && parts[0].equals("patient") && parts[1].equals("bootstrap") && "GET".equals(call.method)) {
                bootstrap(call, parts[2]);
            } else if (parts.length == 2 && parts[0].equals("session") && parts[1].equals("start") && "POST".equals(call.method)) {
                start(call);
            } else if (parts.length == 3 && parts[0].equals("session")) {
                Store.Session s = store.sessionByRuntimeId(parts[1]);
                if (s == null) call.json(404, map("error", "Unknown session"));
                else if (parts[2].equals("runtime") && "GET".equals(call.method)) runtime(call, s);
                else if (parts[2].equals("event") && "POST".equals(call.method)) event(call, s);
                else if (parts[2].equals("end") && "POST".equals(call.method)) end(call, s);
                else call.json(404, map("error", "Not found"));
            } else {
                call.json(404, map("error", "Not found"));
            }
        }
    }

    private Map<String, Object> bootstrapOf(Map<String, Object> user) {
        return map("service_status", 1, "active_signal_families", user.get("signal_families"),
                "vr_mode", user.get("vr_mode"), "polling_policy_ms", 1000,
                "max_session_length", user.get("max_session_length"));
    }

    private Store.Session latest(int patient) {
        Store.Session found = null;
        for (Store.Session s : store.sessions.values()) if (s.patient == patient && s.runtimeId != null) found = s;
        return found;
    }

    private void bootstrap(StubServer.Call call, String id) throws Exception {
        int patient;
        try { patient = Integer.parseInt(id); } catch (NumberFormatException e) { patient = 0; }
        Map<String, Object> user = store.user(patient);
        if (user == null) {
            call.json(404, map("error", "Unknown patient"));
            return;
        }
        Store.Session last = latest(patient);
        String device = StubServer.Call.parse(call.exchange.getRequestURI().getRawQuery()).get("device_id");
        call.json(200, map("patient", map("patient_id", patient, "first_name", user.get("first_name"),
                        "family_name", user.get("family_name"), "clinic_number", user.get("clinic_number"),
                        "therapist_number", user.get("therapist_number")),
                "bootstrap", bootstrapOf(user),
                "last_session", last == null ? map() : map("session_id", last.runtimeId, "session_number", last.number,
                        "ended", last.ended, "events", last.events.size()),
                "device_context", map("device_id", device)));
    }

    private void start(StubServer.Call call) throws Exception {
        Map<String, Object> in = call.json();
        int patient = in.get("patient_id") instanceof Number ? ((Number) in.get("patient_id")).intValue() : 0;
        Map<String, Object> user = store.user(patient);
        if (user == null) {
            call.json(404, map("error", "Unknown patient"));
            return;
        }
        // A patient's session that has not ended is recovered instead of starting another.
        Store.Session s = latest(patient);
        boolean recovered = s != null && !s.ended;
        if (!recovered) {
            s = store.newSession(patient, "runtime");
            s.runtimeId = "rt-" + s.number;
            s.rows.add(in);
        }
        call.json(200, map("session", map("session_id", s.runtimeId, "session_number", s.number,
                        "is_recovered", recovered, "current_runtime_state", "active"),
                "bootstrap", bootstrapOf(user),
                "runtime_contract_url", call.origin() + PATH + "/session/" + s.runtimeId + "/runtime"));
    }

    @SuppressWarnings("unchecked")
    private void runtime(StubServer.Call call, Store.Session s) throws Exception {
        Map<String, Object> user = store.user(s.patient);
        long elapsed = System.currentTimeMillis() - s.createdMs;
        List<Map<String, Object>> phases = store.list("runtime_phases");
        int index = 0;
        while (index < phases.size() - 1 && elapsed / 1000 >= ((Number) phases.get(index).get("until_s")).longValue()) index++;
        Map<String, Object> phase = phases.get(index);
        s.runtimeFetches++;
        call.json(200, map("version", s.ended ? "ended" : "phase-" + (index + 1),
                "session_state", map("session_id", s.runtimeId, "state", s.ended ? "ended" : "active", "elapsed_ms", elapsed,
                        "interaction_mode", s.ended ? "PAUSED" : phase.get("interaction_mode"), "events_received", s.events.size()),
                "physiological_targets", map("min_hr", user.get("min_hr"), "max_hr", user.get("max_hr"), "high_v", user.get("high_v")),
                "thresholds", map("hr_low", user.get("min_hr"), "hr_high", user.get("max_hr")),
                "VR_environment", map("mode", user.get("vr_mode")),
                "visual_controls", map("intensity", phase.get("visual")),
                "audio_controls", map("intensity", phase.get("audio")),
                "guidance", map("mode", s.ended ? "CLOSING" : phase.get("mode"), "polling_ms", 1000),
                "safety_rules", map("max_session_length_s", user.get("max_session_length")),
                "progression_rules", map("phase", index + 1, "next_phase_at_s", phase.get("until_s")),
                "cursor", s.runtimeId + ":" + s.runtimeFetches + ":" + s.events.size()));
    }

    private void event(StubServer.Call call, Store.Session s) throws Exception {
        if (s.ended) {
            call.json(200, map("accepted", false, "error", "Session ended"));
            return;
        }
        s.events.add(call.json());
        call.json(200, map("accepted", true, "event_count", s.events.size()));
    }

    private void end(StubServer.Call call, Store.Session s) throws Exception {
        if (s.runtimeEnd == null) s.runtimeEnd = call.json();
        s.ended = true;
        call.json(200, map("accepted", true));
    }
}
