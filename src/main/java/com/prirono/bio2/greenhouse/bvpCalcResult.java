package com.prirono.bio2.greenhouse;

/**
 * Result of BvpCalculator.calcBvp: heart rate, inter-beat interval (ms), RMSSD of the session
 * (ms), HF/LF/VLF percentages and the IBI and HRV packets to upload. All zero and null when no beat
 * was found.
 */
public class bvpCalcResult {
    public int hr;
    public long ibi;
    public double rmssd;
    public int hf;
    public int lf;
    public int vlf;
    public byte[] ibi_up_data;
    public byte[] hrv_up_data;
}
