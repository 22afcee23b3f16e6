package com.prirono.bio2.greenhouse;

// Basic time domain HRV metrics: NN50, RMSDD, SDNN and mean RR interval
class timeDomain {
    /**
     * No logic here; all four fields start at zero until something assigns them.
     */
    long NN50;
    double RMSDD;
    double SDNN;
    double RRMean;
}
