/*
 * Immutable holder for one capture of raw sensor readings, heart rate, frequency-band percentages
 * and two encoded packets with their byte counts, stamped with the capture time. The relay reads
 * it field by field when building a live message. Because every field is final, a published
 * instance cannot change under the relay's reader, so each message describes a single capture.
 */
package com.prirono.bio2.runtime.livebridge.model;

public final class QuestLiveSignalSupplement {
    /**
     * The relay publishes this as sensorCapturedAtMs, which is separate from the snapshot's
     * publish time.
     */
    private final long capturedAtMs;
    private final int rawBvp;
    private final int rawGsr;
    private final int rawRespiration;
    private final int rawRespirationAux;
    private final int rawTemperature;
    private final int heartRate;
    private final int vlfPercent;
    private final int lfPercent;
    private final int hfPercent;
    /**
     * The byte counts are stored as given and are not derived from or checked against the Base64
     * text below.
     */
    private final int ibiPacketBytes;
    private final int hrvPacketBytes;
    private final String ibiPacketBase64;
    private final String hrvPacketBase64;

    /**
     * No range checks are made, so negative or out-of-range numbers are kept exactly as passed;
     * only the two strings are normalised.
     */
    public QuestLiveSignalSupplement(
            long capturedAtMs,
            int rawBvp,
            int rawGsr,
            int rawRespiration,
            int rawRespirationAux,
            int rawTemperature,
            int heartRate,
            int vlfPercent,
            int lfPercent,
            int hfPercent,
            int ibiPacketBytes,
            int hrvPacketBytes,
            String ibiPacketBase64,
            String hrvPacketBase64) {
        this.capturedAtMs = capturedAtMs;
        this.rawBvp = rawBvp;
        this.rawGsr = rawGsr;
        this.rawRespiration = rawRespiration;
        this.rawRespirationAux = rawRespirationAux;
        this.rawTemperature = rawTemperature;
        this.heartRate = heartRate;
        this.vlfPercent = vlfPercent;
        this.lfPercent = lfPercent;
        this.hfPercent = hfPercent;
        this.ibiPacketBytes = ibiPacketBytes;
        this.hrvPacketBytes = hrvPacketBytes;
        // Null packets are stored as empty strings, so these getters never return null and the
        // relay writes "" for them.
        this.ibiPacketBase64 = ibiPacketBase64 == null ? "" : ibiPacketBase64;
        this.hrvPacketBase64 = hrvPacketBase64 == null ? "" : hrvPacketBase64;
    }

    public long getCapturedAtMs() {
        return capturedAtMs;
    }

    public int getRawBvp() {
        return rawBvp;
    }

    public int getRawGsr() {
        return rawGsr;
    }

    public int getRawRespiration() {
        return rawRespiration;
    }

    public int getRawRespirationAux() {
        return rawRespirationAux;
    }

    public int getRawTemperature() {
        return rawTemperature;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getVlfPercent() {
        return vlfPercent;
    }

    public int getLfPercent() {
        return lfPercent;
    }

    public int getHfPercent() {
        return hfPercent;
    }

    public int getIbiPacketBytes() {
        return ibiPacketBytes;
    }

    public int getHrvPacketBytes() {
        return hrvPacketBytes;
    }

    public String getIbiPacketBase64() {
        return ibiPacketBase64;
    }

    public String getHrvPacketBase64() {
        return hrvPacketBase64;
    }
}
