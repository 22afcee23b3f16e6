package com.prirono.bio2.greenhouse;

// Input and output of one native BVP calculation step: the raw sample and its clock go in, the
// beat interval and the upload lengths come back from the native code.
class bvpParameter {
    long bvp_raw_value;
    long actual_clock;
    long beat_counter;
    long ibi_t1;
    long ibi_hr;
    long out_ibi_up_data_len;
    long out_hrv_up_data_len;

    bvpParameter(long bvp_raw_value, long actual_clock, long beat_counter) {
        this.bvp_raw_value = bvp_raw_value;
        this.actual_clock = actual_clock;
        this.beat_counter = beat_counter;
    }
}
