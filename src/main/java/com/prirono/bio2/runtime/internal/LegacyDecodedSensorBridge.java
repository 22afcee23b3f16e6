/*
 * Turns decoded sensor bundles and device lifecycle callbacks into frame, signal quality and
 * connection state events for attached listeners. A bundle's channels are read by decodedValues
 * into an ordered name-to-number map. onDecodedValues converts them to doubles and infers sensor
 * families from the channel names. It then builds a SensorFrame and a SignalQualityFrame,
 * publishes a CONNECTED state and only then delivers the frame. The lifecycle methods replace the
 * current state and publish it, keeping the previously known families. The current state and the
 * last frame time are volatile fields shared by all these paths.
 */
package com.prirono.bio2.runtime.internal;

import android.os.Bundle;

import com.prirono.bio2.core.G;
import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SignalQualityFrame;
import com.prirono.bio2.runtime.service.SensorBridge;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import timber.log.Timber;

public final class LegacyDecodedSensorBridge implements SensorBridge {
    /**
     * A copy-on-write set lets listeners attach or detach while a notification loop runs without a
     * ConcurrentModificationException. Adding the same listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Starts as disconnected, so a listener attached before any device event still receives a
     * state.
     */
    private volatile DeviceConnectionState currentConnectionState = DeviceConnectionState.disconnected();
    /**
     * Set by every decoded frame, even one with no channels, and read by updateConnection so
     * lifecycle states keep the time of the last frame.
     */
    private volatile long lastFrameAtMs;

    @Override
    public void attach(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // The new listener gets the current state at once. Re-attaching an existing listener sends
        // the state again without adding a second entry.
        listener.onConnectionStateChanged(currentConnectionState);
    }

    @Override
    public void detach(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public DeviceConnectionState getCurrentConnectionState() {
        return currentConnectionState;
    }

    public void onDeviceAttached() {
        updateConnection(DeviceConnectionState.ConnectionState.CONNECTING, "device_attached");
    }

    public void onDeviceConnected() {
        updateConnection(DeviceConnectionState.ConnectionState.CONNECTED, null);
    }

    public void onDeviceDisconnected(String reason) {
        // A null reason is stored as "device_disconnected", but the log line prints the reason as
        // passed.
        updateConnection(DeviceConnectionState.ConnectionState.DISCONNECTED, reason == null ? "device_disconnected" : reason);
        Timber.w("Legacy sensor bridge disconnected: %s", reason);
    }

    public void onNoData() {
        // Built directly rather than through updateConnection. It carries over the battery level,
        // thermal state and last frame time from the previous state instead of resetting them.
        currentConnectionState = new DeviceConnectionState(
            G.bfa_reader_serial_no,
            DeviceConnectionState.ConnectionState.DEGRADED,
            currentConnectionState.getAvailableSignalFamilies(),
            currentConnectionState.getMissingSignalFamilies(),
            currentConnectionState.getLastFrameAtMs(),
            currentConnectionState.getBatteryLevel(),
            currentConnectionState.getThermalState(),
            "no_data",
            "no_data"
        );
        notifyConnectionStateChanged();
        Timber.w("Legacy sensor bridge reported no data");
    }

    public void onDecodedBundle(Bundle dataPack) {
        if (dataPack == null) {
            return;
        }

        // Uses the bundle's own timestamp when present and otherwise the wall-clock time of
        // receipt.
        long timestampMs = dataPack.containsKey("bfa_data_time")
            ? dataPack.getLong("bfa_data_time")
            : System.currentTimeMillis();

        onDecodedValues(decodedValues(dataPack), timestampMs);
    }

    /**
     * The bundle's channels under the frame's names. Insertion order here fixes the channel order
     * in the frame's values. Keys absent from the bundle are left out, not set to zero.
     */
    public static LinkedHashMap<String, Number> decodedValues(Bundle dataPack) {
        LinkedHashMap<String, Number> values = new LinkedHashMap<>();
        putIfPresent(values, dataPack, "bfa_data_bvp", "bvp");
        putIfPresent(values, dataPack, "bfa_data_gsr", "gsr");
        putIfPresent(values, dataPack, "bfa_data_resp", "respiration");
        putIfPresent(values, dataPack, "bfa_data_resp2", "respiration_aux");
        putIfPresent(values, dataPack, "bfa_data_temp", "temperature");
        putIfPresent(values, dataPack, "bfa_data_pressure", "pressure");
        putIfPresent(values, dataPack, "bfa_data_pressure2", "pressure_aux");
        putIfPresent(values, dataPack, "bfa_data_pressure3", "pressure_aux_2");
        putIfPresent(values, dataPack, "bfa_data_co2", "co2");
        putIfPresent(values, dataPack, "bfa_data_res", "resistance");
        putIfPresent(values, dataPack, "bfa_data_res2", "resistance_aux");
        return values;
    }

    void onDecodedValues(Map<String, ? extends Number> decodedValues, long timestampMs) {
        // Stored before the values are checked, so an empty or null map still counts as a frame.
        this.lastFrameAtMs = timestampMs;

        // Null values are dropped here, so they neither appear in the frame nor count towards
        // families, confidence or label.
        Map<String, Double> normalizedValues = new LinkedHashMap<>();
        if (decodedValues != null) {
            for (Map.Entry<String, ? extends Number> entry : decodedValues.entrySet()) {
                Number value = entry.getValue();
                if (value != null) {
                    normalizedValues.put(entry.getKey(), value.doubleValue());
                }
            }
        }

        Set<SensorFrame.SensorFamily> availableFamilies = inferFamilies(normalizedValues);
        // Example: bvp and gsr give {BVP, GSR}, so the family is MULTI. Only respiration_aux gives
        // RESPIRATION. Only pressure gives an empty set, so the family is UNKNOWN.
        SensorFrame.SensorFamily sensorFamily = availableFamilies.size() > 1
            ? SensorFrame.SensorFamily.MULTI
            : availableFamilies.isEmpty() ? SensorFrame.SensorFamily.UNKNOWN : availableFamilies.iterator().next();

        // The frame id is derived from the timestamp alone, so two frames with the same
        // millisecond share an id. The user number is passed only when positive, otherwise null.
        // The last argument is clamped at zero.
        SensorFrame frame = new SensorFrame(
            "legacy-" + timestampMs,
            timestampMs,
            timestampMs,
            null,
            G.g_UsrNum > 0 ? Integer.valueOf(G.g_UsrNum) : null,
            G.bfa_reader_serial_no,
            sensorFamily,
            normalizedValues,
            "legacy_decoded_bundle",
            1,
            Math.max(0L, timestampMs - G.session_counter)
        );

        // The third value is the delay from the frame's timestamp to now, clamped at zero for
        // future timestamps. The sixth is 1.0 only when no channel survived.
        SignalQualityFrame signalQualityFrame = new SignalQualityFrame(
            frame.getFrameId(),
            sensorFamily,
            Math.max(0L, System.currentTimeMillis() - timestampMs),
            true,
            0.0d,
            normalizedValues.isEmpty() ? 1.0d : 0.0d,
            0.0d,
            0.0d,
            channelConfidence(normalizedValues),
            qualityLabel(normalizedValues)
        );

        // Each frame republishes CONNECTED with a fresh family split. It does this before the
        // frame is delivered, so listeners see the updated state first.
        currentConnectionState = new DeviceConnectionState(
            G.bfa_reader_serial_no,
            DeviceConnectionState.ConnectionState.CONNECTED,
            availableFamilies,
            missingFamilies(availableFamilies),
            timestampMs,
            null,
            "normal",
            "normal",
            null
        );
        notifyConnectionStateChanged();

        for (Listener listener : listeners) {
            listener.onSensorFrame(frame, signalQualityFrame);
        }
    }

    /**
     * Keeps the families from the previous state but resets the battery level to null.
     */
    private void updateConnection(DeviceConnectionState.ConnectionState connectionState, String lastError) {
        currentConnectionState = new DeviceConnectionState(
            G.bfa_reader_serial_no,
            connectionState,
            currentConnectionState.getAvailableSignalFamilies(),
            currentConnectionState.getMissingSignalFamilies(),
            lastFrameAtMs,
            null,
            "normal",
            connectionState == DeviceConnectionState.ConnectionState.DEGRADED ? "degraded" : "normal",
            lastError
        );
        notifyConnectionStateChanged();
    }

    private void notifyConnectionStateChanged() {
        for (Listener listener : listeners) {
            listener.onConnectionStateChanged(currentConnectionState);
        }
    }

    private static void putIfPresent(Map<String, Number> values, Bundle bundle, String key, String label) {
        if (bundle.containsKey(key)) {
            // Every channel is read as an int, so the frame never holds fractional values.
            values.put(label, bundle.getInt(key));
        }
    }

    /**
     * Only four families can be inferred. Pressure, co2 and resistance channels add none, and
     * either respiration key adds RESPIRATION.
     */
    private static Set<SensorFrame.SensorFamily> inferFamilies(Map<String, Double> values) {
        Set<SensorFrame.SensorFamily> families = new LinkedHashSet<>();
        if (values.containsKey("bvp")) {
            families.add(SensorFrame.SensorFamily.BVP);
        }
        if (values.containsKey("gsr")) {
            families.add(SensorFrame.SensorFamily.GSR);
        }
        if (values.containsKey("respiration") || values.containsKey("respiration_aux")) {
            families.add(SensorFrame.SensorFamily.RESPIRATION);
        }
        if (values.containsKey("temperature")) {
            families.add(SensorFrame.SensorFamily.TEMPERATURE);
        }
        return families;
    }

    /**
     * Every enum value except UNKNOWN that is not available is listed. MULTI and IBI are never
     * produced by inferFamilies, so they always appear here.
     */
    private static Set<SensorFrame.SensorFamily> missingFamilies(Set<SensorFrame.SensorFamily> availableFamilies) {
        Set<SensorFrame.SensorFamily> missing = new LinkedHashSet<>();
        for (SensorFrame.SensorFamily family : SensorFrame.SensorFamily.values()) {
            if (family == SensorFrame.SensorFamily.UNKNOWN) {
                continue;
            }
            if (!availableFamilies.contains(family)) {
                missing.add(family);
            }
        }
        return missing;
    }

    /**
     * Worked examples: bvp, gsr and respiration give 0.7+0.15+0.15, capped at 1.0. gsr alone gives
     * 0.6. respiration_aux alone gives 0.45, because only the "respiration" key adds weight.
     */
    private static double channelConfidence(Map<String, Double> values) {
        if (values.isEmpty()) {
            return 0.0d;
        }
        double confidence = values.containsKey("bvp") ? 0.7d : 0.45d;
        if (values.containsKey("gsr")) {
            confidence += 0.15d;
        }
        if (values.containsKey("respiration")) {
            confidence += 0.15d;
        }
        return Math.min(1.0d, confidence);
    }

    /**
     * Example: a map holding only temperature or pressure is POOR, one of bvp or gsr is DEGRADED,
     * and both are GOOD.
     */
    private static SignalQualityFrame.QualityLabel qualityLabel(Map<String, Double> values) {
        if (values.isEmpty()) {
            return SignalQualityFrame.QualityLabel.LOST;
        }
        if (values.containsKey("bvp") && values.containsKey("gsr")) {
            return SignalQualityFrame.QualityLabel.GOOD;
        }
        if (values.containsKey("bvp") || values.containsKey("gsr")) {
            return SignalQualityFrame.QualityLabel.DEGRADED;
        }
        return SignalQualityFrame.QualityLabel.POOR;
    }
}
