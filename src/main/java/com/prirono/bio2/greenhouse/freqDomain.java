package com.prirono.bio2.greenhouse;

// Frequency domain HRV metrics: share of HF, LF and VLF power in percent
class freqDomain {
    double HFPercent;
    double LFPercent;
    double VLFInPercent;
}
