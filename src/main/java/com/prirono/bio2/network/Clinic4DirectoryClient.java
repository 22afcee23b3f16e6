/*
 * Sends form-encoded POST requests to one endpoint, each naming a stored procedure and numbered
 * integer parameters, and turns the JSON replies into checked results. Each public method calls
 * request and then checks every returned row. It compares the clinic number, and the therapist and
 * patient numbers where given, against the values asked for, and throws SecurityException on any
 * mismatch instead of dropping the row. No state is kept between calls, and each call opens and
 * closes its own connection.
 */
package com.prirono.bio2.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches directory rows, login emails and web entry URLs, rejecting rows that do not belong to clinic 4. */
public final class Clinic4DirectoryClient {
    private static final String ENDPOINT = "https://clinic-directory.example/bfa/Data/DBInterface.ashx";

    /**
     * Immutable pair of an id and a display name; toString gives the text shown for a row, so name
     * "X" with id 7 prints "X  (#7)".
     */
    public static final class Entry {
        public final int id;
        public final String name;
        Entry(int id, String name) { this.id = id; this.name = name; }
        @Override public String toString() { return name + "  (#" + id + ')'; }
    }

    /**
     * For values 3 and 9 the body is storeprocedure=P&param1=3&param2=9. Only the procedure name
     * is URL-encoded, because integers need no escaping.
     */
    private JSONArray request(String procedure, int... values) throws Exception {
        StringBuilder body = new StringBuilder("storeprocedure=")
                .append(URLEncoder.encode(procedure, "UTF-8"));
        for (int i = 0; i < values.length; i++) body.append("&param").append(i + 1).append('=').append(values[i]);
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try {
            // The body must be written before getResponseCode, which sends the request and waits
            // for the reply; any status other than 200 becomes an IOException.
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Directory unavailable");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The size is checked after each chunk of up to 4096 bytes, so a reply over
                // 1,048,576 bytes fails instead of growing without limit.
                for (int read; (read = in.read(buffer)) != -1;) {
                    response.write(buffer, 0, read);
                    if (response.size() > 1_048_576) throw new IOException("Directory response too large");
                }
            }
            String text = new String(response.toByteArray(), "UTF-8").trim();
            // Accepts either a bare JSON array or an object holding the rows under "Table"; any
            // other shape makes the JSON parser throw.
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("Table");
        } finally { connection.disconnect(); }
    }

    public List<Entry> therapists() throws Exception {
        JSONArray rows = request("PICO_Clinic4_ListTherapists");
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // A single row from another clinic fails the whole list.
            if (row.getInt("clinic_number") != 4) throw new SecurityException("Clinic mismatch");
            entries.add(new Entry(row.getInt("therapist_number"), row.getString("display_name")));
        }
        return entries;
    }

    public List<Entry> patients(int therapistNumber) throws Exception {
        JSONArray rows = request("PICO_Clinic4_ListPatients", therapistNumber);
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each row must belong to clinic 4 and to the therapist that was requested.
            if (row.getInt("clinic_number") != 4 || row.getInt("therapist_number") != therapistNumber)
                throw new SecurityException("Relationship mismatch");
            entries.add(new Entry(row.getInt("patient_number"), row.getString("display_name")));
        }
        return entries;
    }

    public String loginEmail(int therapistNumber, int patientNumber) throws Exception {
        JSONArray rows = request("PICO_Clinic4_GetPatientIdentity", therapistNumber, patientNumber);
        // Zero rows and several rows are both treated as unavailable.
        if (rows.length() != 1) throw new SecurityException("Patient unavailable");
        JSONObject row = rows.getJSONObject(0);
        if (row.getInt("clinic_number") != 4
                || row.getInt("therapist_number") != therapistNumber
                || row.getInt("patient_number") != patientNumber) throw new SecurityException("Relationship mismatch");
        String email = row.optString("login_email", "").trim();
        // A missing key defaults to empty, and the literal text "null" is also rejected as no
        // identity.
        if (email.isEmpty() || email.equals("null")) throw new IOException("Patient has no login identity");
        return email;
    }

    public String webEntryUrl(int therapistNumber, int patientNumber) throws Exception {
        JSONArray rows = request("PICO_Clinic4_GetPatientWebEntry", therapistNumber, patientNumber);
        if (rows.length() != 1) throw new SecurityException("Patient web entry unavailable");
        JSONObject row = rows.getJSONObject(0);
        if (row.getInt("clinic_number") != 4
                || row.getInt("therapist_number") != therapistNumber
                || row.getInt("patient_number") != patientNumber) throw new SecurityException("Relationship mismatch");
        String url = row.optString("login_url_address", "").trim();
        // An empty or malformed value makes the URL constructor throw MalformedURLException. Only
        // the https protocol passes, compared without regard to case.
        if (!"https".equalsIgnoreCase(new URL(url).getProtocol())) throw new SecurityException("Secure web entry required");
        return url;
    }
}
