/*
 * Immutable snapshot of one device's link: a connection state, the sensor families present and
 * absent, the last frame time, and optional battery, thermal, resource pressure and disconnect
 * details. The constructor normalizes null inputs, so readers never see null for the state or
 * either family set, while the other object fields may stay null. disconnected() builds the
 * starting value used before any device is known.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class DeviceConnectionState {
    /**
     * Four link states; a null passed to the constructor becomes DISCONNECTED.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DEGRADED
    }

    private final int deviceSerial;
    private final ConnectionState connectionState;
    /**
     * Both family sets are copied and wrapped read-only, so later changes to the caller's set do
     * not show through, and the getters hand out sets that reject mutation; the source's iteration
     * order is kept.
     */
    private final Set<SensorFrame.SensorFamily> availableSignalFamilies;
    private final Set<SensorFrame.SensorFamily> missingSignalFamilies;
    private final long lastFrameAtMs;
    /**
     * Null means no battery reading; unlike the state and the family sets, this field gets no
     * default.
     */
    private final Double batteryLevel;
    private final String thermalState;
    private final String resourcePressure;
    private final String lastDisconnectReason;

    public DeviceConnectionState(
            int deviceSerial,
            ConnectionState connectionState,
            Set<SensorFrame.SensorFamily> availableSignalFamilies,
            Set<SensorFrame.SensorFamily> missingSignalFamilies,
            long lastFrameAtMs,
            Double batteryLevel,
            String thermalState,
            String resourcePressure,
            String lastDisconnectReason) {
        this.deviceSerial = deviceSerial;
        this.connectionState = connectionState != null ? connectionState : ConnectionState.DISCONNECTED;
        this.availableSignalFamilies = Collections.unmodifiableSet(new LinkedHashSet<>(
                availableSignalFamilies != null ? availableSignalFamilies : Collections.<SensorFrame.SensorFamily>emptySet()));
        this.missingSignalFamilies = Collections.unmodifiableSet(new LinkedHashSet<>(
                missingSignalFamilies != null ? missingSignalFamilies : Collections.<SensorFrame.SensorFamily>emptySet()));
        this.lastFrameAtMs = lastFrameAtMs;
        this.batteryLevel = batteryLevel;
        this.thermalState = thermalState;
        this.resourcePressure = resourcePressure;
        this.lastDisconnectReason = lastDisconnectReason;
    }

    /**
     * Serial 0, timestamp 0, empty family sets, no battery, thermal or pressure values, and the
     * reason "initial" mark a state that has never seen a frame.
     */
    public static DeviceConnectionState disconnected() {
        return new DeviceConnectionState(
                0,
                ConnectionState.DISCONNECTED,
                Collections.<SensorFrame.SensorFamily>emptySet(),
                Collections.<SensorFrame.SensorFamily>emptySet(),
                0L,
                null,
                null,
                null,
                "initial");
    }

    public int getDeviceSerial() {
        return deviceSerial;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public Set<SensorFrame.SensorFamily> getAvailableSignalFamilies() {
        return availableSignalFamilies;
    }

    public Set<SensorFrame.SensorFamily> getMissingSignalFamilies() {
        return missingSignalFamilies;
    }

    public long getLastFrameAtMs() {
        return lastFrameAtMs;
    }

    public Double getBatteryLevel() {
        return batteryLevel;
    }

    public String getThermalState() {
        return thermalState;
    }

    public String getResourcePressure() {
        return resourcePressure;
    }

    public String getLastDisconnectReason() {
        return lastDisconnectReason;
    }
}
