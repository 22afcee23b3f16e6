/*
 * Holds one sensor reading: identifiers for frame, session, patient and device; three clocks (UTC
 * timestamp, monotonic time and session timer); a sensor family; a name-to-value channel map; the
 * source packet type; and a sample count. All fields are set once in the constructor. equals and
 * hashCode use every field, so two frames with the same frameId but any other difference are
 * unequal.
 */
package com.prirono.bio2.runtime.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class SensorFrame {
    private final String frameId;
    private final long timestampUtcMs;
    private final long monotonicTimeMs;
    private final String sessionId;
    /**
     * Boxed, so it may be null; equals handles null through Objects.equals.
     */
    private final Integer patientNumber;
    private final int deviceSerial;
    private final SensorFamily sensorFamily;
    private final Map<String, Double> channelValues;
    private final String sourcePacketType;
    private final int sampleCount;
    private final long sessionTimerMs;

    public SensorFrame(String frameId, long timestampUtcMs, long monotonicTimeMs,
                       String sessionId, Integer patientNumber, int deviceSerial,
                       SensorFamily sensorFamily, Map<String, Double> channelValues,
                       String sourcePacketType, int sampleCount, long sessionTimerMs) {
        this.frameId = frameId;
        this.timestampUtcMs = timestampUtcMs;
        this.monotonicTimeMs = monotonicTimeMs;
        this.sessionId = sessionId;
        this.patientNumber = patientNumber;
        this.deviceSerial = deviceSerial;
        // A null family becomes UNKNOWN, so getSensorFamily never returns null.
        this.sensorFamily = sensorFamily == null ? SensorFamily.UNKNOWN : sensorFamily;
        // Shallow copy that keeps the caller's channel order, wrapped read-only; null becomes an
        // empty map. Map equality ignores order, and Double.equals treats NaN as equal to NaN but
        // 0.0 and -0.0 as different.
        this.channelValues = Collections.unmodifiableMap(new LinkedHashMap<String, Double>(channelValues == null ? Collections.<String, Double>emptyMap() : channelValues));
        this.sourcePacketType = sourcePacketType;
        this.sampleCount = sampleCount;
        this.sessionTimerMs = sessionTimerMs;
    }

    public String getFrameId() { return frameId; }
    public long getTimestampUtcMs() { return timestampUtcMs; }
    public long getMonotonicTimeMs() { return monotonicTimeMs; }
    public String getSessionId() { return sessionId; }
    public Integer getPatientNumber() { return patientNumber; }
    public int getDeviceSerial() { return deviceSerial; }
    public SensorFamily getSensorFamily() { return sensorFamily; }
    public Map<String, Double> getChannelValues() { return channelValues; }
    public String getSourcePacketType() { return sourcePacketType; }
    public int getSampleCount() { return sampleCount; }
    public long getSessionTimerMs() { return sessionTimerMs; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SensorFrame)) return false;
        SensorFrame that = (SensorFrame) o;
        // Two frames are equal only when all eleven fields match, so a reading with an identical
        // channel map but a later monotonicTimeMs is a different frame.
        return timestampUtcMs == that.timestampUtcMs && monotonicTimeMs == that.monotonicTimeMs
                && deviceSerial == that.deviceSerial && sampleCount == that.sampleCount
                && sessionTimerMs == that.sessionTimerMs && Objects.equals(frameId, that.frameId)
                && Objects.equals(sessionId, that.sessionId)
                && Objects.equals(patientNumber, that.patientNumber)
                && sensorFamily == that.sensorFamily
                && Objects.equals(channelValues, that.channelValues)
                && Objects.equals(sourcePacketType, that.sourcePacketType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameId, timestampUtcMs, monotonicTimeMs, sessionId, patientNumber, deviceSerial, sensorFamily, channelValues, sourcePacketType, sampleCount, sessionTimerMs);
    }

    /**
     * UNKNOWN is the constructor's fallback for a null family.
     */
    public enum SensorFamily { BVP, IBI, GSR, RESPIRATION, TEMPERATURE, MULTI, UNKNOWN }
}
