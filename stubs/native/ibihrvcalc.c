/*
 * Stand-in for the native library ibihrvcalc behind com.prirono.bio2.greenhouse.BvpCalculator,
 * written from its callers (BvpCalculator, BioFeedbackActivity, network/LocalWebSocketServer).
 *
 * bvpCalculator takes one BVP sample (60 samples a second) at a time, finds the pulse peaks and,
 * when a beat closes a plausible interval (300..2000 ms), returns true with the inter-beat interval
 * in param.ibi_t1. It fills the time-domain HRV (RRMean, SDNN, RMSSD, NN50) of the whole session and
 * of the last EPOCH_MS, the VLF/LF/HF shares (Lomb-Scargle over the NN series) of both, and writes
 * the IBI and HRV upload packets in the protocol's layout (20-byte "HRV" header, little-endian):
 *   IBI (type 2), 56 bytes: t1..t4 (the last four intervals, ms, newest first), s (beat number),
 *     p1 (pulse amplitude), p2 (peak value), v (1 when the interval is normal-to-normal),
 *     +32 time (ms, long), +40 spo2 (0: not measured), +44 hr (bpm), +48..55 zero.
 *   HRV (type 4): time domain total and epoch (40 bytes each: RRMean, SDNN, RMSSD as doubles, NN50
 *     as long, pNN50 %), frequency domain total and epoch (104 bytes each: window length ms as long,
 *     then VLF, LF, HF power ms^2, VLF, LF, HF %, LF and HF n.u., VLF, LF, HF peak Hz, LF/HF), then
 *     time (ms, long), beat number, fake (1 until the NN data spans one epoch), epoch length ms.
 * The header's user number and session id come from G, the sequence number from ProtocolMessage.
 *
 * Java fields it uses: bvpParameter: long bvp_raw_value, actual_clock, beat_counter (in), long ibi_t1,
 * out_ibi_up_data_len, out_hrv_up_data_len (out), long ibi_hr (in, addIBIHRVPackage);
 * timeDomain: long NN50, double RMSDD, SDNN, RRMean; freqDomain: double VLFInPercent, LFPercent,
 * HFPercent. Output objects: timeDomain total, timeDomain epoch, freqDomain total, freqDomain epoch.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FS 60.0
#define EPOCH_MS 30000.0
#define HEADER 20
#define IBI_LEN (HEADER + 56)
#define HRV_LEN (HEADER + 40 * 2 + 104 * 2 + 20)
#define MIN_AMPLITUDE 2.0

typedef struct { double t, nn; } beat_t;

typedef struct {
    double mean, sdnn, rmssd, pnn50;
    long long nn50;
} time_domain;

typedef struct {
    long long window;
    double vlf, lf, hf, vlf_pct, lf_pct, hf_pct, lf_nu, hf_nu, vlf_peak, lf_peak, hf_peak, lf_hf;
} freq_domain;

static struct {
    long long n, reported;
    double base, y1, y2, z_prev, env;
    int rising;
    double pk_z, pk_left, pk_right, pk_raw, trough, last_peak_t, last_ibi;
    long long pk_n;
    double ibis[4];
    beat_t *beats;
    size_t count, cap;
} st;

static struct {
    pthread_mutex_t lock;
    long long count, timestamp;
    int values[10];
    long long ibi_count, ibi_tick;
    long long ibi_hr;
} store = {PTHREAD_MUTEX_INITIALIZER};

static void reset(void) {
    free(st.beats);
    memset(&st, 0, sizeof st);
}

/* Feeds one sample; returns the interval in ms when a peak closes one, else 0. */
static double detect(double x, double *amplitude, double *peak) {
    if (st.n == 0) st.base = st.trough = x;
    st.n++;
    st.base += (x - st.base) / FS;
    double y = x - st.base;
    double z = (y + st.y1 + st.y2) / 3;
    st.y2 = st.y1;
    st.y1 = y;
    st.env = fmax(st.env * exp(-1 / (3 * FS)), z);
    st.trough = fmin(st.trough, x);
    double result = 0;
    double refractory = fmax(0.3 * FS, 0.6 * st.last_ibi * FS / 1000);
    if (!st.rising) {
        if (st.env > MIN_AMPLITUDE && z > 0.5 * st.env && st.n - st.pk_n >= refractory) {
            st.rising = 1;
            st.pk_z = st.pk_right = z;
            st.pk_left = st.z_prev;
            st.pk_n = st.n;
            st.pk_raw = x;
        }
    } else {
        if (st.n == st.pk_n + 1) st.pk_right = z;
        st.pk_raw = fmax(st.pk_raw, x);
        if (z > st.pk_z) {
            st.pk_left = st.z_prev;
            st.pk_z = st.pk_right = z;
            st.pk_n = st.n;
        } else if (z < 0.5 * st.pk_z) {
            double d = st.pk_left - 2 * st.pk_z + st.pk_right, delta = 0;
            if (d < 0) delta = fmax(-0.5, fmin(0.5, 0.5 * (st.pk_left - st.pk_right) / d));
            double t = (st.pk_n + delta) * 1000 / FS;
            if (st.last_peak_t > 0) result = t - st.last_peak_t;
            st.last_peak_t = t;
            st.rising = 0;
            *amplitude = st.pk_raw - st.trough;
            *peak = st.pk_raw;
            st.trough = x;
        }
    }
    st.z_prev = z;
    return result;
}

static void time_stats(const beat_t *b, size_t n, time_domain *o) {
    memset(o, 0, sizeof *o);
    if (n == 0) return;
    double sum = 0, sq = 0, diff = 0;
    for (size_t i = 0; i < n; i++) sum += b[i].nn;
    o->mean = sum / n;
    for (size_t i = 0; i < n; i++) sq += (b[i].nn - o->mean) * (b[i].nn - o->mean);
    if (n > 1) o->sdnn = sqrt(sq / (n - 1));
    for (size_t i = 1; i < n; i++) {
        double d = b[i].nn - b[i - 1].nn;
        diff += d * d;
        if (fabs(d) > 50) o->nn50++;
    }
    if (n > 1) {
        o->rmssd = sqrt(diff / (n - 1));
        o->pnn50 = 100.0 * o->nn50 / (n - 1);
    }
}

/* Lomb-Scargle (least-squares sine fit at each frequency) of the NN series, summed over the bands. */
static void freq_stats(const beat_t *b, size_t n, double mean, freq_domain *o) {
    memset(o, 0, sizeof *o);
    if (n < 4) return;
    double t0 = b[0].t, span = (b[n - 1].t - t0) / 1000, df = 0.002;
    o->window = (long long) (b[n - 1].t - t0);
    if (span <= 0) return;
    double best[3] = {0, 0, 0}, *power[3] = {&o->vlf, &o->lf, &o->hf}, *peakf[3] = {&o->vlf_peak, &o->lf_peak, &o->hf_peak};
    for (double f = 0.0033; f <= 0.4; f += df) {
        double w = 2 * M_PI * f, cc = 0, ss = 0, cs = 0, yc = 0, ys = 0;
        for (size_t i = 0; i < n; i++) {
            double t = (b[i].t - t0) / 1000, c = cos(w * t), s = sin(w * t), y = b[i].nn - mean;
            cc += c * c;
            ss += s * s;
            cs += c * s;
            yc += y * c;
            ys += y * s;
        }
        double det = cc * ss - cs * cs;
        if (det <= 1e-9 * cc * ss) continue;
        double a = (ss * yc - cs * ys) / det, bb = (cc * ys - cs * yc) / det;
        double psd = 0.5 * (a * yc + bb * ys) * 2 * span / n;
        int band = f < 0.04 ? 0 : f < 0.15 ? 1 : 2;
        *power[band] += psd * df;
        if (psd > best[band]) {
            best[band] = psd;
            *peakf[band] = f;
        }
    }
    double total = o->vlf + o->lf + o->hf;
    if (total > 0) {
        o->vlf_pct = 100 * o->vlf / total;
        o->lf_pct = 100 * o->lf / total;
        o->hf_pct = 100 * o->hf / total;
    }
    if (o->lf + o->hf > 0) {
        o->lf_nu = 100 * o->lf / (o->lf + o->hf);
        o->hf_nu = 100 * o->hf / (o->lf + o->hf);
    }
    if (o->hf > 0) o->lf_hf = o->lf / o->hf;
}

static uint8_t *put32(uint8_t *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (uint8_t) (v >> (8 * i));
    return p + 4;
}

static uint8_t *put64(uint8_t *p, uint64_t v) {
    for (int i = 0; i < 8; i++) p[i] = (uint8_t) (v >> (8 * i));
    return p + 8;
}

static uint8_t *putd(uint8_t *p, double d) {
    uint64_t v;
    memcpy(&v, &d, 8);
    return put64(p, v);
}

static int static_int(JNIEnv *env, const char *cls, const char *name, int increment) {
    jclass c = (*env)->FindClass(env, cls);
    jfieldID f = (*env)->GetStaticFieldID(env, c, name, "I");
    jint v = (*env)->GetStaticIntField(env, c, f) + increment;
    if (increment) (*env)->SetStaticIntField(env, c, f, v);
    return v;
}

/* The 20-byte header that ProtocolMessage writes: "HRV", type, length, sequence, user, session. */
static uint8_t *header(JNIEnv *env, uint8_t *p, int type, int length) {
    memcpy(p, "HRV", 3);
    p[3] = (uint8_t) type;
    p = put32(p + 4, length);
    p = put32(p, static_int(env, "com/prirono/bio2/model/ProtocolMessage", "packetSequenceNumber", 1));
    p = put32(p, static_int(env, "com/prirono/bio2/core/G", "g_UsrNum", 0));
    return put32(p, static_int(env, "com/prirono/bio2/core/G", "session_number", 0));
}

static uint8_t *put_time(uint8_t *p, const time_domain *t) {
    p = putd(putd(putd(p, t->mean), t->sdnn), t->rmssd);
    return putd(put64(p, t->nn50), t->pnn50);
}

static uint8_t *put_freq(uint8_t *p, const freq_domain *f) {
    double v[] = {f->vlf, f->lf, f->hf, f->vlf_pct, f->lf_pct, f->hf_pct, f->lf_nu, f->hf_nu,
                  f->vlf_peak, f->lf_peak, f->hf_peak, f->lf_hf};
    p = put64(p, f->window);
    for (int i = 0; i < 12; i++) p = putd(p, v[i]);
    return p;
}

static void set_long(JNIEnv *env, jobject o, const char *name, jlong v) {
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"), v);
}

static jlong get_long(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"));
}

static void set_double(JNIEnv *env, jobject o, const char *name, jdouble v) {
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "D"), v);
}

static void set_time(JNIEnv *env, jobject o, const time_domain *t) {
    set_long(env, o, "NN50", t->nn50);
    set_double(env, o, "RMSDD", t->rmssd);
    set_double(env, o, "SDNN", t->sdnn);
    set_double(env, o, "RRMean", t->mean);
}

static void set_freq(JNIEnv *env, jobject o, const freq_domain *f) {
    set_double(env, o, "VLFInPercent", f->vlf_pct);
    set_double(env, o, "LFPercent", f->lf_pct);
    set_double(env, o, "HFPercent", f->hf_pct);
}

JNIEXPORT jboolean JNICALL Java_com_prirono_bio2_greenhouse_BvpCalculator_bvpCalculator(
        JNIEnv *env, jclass cls, jobject param, jobject timeTotal, jobject timeEpoch, jobject freqTotal,
        jobject freqEpoch, jbyteArray upBuf, jbyteArray upHrvBuf) {
    jlong counter = get_long(env, param, "beat_counter");
    if (counter < st.reported) reset(); /* the caller restarted its beat count: a new session */
    double amplitude = 0, peak = 0;
    double ibi = detect((double) get_long(env, param, "bvp_raw_value"), &amplitude, &peak);
    set_long(env, param, "out_ibi_up_data_len", 0);
    set_long(env, param, "out_hrv_up_data_len", 0);
    if (ibi < 300 || ibi > 2000) return JNI_FALSE;

    int normal = st.last_ibi == 0 || fabs(ibi - st.last_ibi) <= 0.3 * st.last_ibi;
    st.last_ibi = ibi;
    memmove(st.ibis + 1, st.ibis, 3 * sizeof(double));
    st.ibis[0] = ibi;
    if (normal) {
        if (st.count == st.cap) {
            st.cap = st.cap ? st.cap * 2 : 256;
            st.beats = realloc(st.beats, st.cap * sizeof(beat_t));
        }
        st.beats[st.count++] = (beat_t) {st.last_peak_t, ibi};
    }
    st.reported++;
    jlong clock = get_long(env, param, "actual_clock");
    uint32_t beat = (uint32_t) (counter + 1);
    set_long(env, param, "ibi_t1", (jlong) lround(ibi));

    uint8_t buf[HRV_LEN], *p = header(env, buf, 2, IBI_LEN);
    memset(p, 0, IBI_LEN - HEADER);
    for (int i = 0; i < 4; i++) put32(p + 4 * i, (uint32_t) lround(st.ibis[i]));
    put32(put32(put32(put32(p + 16, beat), (uint32_t) lround(fmax(amplitude, 0))), (uint32_t) lround(fmax(peak, 0))), normal);
    put64(p + 32, clock);
    put32(p + 44, (uint32_t) lround(60000 / ibi));
    (*env)->SetByteArrayRegion(env, upBuf, 0, IBI_LEN, (jbyte *) buf);
    set_long(env, param, "out_ibi_up_data_len", IBI_LEN);

    size_t first = st.count;
    while (first > 0 && st.beats[first - 1].t >= st.last_peak_t - EPOCH_MS) first--;
    time_domain tt, te;
    freq_domain ft, fe;
    time_stats(st.beats, st.count, &tt);
    time_stats(st.beats + first, st.count - first, &te);
    freq_stats(st.beats, st.count, tt.mean, &ft);
    freq_stats(st.beats + first, st.count - first, te.mean, &fe);
    set_time(env, timeTotal, &tt);
    set_time(env, timeEpoch, &te);
    set_freq(env, freqTotal, &ft);
    set_freq(env, freqEpoch, &fe);

    if (st.count >= 2) {
        int fake = st.beats[st.count - 1].t - st.beats[0].t < EPOCH_MS;
        p = header(env, buf, 4, HRV_LEN);
        p = put_freq(put_freq(put_time(put_time(p, &tt), &te), &ft), &fe);
        put32(put32(put32(put64(p, clock), beat), fake), (uint32_t) EPOCH_MS);
        (*env)->SetByteArrayRegion(env, upHrvBuf, 0, HRV_LEN, (jbyte *) buf);
        set_long(env, param, "out_hrv_up_data_len", HRV_LEN);
    }
    return JNI_TRUE;
}

/* Keeps the latest raw sample package (time and ten channel values) and counts them. */
JNIEXPORT jboolean JNICALL Java_com_prirono_bio2_greenhouse_BvpCalculator_addRawPackage(
        JNIEnv *env, jclass cls, jlong timestamp, jint v0, jint v1, jint v2, jint v3, jint v4, jint v5,
        jint v6, jint v7, jint v8, jint v9) {
    int values[10] = {v0, v1, v2, v3, v4, v5, v6, v7, v8, v9};
    pthread_mutex_lock(&store.lock);
    store.timestamp = timestamp;
    memcpy(store.values, values, sizeof values);
    store.count++;
    pthread_mutex_unlock(&store.lock);
    return JNI_TRUE;
}

/* Keeps the latest beat package (its tick and heart rate) and counts them. */
JNIEXPORT jboolean JNICALL Java_com_prirono_bio2_greenhouse_BvpCalculator_addIBIHRVPackage(
        JNIEnv *env, jclass cls, jlong tick, jobject param, jobject timeTotal, jobject timeEpoch,
        jobject freqTotal, jobject freqEpoch) {
    jlong hr = (*env)->GetLongField(env, param, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, param), "ibi_hr", "J"));
    pthread_mutex_lock(&store.lock);
    store.ibi_tick = tick;
    store.ibi_hr = hr;
    store.ibi_count++;
    pthread_mutex_unlock(&store.lock);
    return JNI_TRUE;
}
