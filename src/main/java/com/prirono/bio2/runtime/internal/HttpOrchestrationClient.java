/*
 * Talks to a remote orchestration service over HTTP with OkHttp, with one method per endpoint:
 * patient bootstrap, session start, runtime fetch, event submission and session end. Each call
 * builds its URL from the base URL with the static builders and adds the configured auth header
 * through applyAuth. Any request body is converted from nested maps and lists into JSON, and the
 * request is sent through readJson. readJson turns a non-success status or malformed body into
 * IOException and an empty body into an empty object, and the parsed JSON is converted back into
 * plain maps and lists for the payload types.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.orchestration.PatientBootstrapPayload;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionEndUpload;
import com.prirono.bio2.runtime.orchestration.SessionEventUpload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;
import com.prirono.bio2.runtime.service.OrchestrationClient;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Remote orchestration client built only on android.jar and OkHttp 2.x. */
public final class HttpOrchestrationClient implements OrchestrationClient {
    /**
     * Media type for every POST body; the request JSON is sent as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Held without a trailing slash, or as empty text when no base URL was given.
     */
    private final String baseUrl;
    /**
     * applyAuth adds the header only when both this name and the value are non-empty.
     */
    private final String authHeaderName;
    private final String authHeaderValue;
    /**
     * One client serves every request, with the same timeout set for connect, read and write.
     */
    private final OkHttpClient client;

    /**
     * Builds a client that sends no auth header.
     */
    public HttpOrchestrationClient(String baseUrl, long timeoutMs) {
        this(baseUrl, timeoutMs, null, null);
    }

    /**
     * A null config gives a null base URL and no auth header, so paths are appended to empty text.
     */
    public HttpOrchestrationClient(RuntimeEndpointConfig config, long timeoutMs) {
        this(
            config == null ? null : config.getOrchestrationBaseUrl(),
            timeoutMs,
            config == null ? null : config.getAuthHeaderName(),
            config == null ? null : config.getAuthHeaderValue()
        );
    }

    private HttpOrchestrationClient(
        String baseUrl,
        long timeoutMs,
        String authHeaderName,
        String authHeaderValue
    ) {
        // Trimming one trailing slash keeps joined paths free of a doubled slash; for example,
        // "x/" joined with "/session/start" gives "x/session/start".
        this.baseUrl = trimTrailingSlash(baseUrl);
        this.authHeaderName = authHeaderName;
        this.authHeaderValue = authHeaderValue;
        this.client = new OkHttpClient();
        // connect, read and write are each bounded by timeoutMs separately, so one whole call can
        // take longer than timeoutMs.
        this.client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        this.client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        this.client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public PatientBootstrapPayload fetchPatientBootstrap(long patientId, String deviceId) throws IOException {
        // Without a device id, the query parameter is left out instead of being sent empty.
        final String url = buildBootstrapUrl(baseUrl, patientId, deviceId);
        final JSONObject response = readJson(
            applyAuth(new Request.Builder())
                .url(url)
                .get()
                .build()
        );
        // Missing sections become empty maps; last session and device context accept snake_case or
        // camelCase keys, and snake_case wins when both are present.
        return new PatientBootstrapPayload(
            patientId,
            jsonObjectToMap(response.optJSONObject("patient")),
            jsonObjectToMap(response.optJSONObject("bootstrap")),
            jsonObjectToMap(firstObject(response, "last_session", "lastSession")),
            jsonObjectToMap(firstObject(response, "device_context", "deviceContext"))
        );
    }

    @Override
    public SessionStartPayload startSession(
        long patientId,
        String sessionMode,
        Integer deviceSerialNumber,
        String deviceHardwareId
    ) throws IOException {
        // The body is built as nested maps and converted by mapToJsonObject, which keeps null
        // entries as explicit JSON nulls.
        final JSONObject response = readJson(
            applyAuth(new Request.Builder())
                .url(buildSessionStartUrl(baseUrl))
                .post(RequestBody.create(
                    JSON,
                    mapToJsonObject(
                        buildSessionStartRequestBody(
                            patientId,
                            sessionMode,
                            deviceSerialNumber,
                            deviceHardwareId
                        )
                    ).toString()
                ))
                .build()
        );
        return parseSessionStartPayload(response);
    }

    @Override
    public RuntimePayload fetchRuntime(String sessionId, String cursor) throws IOException {
        final JSONObject response = readJson(
            applyAuth(new Request.Builder())
                .url(buildRuntimeUrl(baseUrl, sessionId, cursor))
                .get()
                .build()
        );
        // Each section is read from its own top-level key, and a missing or non-object section
        // becomes an empty map; version and cursor are null when absent.
        return new RuntimePayload(
            response.optString("version", null),
            jsonObjectToMap(response.optJSONObject("session_state")),
            jsonObjectToMap(response.optJSONObject("physiological_targets")),
            jsonObjectToMap(response.optJSONObject("thresholds")),
            jsonObjectToMap(response.optJSONObject("VR_environment")),
            jsonObjectToMap(response.optJSONObject("visual_controls")),
            jsonObjectToMap(response.optJSONObject("audio_controls")),
            jsonObjectToMap(response.optJSONObject("guidance")),
            jsonObjectToMap(response.optJSONObject("safety_rules")),
            jsonObjectToMap(response.optJSONObject("progression_rules")),
            response.optString("cursor", null)
        );
    }

    @Override
    public boolean submitEvent(String sessionId, SessionEventUpload upload) throws IOException {
        final JSONObject response = readJson(
            applyAuth(new Request.Builder())
                .url(buildSessionEventUrl(baseUrl, sessionId))
                .post(RequestBody.create(
                    JSON,
                    mapToJsonObject(buildEventRequestBody(upload)).toString()
                ))
                .build()
        );
        // An absent accepted flag, including the case of an empty response body, counts as
        // accepted; only a false value returns false.
        return response.optBoolean("accepted", true);
    }

    @Override
    public boolean endSession(String sessionId, SessionEndUpload upload) throws IOException {
        final JSONObject response = readJson(
            applyAuth(new Request.Builder())
                .url(buildSessionEndUrl(baseUrl, sessionId))
                .post(RequestBody.create(
                    JSON,
                    mapToJsonObject(buildEndSessionRequestBody(upload)).toString()
                ))
                .build()
        );
        // The same rule as submitEvent applies: the end counts as accepted unless the response
        // sets accepted to false.
        return response.optBoolean("accepted", true);
    }

    static String buildBootstrapUrl(String baseUrl, long patientId, String deviceId) throws IOException {
        // For example, base "x/", patient 42 and device id "a b" give
        // "x/patient/bootstrap/42?device_id=a+b", since URLEncoder writes a space as a plus sign.
        final String root = trimTrailingSlash(baseUrl) + "/patient/bootstrap/" + patientId;
        if (deviceId != null && deviceId.length() > 0) {
            return root + "?device_id=" + urlEncode(deviceId);
        }
        return root;
    }

    static String buildSessionStartUrl(String baseUrl) {
        return trimTrailingSlash(baseUrl) + "/session/start";
    }

    static String buildRuntimeUrl(String baseUrl, String sessionId, String cursor) throws IOException {
        // The session id is placed in the path as given, while the cursor is URL-encoded and added
        // only when non-empty.
        final String root = trimTrailingSlash(baseUrl)
            + "/session/"
            + sessionId
            + "/runtime";
        if (cursor != null && cursor.length() > 0) {
            return root + "?cursor=" + urlEncode(cursor);
        }
        return root;
    }

    static String buildSessionEventUrl(String baseUrl, String sessionId) {
        return trimTrailingSlash(baseUrl) + "/session/" + sessionId + "/event";
    }

    static String buildSessionEndUrl(String baseUrl, String sessionId) {
        return trimTrailingSlash(baseUrl) + "/session/" + sessionId + "/end";
    }

    static Map<String, Object> buildSessionStartRequestBody(
        long patientId,
        String sessionMode,
        Integer deviceSerialNumber,
        String deviceHardwareId
    ) {
        final Map<String, Object> body = new LinkedHashMap<String, Object>();
        // Produces the shape patient_id, device with device_id, hardware_serial_number and
        // hardware_chip_id, then runtime with session_source, session_type and requested_mode;
        // each level is a LinkedHashMap, so the keys keep this insertion order in the map.
        body.put("patient_id", patientId);

        final Map<String, Object> device = new LinkedHashMap<String, Object>();
        // device_id is always sent as an explicit JSON null; the serial number and chip id carry
        // the device and may each be null too.
        device.put("device_id", null);
        device.put("hardware_serial_number", deviceSerialNumber);
        device.put("hardware_chip_id", deviceHardwareId);
        body.put("device", device);

        final Map<String, Object> runtime = new LinkedHashMap<String, Object>();
        // Source and type are the same fixed values for every session this client starts; only the
        // requested mode varies.
        runtime.put("session_source", "quest");
        runtime.put("session_type", "therapy");
        runtime.put("requested_mode", sessionMode);
        body.put("runtime", runtime);

        return body;
    }

    static Map<String, Object> buildEventRequestBody(SessionEventUpload upload) {
        final Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("event_type", upload.getEventType());
        body.put("event_source", upload.getEventSource());
        body.put("current_timer", upload.getCurrentTimerMs());
        // Null numbering fields are sent as JSON null rather than omitted, because put maps null
        // to JSONObject.NULL.
        body.put("question_number", upload.getQuestionNumber());
        body.put("instruction_number", upload.getInstructionNumber());
        body.put("answer_number", upload.getAnswerNumber());
        // Payload and list fields are copied into new containers before conversion, so the body
        // holds its own collections rather than the upload's.
        body.put("payload", new LinkedHashMap<String, Object>(upload.getPayload()));
        body.put("derived_metrics", new ArrayList<Object>(upload.getDerivedMetrics()));
        body.put("signal_markers", new ArrayList<Object>(upload.getSignalMarkers()));
        return body;
    }

    static Map<String, Object> buildEndSessionRequestBody(SessionEndUpload upload) {
        final Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("end_reason", upload.getEndReason());
        body.put("final_state", upload.getFinalState());
        // The summary is converted recursively, so nested maps and lists inside it become nested
        // JSON objects and arrays.
        body.put("summary", new LinkedHashMap<String, Object>(upload.getSummary()));
        return body;
    }

    static Map<String, String> buildAuthHeaders(RuntimeEndpointConfig configuration) {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        // Returns an empty map when there is no config or it reports no auth header, and otherwise
        // a single name-to-value entry.
        if (configuration != null && configuration.hasAuthHeader()) {
            headers.put(configuration.getAuthHeaderName(), configuration.getAuthHeaderValue());
        }
        return headers;
    }

    private JSONObject readJson(Request request) throws IOException {
        // execute runs the call synchronously on the calling thread, so every public method blocks
        // until a response arrives or a timeout fires.
        final Response response = client.newCall(request).execute();
        if (response == null || !response.isSuccessful()) {
            final String code = response == null ? "null" : String.valueOf(response.code());
            // On failure the body is closed before throwing so the connection is released, and the
            // message carries the HTTP status code.
            if (response != null && response.body() != null) {
                response.body().close();
            }
            throw new IOException("Unexpected orchestration response: " + code);
        }

        final String body = response.body() == null ? null : response.body().string();
        // An empty body parses as an empty object, so callers fall back to their defaults: empty
        // maps, null strings, 0 numbers and accepted true.
        if (body == null || body.length() == 0) {
            return new JSONObject();
        }

        try {
            return new JSONObject(body);
        } catch (JSONException exception) {
            throw new IOException("Invalid orchestration JSON", exception);
        }
    }

    private Request.Builder applyAuth(Request.Builder builder) {
        // The header is added only when both name and value are non-empty; otherwise the builder
        // is returned unchanged.
        if (authHeaderName != null && authHeaderName.length() > 0
            && authHeaderValue != null && authHeaderValue.length() > 0) {
            builder.header(authHeaderName, authHeaderValue);
        }
        return builder;
    }

    /**
     * Accepts three response shapes, checked in order: a nested session object, then a nested
     * session_state object, then fields at the top level; bootstrap and runtime_contract_url are
     * always read from the top level. The recovered flag differs by shape: session reads
     * is_recovered and falls back to recovered, session_state reads only is_recovered, and the top
     * level reads only recovered. For example, {"session":{"session_id":"s1","recovered":true}}
     * yields id s1, number 0 and recovered true.
     */
    static SessionStartPayload parseSessionStartPayload(JSONObject response) {
        final JSONObject session = response.optJSONObject("session");
        final JSONObject bootstrap = response.optJSONObject("bootstrap");
        final JSONObject sessionState = response.optJSONObject("session_state");
        if (session != null) {
            return new SessionStartPayload(
                session.optString("session_id", null),
                session.optLong("session_number", 0L),
                session.optBoolean("is_recovered", session.optBoolean("recovered", false)),
                session.optString("current_runtime_state", null),
                jsonObjectToMap(bootstrap),
                response.optString("runtime_contract_url", null)
            );
        }
        if (sessionState != null) {
            return new SessionStartPayload(
                sessionState.optString("session_id", null),
                sessionState.optLong("session_number", 0L),
                sessionState.optBoolean("is_recovered", false),
                sessionState.optString("current_runtime_state", null),
                jsonObjectToMap(bootstrap),
                response.optString("runtime_contract_url", null)
            );
        }
        return new SessionStartPayload(
            response.optString("session_id", null),
            response.optLong("session_number", 0L),
            response.optBoolean("recovered", false),
            response.optString("current_runtime_state", null),
            jsonObjectToMap(bootstrap),
            response.optString("runtime_contract_url", null)
        );
    }

    /**
     * Uses the fallback key only when the primary key is absent or does not hold an object.
     */
    private static JSONObject firstObject(JSONObject payload, String primaryKey, String fallbackKey) {
        final JSONObject primary = payload.optJSONObject(primaryKey);
        if (primary != null) {
            return primary;
        }
        return payload.optJSONObject(fallbackKey);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // A null value is stored as JSONObject.NULL because putting a plain null into org.json
            // removes the key, which would drop the field from the request instead of sending it
            // as null.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // Entries JSONObject rejects (such as NaN values) are skipped.
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject mapToJsonObject(Map<String, ?> map) {
        final JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }

        // Each value is converted recursively, so nested maps and collections become nested JSON
        // objects and arrays.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            put(json, entry.getKey(), toJsonValue(entry.getValue()));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray collectionToJsonArray(Collection<?> values) {
        final JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }

        for (Object value : values) {
            array.put(toJsonValue(value));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object value) {
        // Maps become objects, collections and object arrays become arrays, and null becomes
        // JSONObject.NULL; any other value, such as a string, number or boolean, goes to org.json
        // unchanged.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return mapToJsonObject((Map<String, ?>) value);
        }
        if (value instanceof Collection) {
            return collectionToJsonArray((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            return collectionToJsonArray(Arrays.asList((Object[]) value));
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObjectToMap(JSONObject json) {
        // A null object, which optJSONObject returns for a missing or non-object key, yields an
        // immutable empty map.
        if (json == null) {
            return Collections.emptyMap();
        }

        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJsonValue(Object value) {
        // JSON null becomes Java null, nested objects become LinkedHashMaps and arrays become
        // ArrayLists, so callers receive plain Java collections instead of org.json types.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> values = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                values.add(fromJsonValue(array.opt(i)));
            }
            return values;
        }
        return value;
    }

    private static String trimTrailingSlash(String value) {
        // Null or empty input gives empty text, and at most one trailing slash is removed, so
        // "x//" becomes "x/".
        if (value == null || value.length() == 0) {
            return "";
        }

        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static String urlEncode(String value) throws IOException {
        // Encodes in application/x-www-form-urlencoded form using UTF-8, so a space becomes a plus
        // sign and reserved characters become percent escapes.
        return URLEncoder.encode(value, "UTF-8");
    }
}
