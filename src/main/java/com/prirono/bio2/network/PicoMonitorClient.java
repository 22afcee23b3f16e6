/*
 * Talks to a remote monitor service by POSTing JSON objects to endpoints under BASE and turning
 * each JSON object reply into a map, with JSON nulls mapped to Java null. create opens a session
 * and accepts the reply only if it carries a positive session number, two 64-character lowercase
 * hex tickets and the expected entry URL. entryBody and poll take tickets of that form: one builds
 * a form body for the entry page, the other posts the token to the native endpoint. submitReview
 * forwards a report's top-level fields and reads back an accepted flag.
 */
package com.prirono.bio2.network;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PicoMonitorClient {
    public static final String BASE = "https://www.monitor-host.example/TrainingMonitorPico/";
    private PicoMonitorClient() {}

    /**
     * Redirects are not followed, so a 3xx reply fails the status check like any other non-200
     * code. Send, read and parse errors leave as IOException, and the connection is disconnected
     * on every path.
     */
    private static Map<String,Object> post(String path, Map<String,Object> body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path + ".ashx").openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(20000);
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setUseCaches(false);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact UTF-8 byte count as the length and streams the
            // body instead of buffering it.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            if (c.getResponseCode() != 200) throw new IOException("PICO monitor unavailable");
            StringBuilder response = new StringBuilder();
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[2048]; int read;
                while ((read = in.read(buffer)) != -1) {
                    response.append(buffer, 0, read);
                    // The cap is checked after each read of up to 2048 chars: 32 full reads reach
                    // exactly 65536 and pass, and a 33rd pushes past it and aborts.
                    if (response.length() > 65536) throw new IOException("Unexpected monitor response");
                }
            }
            // Throws JSONException unless the reply is a JSON object, for example when it is a
            // top-level array; the catch turns that into IOException.
            JSONObject json = new JSONObject(response.toString());
            Map<String,Object> result = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next(); Object value = json.get(key);
                result.put(key, value == JSONObject.NULL ? null : value);
            }
            return result;
        } catch (JSONException ex) {
            throw new IOException("Invalid monitor response");
        } finally { c.disconnect(); }
    }

    public static Map<String,Object> create(int patient, String user, String password, String serial, String requestId) throws IOException {
        Map<String,Object> body = new HashMap<>();
        body.put("patient_number", patient); body.put("email", user); body.put("password", password);
        body.put("headset_serial", serial); body.put("request_id", requestId);
        body.put("review_contract", "pico-review-1");
        Map<String,Object> response = post("create", body);
        // Numbers are truncated to int, so 12.9 becomes 12; absent or non-numeric keys are left as
        // they are, which is why session_number is then checked for Integer.
        for (String key : new String[]{"session_number","epoch_time","sensor_type","service_status","max_session_length","min_hr","max_hr","high_v"}) {
            if (response.get(key) instanceof Number) response.put(key, ((Number) response.get(key)).intValue());
        }
        if (!(response.get("session_number") instanceof Integer) || (Integer) response.get("session_number") <= 0
                || !ticket(response.get("entry_ticket")) || !ticket(response.get("native_token")) || !(BASE+"entry.ashx").equals(response.get("entry_url"))) throw new IOException("Invalid monitor session");
        return response;
    }
    /**
     * True only for a String of exactly 64 chars drawn from 0-9 and a-f; null, uppercase letters
     * or any other length fail.
     */
    private static boolean ticket(Object value) { return value instanceof String && ((String)value).matches("[a-f0-9]{64}"); }

    public static byte[] entryBody(String ticket) throws IOException {
        if (!ticket(ticket)) throw new IOException("Missing monitor entry");
        return ("ticket=" + ticket).getBytes(StandardCharsets.US_ASCII);
    }

    public static Map<String,Object> poll(String token) throws IOException {
        if (!ticket(token)) throw new IOException("Missing monitor context");
        Map<String,Object> body = new HashMap<>(); body.put("token", token); return post("native", body);
    }

    /**
     * Nested objects and arrays stay org.json values and are serialized again by post. Only a
     * Boolean true under accepted counts, so the string "true" gives false.
     */
    public static boolean submitReview(String json) throws IOException {
        try {
            JSONObject source = new JSONObject(json); Map<String,Object> body = new HashMap<>();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next(); body.put(key, source.get(key));
            }
            return Boolean.TRUE.equals(post("review", body).get("accepted"));
        } catch (JSONException ex) { throw new IOException("Invalid report", ex); }
    }
}
