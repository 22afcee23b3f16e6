/*
 * Turns each runtime output snapshot into a flat JSON string and hands it to the local WebSocket
 * server for publication. The output channel calls onRuntimeOutput. toRelayJson takes the
 * therapeutic metrics from the snapshot's signal-health map and the connection state from its app
 * status. It takes the raw sensor values from the latest supplement, which updateSupplement can
 * replace from another thread at any time. Missing snapshot parts, missing map keys and unparsable
 * values become zeros or empty strings, so every message carries the same fields. The text is
 * built by concatenation, and escapeJson is applied to each string value.
 */
package com.prirono.bio2.runtime.livebridge.internal;

import com.prirono.bio2.network.LocalWebSocketServer;
import com.prirono.bio2.runtime.livebridge.model.QuestLiveSignalSupplement;
import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.RuntimeAppStatusSnapshot;
import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;
import com.prirono.bio2.runtime.model.RuntimeTherapeuticSnapshot;
import com.prirono.bio2.runtime.service.RuntimeOutputChannel;

import java.util.Map;

public final class WebSocketQuestLiveSignalRelay implements RuntimeOutputChannel.Listener {
    private static final String DEFAULT_SOURCE_ID = "headset_runtime_live";
    private final LocalWebSocketServer server;
    /**
     * volatile so a supplement set on another thread is seen by the next publish without taking
     * the lock.
     */
    private volatile QuestLiveSignalSupplement supplement;

    public WebSocketQuestLiveSignalRelay(LocalWebSocketServer server) {
        this.server = server;
    }

    public void updateSupplement(QuestLiveSignalSupplement supplement) {
        this.supplement = supplement;
    }

    @Override
    public synchronized void onRuntimeOutput(RuntimeOutputSnapshot snapshot) {
        server.publishPresentationJson(toRelayJson(snapshot));
    }

    private String toRelayJson(RuntimeOutputSnapshot snapshot) {
        RuntimeTherapeuticSnapshot therapeutic = snapshot == null ? null : snapshot.getTherapeutic();
        RuntimeAppStatusSnapshot status = snapshot == null ? null : snapshot.getAppStatus();
        Map<String, Object> signalHealth = therapeutic == null ? null : therapeutic.getSignalHealthSummary();
        DeviceConnectionState connectionState = status == null ? null : status.getConnectionState();
        // Read once into a local so every supplement field in one message comes from the same
        // object, even if updateSupplement runs partway through.
        QuestLiveSignalSupplement currentSupplement = this.supplement;
        // Without a snapshot, the message is stamped with the current wall-clock time.
        long publishedAtMs = snapshot == null ? System.currentTimeMillis() : snapshot.getPublishedAtMs();
        // DEGRADED counts as connected. Any other state, or no state at all, reports false.
        boolean connected = connectionState != null
                && (connectionState.getConnectionState() == DeviceConnectionState.ConnectionState.CONNECTED
                || connectionState.getConnectionState() == DeviceConnectionState.ConnectionState.DEGRADED);
        // A missing state object or state value is reported as "DISCONNECTED", which matches
        // connected being false.
        String connectionStateName = connectionState == null || connectionState.getConnectionState() == null
                ? "DISCONNECTED"
                : connectionState.getConnectionState().name();

        // hasPayload is true even for a null snapshot, in which case every metric is zero and both
        // family fields are empty strings. The key names form the published JSON, so renaming one
        // changes what readers of the socket receive.
        return "{"
                + "\"schemaVersion\":\"biofeedback_live_v1\""
                + ",\"sourceId\":\"" + DEFAULT_SOURCE_ID + "\""
                + ",\"hasPayload\":true"
                + ",\"publishedAtEpochMs\":" + publishedAtMs
                + ",\"connected\":" + connected
                + ",\"connectionState\":\"" + escapeJson(connectionStateName) + "\""
                + ",\"lastFrameAtMs\":" + longValue(signalHealth, "last_frame_at_ms")
                + ",\"confidenceScore\":" + doubleValue(signalHealth, "confidence_score")
                + ",\"overallSignalHealth\":" + doubleValue(signalHealth, "overall_signal_health")
                + ",\"stressIndex\":" + doubleValue(signalHealth, "stress_index")
                + ",\"regulationScore\":" + doubleValue(signalHealth, "regulation_score")
                + ",\"relaxationIndex\":" + doubleValue(signalHealth, "relaxation_index")
                + ",\"heartRate\":" + doubleValue(signalHealth, "heart_rate")
                + ",\"hrv\":" + doubleValue(signalHealth, "hrv")
                + ",\"gsrLevel\":" + doubleValue(signalHealth, "gsr_level")
                + ",\"respirationRate\":" + doubleValue(signalHealth, "respiration_rate")
                + ",\"groundingActive\":" + (therapeutic != null && therapeutic.isGroundingActive())
                + ",\"rawBvp\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getRawBvp())
                + ",\"rawGsr\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getRawGsr())
                + ",\"rawRespiration\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getRawRespiration())
                + ",\"rawRespirationAux\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getRawRespirationAux())
                + ",\"rawTemperature\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getRawTemperature())
                + ",\"heartRateLive\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getHeartRate())
                + ",\"vlfPercent\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getVlfPercent())
                + ",\"lfPercent\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getLfPercent())
                + ",\"hfPercent\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getHfPercent())
                + ",\"ibiPacketBytes\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getIbiPacketBytes())
                + ",\"hrvPacketBytes\":" + intValue(currentSupplement == null ? 0 : currentSupplement.getHrvPacketBytes())
                + ",\"ibiPacketBase64\":\"" + escapeJson(currentSupplement == null ? "" : currentSupplement.getIbiPacketBase64()) + "\""
                + ",\"hrvPacketBase64\":\"" + escapeJson(currentSupplement == null ? "" : currentSupplement.getHrvPacketBase64()) + "\""
                + ",\"sensorCapturedAtMs\":" + (currentSupplement == null ? 0L : currentSupplement.getCapturedAtMs())
                + ",\"availableFamilies\":\"" + escapeJson(stringValue(signalHealth, "available_families")) + "\""
                + ",\"missingFamilies\":\"" + escapeJson(stringValue(signalHealth, "missing_families")) + "\""
                + "}";
    }

    /**
     * Numbers convert directly and strings are parsed; anything else, including a missing key,
     * gives 0.0. For example, "72.5" becomes 72.5 and "n/a" becomes 0.0.
     */
    private static double doubleValue(Map<String, Object> values, String key) {
        if (values == null || key == null) {
            return 0.0d;
        }
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
                return 0.0d;
            }
        }
        return 0.0d;
    }

    /**
     * Follows the same rules using Long.parseLong, so a string such as "1.5e3" fails and gives 0,
     * while a Double value is truncated, turning 1500.9 into 1500.
     */
    private static long longValue(Map<String, Object> values, String key) {
        if (values == null || key == null) {
            return 0L;
        }
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * Any non-null value is rendered with String.valueOf, so a collection is sent as its toString
     * text inside a JSON string and not as a JSON array.
     */
    private static String stringValue(Map<String, Object> values, String key) {
        if (values == null || key == null) {
            return "";
        }
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static int intValue(int value) {
        return value;
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab, and copies every other
     * character unchanged. For example, a"b becomes a\"b, and null gives "".
     */
    private static String escapeJson(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        // The extra 16 characters of capacity leave room for a few escapes before the builder has
        // to grow.
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            switch (current) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    builder.append(current);
                    break;
            }
        }
        return builder.toString();
    }
}
