/*
 * Stores which patient, therapist and sensor this device is bound to in the pico_device_binding
 * preferences and reads them back as an immutable snapshot. Its predicates grade that snapshot:
 * identity needs both ids positive, configured also needs a non-empty normalized serial.
 * Acquisition accepts a missing serial when PicoUsbAcquisition.present reports true. Each
 * successful save increments revision, which load exposes.
 */
package com.prirono.bio2.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stored binding of the patient, the therapist and the sensor serial on this device.
 */
public final class PicoDeviceBinding {
    private static final String PREFS = "pico_device_binding";
    public final int patientId, therapistId, revision;
    public final String therapistName, sensorSerial;

    /**
     * Parameter order differs from field order; load passes patient_id last.
     */
    private PicoDeviceBinding(int therapistId, String therapistName, String sensorSerial,
                              int revision, int patientId) {
        this.therapistId = therapistId;
        this.therapistName = therapistName;
        this.sensorSerial = sensorSerial;
        this.revision = revision;
        this.patientId = patientId;
    }

    public boolean configured() {
        return patientId > 0 && therapistId > 0 && !PicoSensorSerial.normalize(sensorSerial).isEmpty();
    }
    public boolean identityConfigured() { return patientId > 0 && therapistId > 0; }
    public boolean configuredForAcquisition(Context context) {
        return identityConfigured()
                && (configured() || PicoUsbAcquisition.present(context));
    }
    /**
     * Gives false when no serial is stored, whatever the BLE serial; the matching itself is done
     * by PicoSensorSerial.matches.
     */
    public boolean permits(String bleSerial) {
        return configured() && PicoSensorSerial.matches(sensorSerial, bleSerial);
    }

    @SuppressWarnings("unchecked")
    public static PicoDeviceBinding load(Context context) {
        Map<String, ?> values = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        // Values of an unexpected type fall back to empty defaults.
        Object id = values.get("therapist_id");
        Object name = values.get("therapist_name");
        Object serial = values.get("sensor_serial");
        Object revision = values.get("revision");
        // Missing keys read as null and so also fall back to 0 or an empty string.
        return new PicoDeviceBinding(id instanceof Integer ? (Integer) id : 0,
                name instanceof String ? (String) name : "",
                serial instanceof String ? (String) serial : "",
                revision instanceof Integer ? (Integer) revision : 0,
                values.get("patient_id") instanceof Integer ? (Integer) values.get("patient_id") : 0);
    }

    public static boolean save(Context context, int therapistId, String therapistName,
                               String sensorSerial, int patientId) {
        String serial = PicoSensorSerial.normalize(sensorSerial);
        // The sensor serial may be empty only when USB acquisition is present.
        if (patientId <= 0 || therapistId <= 0 || therapistName == null || therapistName.trim().isEmpty())
            return false;
        if (serial.isEmpty() && !PicoUsbAcquisition.present(context)) return false;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // revision is 0 when absent, so the first save stores 1. The name is stored trimmed and
        // the serial normalized, and the result is commit's synchronous outcome.
        return preferences.edit()
                .putInt("patient_id", patientId)
                .putInt("therapist_id", therapistId)
                .putString("therapist_name", therapistName.trim())
                .putString("sensor_serial", serial)
                .putInt("revision", preferences.getInt("revision", 0) + 1)
                .commit();
    }
}
