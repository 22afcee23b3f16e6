/*
 * Snapshot of one device's signals at one moment: integer channel readings, a heart rate, two
 * double scores and a quality label, all set once in the constructor and exposed through getters.
 */
package com.prirono.bio2.therapy.model;

/**
 * Represents the physiological signal state at a given moment during a therapy session.
 */
public class SignalState {
    private final long timestamp;
    private final int deviceSerial;
    /**
     * Quality is a free-form string; the constructor does not check it, so it may be null.
     */
    private final String signalQuality;
    /**
     * Channel readings are stored as given, with no scaling or range check in this class.
     */
    private final int bvp;
    private final int gsr;
    private final int respiration;
    /**
     * A second respiration channel kept alongside the first.
     */
    private final int respiration2;
    private final int temperature;
    private final int heartRate;
    /**
     * The scores are doubles, unlike the integer channels, and this class sets no bounds on them.
     */
    private final double hrvScore;
    private final double coherenceScore;

    /**
     * Parameters are positional and eight of them are int, so swapping two channel arguments still
     * compiles; keep the argument order matching the field order.
     */
    public SignalState(long timestamp, int deviceSerial, String signalQuality, int bvp, int gsr, 
                       int respiration, int respiration2, int temperature, int heartRate,
                       double hrvScore, double coherenceScore) {
        this.timestamp = timestamp;
        this.deviceSerial = deviceSerial;
        this.signalQuality = signalQuality;
        this.bvp = bvp;
        this.gsr = gsr;
        this.respiration = respiration;
        this.respiration2 = respiration2;
        this.temperature = temperature;
        this.heartRate = heartRate;
        this.hrvScore = hrvScore;
        this.coherenceScore = coherenceScore;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDeviceSerial() {
        return deviceSerial;
    }

    public String getSignalQuality() {
        return signalQuality;
    }

    public int getBvp() {
        return bvp;
    }

    public int getGsr() {
        return gsr;
    }

    public int getRespiration() {
        return respiration;
    }

    public int getRespiration2() {
        return respiration2;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public double getHrvScore() {
        return hrvScore;
    }

    public double getCoherenceScore() {
        return coherenceScore;
    }
}
