/*
 * Runs a WebSocket server on the device's loopback address, port 8080, and pushes JSON text frames
 * to clients connected on path "/ws". A caller calls start() once, then publishLatestFrame for
 * each sample: every call sends a packet of raw channel values and, when at least one of the two
 * binary payloads decodes, a second packet that merges interval and variability data. The binary
 * payloads are little-endian and decoded with absolute ByteBuffer reads into small holder objects,
 * which are then rendered into JSON strings whose values are all quoted. start and stop are
 * synchronized, and the volatile running and server fields let publishing threads see their
 * changes without taking the lock.
 */
package com.prirono.bio2.network;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class LocalWebSocketServer {
    private static final String TAG = "LocalWebSocketServer";
    private static final String LOOPBACK_HOST = "127.0.0.1";
    private static final int PORT = 8080;
    private static final String RESOURCE_PATH = "/ws";
    /**
     * Both payload kinds begin with a 20-byte header that the parsers skip without reading; every
     * field offset below is counted from the end of it.
     */
    private static final int HEADER_LENGTH = 20;
    /**
     * Stride between the total and epoch time-domain blocks; parseTimeDomain reads only 32 bytes
     * (three doubles and a long), so bytes 32 to 39 of each block are passed over.
     */
    private static final int TIME_DOMAIN_SIZE = 40;
    /**
     * Stride between frequency-domain blocks; parseFrequencyDomain reads exactly this many bytes,
     * one long and twelve doubles (8 + 12 * 8 = 104).
     */
    private static final int FREQUENCY_DOMAIN_SIZE = 104;
    /**
     * Read without the lock by broadcast, so it is volatile; it is set only after the server has
     * been started and cleared by stop.
     */
    private volatile TransportServer server;
    private volatile boolean running;

    /**
     * A second call while running does nothing. If construction or start throws, the error is
     * logged, running stays false and server stays unchanged, so a later call can try again.
     * Reuse-address allows rebinding soon after a stop, and a lost-connection timeout of 0 turns
     * off the library's ping-based dead-connection checks.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        try {
            TransportServer localServer = new TransportServer(
                    new InetSocketAddress(InetAddress.getByName(LOOPBACK_HOST), PORT));
            localServer.setReuseAddr(true);
            localServer.setConnectionLostTimeout(0);
            localServer.start();
            server = localServer;
            running = true;
            Log.i(TAG, "Local websocket server started on " + LOOPBACK_HOST + ":" + PORT);
        } catch (Exception exception) {
            Log.e(TAG, "Failed to start local websocket server", exception);
        }
    }

    /**
     * running is cleared first so concurrent broadcasts return early. stop(1000) waits up to 1000
     * ms for shutdown, and the finally block drops the reference even when stopping throws, so the
     * next start builds a fresh server.
     */
    public synchronized void stop() {
        running = false;
        if (server == null) {
            return;
        }
        try {
            server.stop(1000);
        } catch (Exception exception) {
            Log.e(TAG, "Failed stopping local websocket server", exception);
        } finally {
            server = null;
        }
    }

    /**
     * The raw packet always goes out first. The merged packet follows only when at least one
     * payload decodes; for example, a 70-byte interval payload (under the 76 needed) with a null
     * variability payload gives two nulls, and only the raw packet is sent.
     */
    public void publishLatestFrame(
            int currentRawSrl,
            long timeMs,
            int bvpOr,
            int gsrOr,
            int respOr,
            int resp2Or,
            int bpHegOr,
            int pressureOr,
            int pressure2Or,
            int pressure3Or,
            int co2Or,
            int rs1Or,
            int rs2Or,
            int tempOr,
            int estimatedHr,
            double lastVlfPercent,
            double lastLfPercent,
            double lastHfPercent,
            byte[] lastIbiPayload,
            byte[] lastHrvPayload) {
        broadcast(buildLatestNewPacketJson(currentRawSrl, timeMs, bvpOr, gsrOr, respOr, resp2Or, bpHegOr, pressureOr, pressure2Or, pressure3Or, co2Or, rs1Or, rs2Or, tempOr));

        IbiSnapshot ibiSnapshot = parseIbi(lastIbiPayload);
        HrvSnapshot hrvSnapshot = parseHrv(lastHrvPayload);
        if (ibiSnapshot == null && hrvSnapshot == null) {
            return;
        }
        broadcast(buildLatestIbiPacketJson(
                currentRawSrl,
                timeMs,
                ibiSnapshot,
                hrvSnapshot,
                estimatedHr,
                lastVlfPercent,
                lastLfPercent,
                lastHfPercent));
    }

    /**
     * Null, empty or not-running sends are dropped without error. The server reference is copied
     * into a local so that a stop running between the null check and the send cannot cause a null
     * dereference here.
     */
    private void broadcast(String json) {
        if (!running || json == null || json.isEmpty()) {
            return;
        }
        TransportServer currentServer = server;
        if (currentServer == null) {
            return;
        }
        currentServer.broadcast(json);
    }

    /**
     * Wraps one raw sample in the envelope the packet builders share: "err" fixed to "0", an empty
     * "err_msg", the serial as a string and a one-element "values" array.
     */
    private static String buildLatestNewPacketJson(
            int currentRawSrl,
            long timeMs,
            int bvpOr,
            int gsrOr,
            int respOr,
            int resp2Or,
            int bpHegOr,
            int pressureOr,
            int pressure2Or,
            int pressure3Or,
            int co2Or,
            int rs1Or,
            int rs2Or,
            int tempOr) {
        RawSnapshot s = new RawSnapshot(timeMs, bvpOr, gsrOr, respOr, resp2Or, bpHegOr, pressureOr, pressure2Or, pressure3Or, co2Or, rs1Or, rs2Or, tempOr);
        return "{"
                + "\"err\":\"0\","
                + "\"err_msg\":\"\","
                + "\"srl\":\"" + currentRawSrl + "\","
                + "\"values\":[" + buildRawValueJson(s) + "]"
                + "}";
    }

    /**
     * A missing interval snapshot becomes an all-zero one, so hr falls back to estimatedHr. A
     * missing variability snapshot becomes an empty one stamped with timeMs, whose zero epoch
     * percentages make the last* fallbacks apply.
     */
    private static String buildLatestIbiPacketJson(
            int currentRawSrl,
            long timeMs,
            IbiSnapshot ibi,
            HrvSnapshot hrv,
            int estimatedHr,
            double lastVlfPercent,
            double lastLfPercent,
            double lastHfPercent) {
        IbiSnapshot safeIbi = ibi != null ? ibi : new IbiSnapshot();
        HrvSnapshot safeHrv = resolveHrvForStore(hrv, timeMs);
        return "{"
                + "\"err\":\"0\","
                + "\"err_msg\":\"\","
                + "\"srl\":\"" + currentRawSrl + "\","
                + "\"values\":[" + buildIbiValueJson(timeMs,
                safeIbi,
                safeHrv,
                estimatedHr,
                lastVlfPercent,
                lastLfPercent,
                lastHfPercent) + "]"
                + "}";
    }

    /**
     * Every number is emitted as a quoted decimal string; "sp2" and "mm" are always sent as "0" in
     * this packet.
     */
    private static String buildRawValueJson(RawSnapshot s) {
        return "{"
                + "\"tmr\":\"" + s.timeMs + "\","
                + "\"bv\":\"" + s.bvp + "\","
                + "\"gs\":\"" + s.gsr + "\","
                + "\"re\":\"" + s.resp + "\","
                + "\"re2\":\"" + s.resp2 + "\","
                + "\"tmp\":\"" + s.temp + "\","
                + "\"bpH\":\"" + s.bpheg + "\","
                + "\"pr\":\"" + s.pressure + "\","
                + "\"pr2\":\"" + s.pressure2 + "\","
                + "\"pr3\":\"" + s.pressure3 + "\","
                + "\"co2\":\"" + s.co2 + "\","
                + "\"sp2\":\"0\","
                + "\"mm\":\"0\","
                + "\"rs1\":\"" + s.res1 + "\","
                + "\"rs2\":\"" + s.res2 + "\""
                + "}";
    }

    private static String buildIbiValueJson(
            long timeMs,
            IbiSnapshot ibi,
            HrvSnapshot hrv,
            int estimatedHr,
            double lastVlfPercent,
            double lastLfPercent,
            double lastHfPercent) {
        // A zero means "not available" and triggers the fallback, so a genuine 0.0 percentage is
        // also replaced. Example: lfPowerPercentEpoch 0.0 with lastLfPercent 42.5 gives
        // "42.500000". NaN is not equal to 0.0, so it is kept and later printed as "0" by
        // formatDouble.
        int hr = ibi.hr > 0 ? ibi.hr : estimatedHr;
        double vePercent = hrv.vlfPowerPercentEpoch != 0.0 ? hrv.vlfPowerPercentEpoch : lastVlfPercent;
        double lePercent = hrv.lfPowerPercentEpoch != 0.0 ? hrv.lfPowerPercentEpoch : lastLfPercent;
        double hePercent = hrv.hfPowerPercentEpoch != 0.0 ? hrv.hfPowerPercentEpoch : lastHfPercent;
        // Doubles pass through formatDouble for six fixed decimals, while longs and ints are
        // printed as they are; p1_d and p1_p come out as "0" for any decoded payload because
        // parseIbi zeroes them.
        return "{"
                + "\"tmr\":\"" + timeMs + "\","
                + "\"h_p_e\":\"" + formatDouble(hrv.hfPeakEpoch) + "\","
                + "\"h_p_t\":\"" + formatDouble(hrv.hfPeakTotal) + "\","
                + "\"h_po_e\":\"" + formatDouble(hrv.hfPowerEpoch) + "\","
                + "\"h_p_nu_e\":\"" + formatDouble(hrv.hfNuEpoch) + "\","
                + "\"h_p_nu_t\":\"" + formatDouble(hrv.hfNuTotal) + "\","
                + "\"h_p_p_e\":\"" + formatDouble(hePercent) + "\","
                + "\"h_p_p_t\":\"" + formatDouble(hrv.hfPowerPercentTotal) + "\","
                + "\"h_p_t\":\"" + formatDouble(hrv.hfPowerTotal) + "\","
                + "\"hr\":\"" + hr + "\","
                + "\"l_d_hf_p_e\":\"" + formatDouble(hrv.lfDivHfEpoch) + "\","
                + "\"l_d_hf_p_t\":\"" + formatDouble(hrv.lfDivHfTotal) + "\","
                + "\"l_p_e\":\"" + formatDouble(hrv.lfPeakEpoch) + "\","
                + "\"l_p_t\":\"" + formatDouble(hrv.lfPeakTotal) + "\","
                + "\"l_po_e\":\"" + formatDouble(hrv.lfPowerEpoch) + "\","
                + "\"l_p_nu_e\":\"" + formatDouble(hrv.lfNuEpoch) + "\","
                + "\"l_p_nu_t\":\"" + formatDouble(hrv.lfNuTotal) + "\","
                + "\"l_p_p_e\":\"" + formatDouble(lePercent) + "\","
                + "\"l_p_p_t\":\"" + formatDouble(hrv.lfPowerPercentTotal) + "\","
                + "\"l_p_t\":\"" + formatDouble(hrv.lfPowerTotal) + "\","
                + "\"m_r_e\":\"" + formatDouble(hrv.meanRrEpoch) + "\","
                + "\"m_r_t\":\"" + formatDouble(hrv.meanRrTotal) + "\","
                + "\"n50_e\":\"" + hrv.nn50Epoch + "\","
                + "\"n50_t\":\"" + hrv.nn50Total + "\","
                + "\"p1\":\"" + ibi.p1 + "\","
                + "\"p1_d\":\"" + ibi.p1Direction + "\","
                + "\"p1_p\":\"" + ibi.p1Power + "\","
                + "\"p2\":\"" + ibi.p2 + "\","
                + "\"rm_e\":\"" + formatDouble(hrv.rmssdEpoch) + "\","
                + "\"rm_t\":\"" + formatDouble(hrv.rmssdTotal) + "\","
                + "\"s\":\"" + ibi.s + "\","
                + "\"sd_e\":\"" + formatDouble(hrv.sdnnEpoch) + "\","
                + "\"sd_t\":\"" + formatDouble(hrv.sdnnTotal) + "\","
                + "\"sp2\":\"" + ibi.spo2 + "\","
                + "\"t1\":\"" + ibi.t1 + "\","
                + "\"t2\":\"" + ibi.t2 + "\","
                + "\"t3\":\"" + ibi.t3 + "\","
                + "\"t4\":\"" + ibi.t4 + "\","
                + "\"v\":\"" + ibi.v + "\","
                + "\"v_p_e\":\"" + formatDouble(hrv.vlfPeakEpoch) + "\","
                + "\"v_p_t\":\"" + formatDouble(hrv.vlfPeakTotal) + "\","
                + "\"v_p_e\":\"" + formatDouble(hrv.vlfPowerEpoch) + "\","
                + "\"v_p_p_e\":\"" + formatDouble(vePercent) + "\","
                + "\"v_p_t\":\"" + formatDouble(hrv.vlfPowerTotal) + "\""
                + "}";
    }

    /**
     * Returns the given snapshot unchanged, or a new all-zero one carrying only the estimated
     * heart rate.
     */
    private static IbiSnapshot resolveIbiForStore(IbiSnapshot ibi, int estimatedHr) {
        if (ibi != null) {
            return ibi;
        }
        IbiSnapshot snapshot = new IbiSnapshot();
        snapshot.hr = estimatedHr;
        return snapshot;
    }

    /**
     * Returns the given snapshot unchanged, or a new all-zero one whose timeMs is the supplied
     * frame time.
     */
    private static HrvSnapshot resolveHrvForStore(HrvSnapshot hrv, long timeMs) {
        if (hrv != null) {
            return hrv;
        }
        HrvSnapshot snapshot = new HrvSnapshot();
        snapshot.timeMs = timeMs;
        return snapshot;
    }

    /**
     * Needs at least 76 bytes (20 header + 56). It reads unsigned 32-bit values at byte offsets 20
     * to 48 and at 60; the bytes from 52 to 59 and from 64 to 75 must be present but are not read.
     * Integer.toUnsignedLong keeps values of 2^31 and above positive.
     */
    private static IbiSnapshot parseIbi(byte[] payload) {
        if (payload == null || payload.length < HEADER_LENGTH + 56) {
            return null;
        }
        ByteBuffer brl = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        IbiSnapshot ibi = new IbiSnapshot();
        ibi.t1 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH));
        ibi.t2 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 4));
        ibi.t3 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 8));
        ibi.t4 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 12));
        ibi.s = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 16));
        ibi.p1 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 20));
        ibi.p2 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 24));
        ibi.v = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 28));
        ibi.spo2 = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + 40));
        // These two fields are always zero for decoded payloads. For hr, t1 = 800 gives
        // round(60000 / 800) = 75; t1 = 0 gives 0, which buildIbiValueJson replaces with
        // estimatedHr.
        ibi.p1Direction = 0;
        ibi.p1Power = 0;
        // t1 is the beat interval in milliseconds
        ibi.hr = ibi.t1 > 0 ? (int) Math.round(60000.0 / ibi.t1) : 0;
        return ibi;
    }

    private static HrvSnapshot parseHrv(byte[] payload) {
        // Minimum length is 20 + 40 * 2 + 104 * 2 + 20 = 328 bytes. Layout: total time block at
        // 20, epoch time block at 60, total frequency block at 100, epoch frequency block at 204,
        // and a 20-byte trailer at 308.
        if (payload == null || payload.length < HEADER_LENGTH + TIME_DOMAIN_SIZE * 2 + FREQUENCY_DOMAIN_SIZE * 2 + 20) {
            return null;
        }
        ByteBuffer brl = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // Within each pair the total block comes before the epoch block, so total and epoch values
        // are read from different offsets and then cross-assigned by name below.
        TimeDomain timeTotal = parseTimeDomain(brl, HEADER_LENGTH);
        TimeDomain timeEpoch = parseTimeDomain(brl, HEADER_LENGTH + TIME_DOMAIN_SIZE);
        FrequencyDomain frequencyTotal = parseFrequencyDomain(brl, HEADER_LENGTH + TIME_DOMAIN_SIZE * 2);
        FrequencyDomain frequencyEpoch = parseFrequencyDomain(brl, HEADER_LENGTH + TIME_DOMAIN_SIZE * 2 + FREQUENCY_DOMAIN_SIZE);
        HrvSnapshot hrv = new HrvSnapshot();
        hrv.meanRrEpoch = timeEpoch.rrMean;
        hrv.meanRrTotal = timeTotal.rrMean;
        hrv.sdnnEpoch = timeEpoch.sdnn;
        hrv.sdnnTotal = timeTotal.sdnn;
        hrv.rmssdEpoch = timeEpoch.rmssd;
        hrv.rmssdTotal = timeTotal.rmssd;
        hrv.nn50Epoch = timeEpoch.nn50;
        hrv.nn50Total = timeTotal.nn50;
        hrv.vlfPeakEpoch = frequencyEpoch.vlfPeak;
        hrv.vlfPeakTotal = frequencyTotal.vlfPeak;
        hrv.lfPeakEpoch = frequencyEpoch.lfPeak;
        hrv.lfPeakTotal = frequencyTotal.lfPeak;
        hrv.hfPeakEpoch = frequencyEpoch.hfPeak;
        hrv.hfPeakTotal = frequencyTotal.hfPeak;
        hrv.vlfPowerEpoch = frequencyEpoch.vlfPower;
        hrv.vlfPowerTotal = frequencyTotal.vlfPower;
        hrv.lfPowerEpoch = frequencyEpoch.lfPower;
        hrv.lfPowerTotal = frequencyTotal.lfPower;
        hrv.hfPowerEpoch = frequencyEpoch.hfPower;
        hrv.hfPowerTotal = frequencyTotal.hfPower;
        hrv.vlfPowerPercentEpoch = frequencyEpoch.vlfPercent;
        hrv.vlfPowerPercentTotal = frequencyTotal.vlfPercent;
        hrv.lfPowerPercentEpoch = frequencyEpoch.lfPercent;
        hrv.lfPowerPercentTotal = frequencyTotal.lfPercent;
        hrv.hfPowerPercentEpoch = frequencyEpoch.hfPercent;
        hrv.hfPowerPercentTotal = frequencyTotal.hfPercent;
        hrv.lfDivHfEpoch = frequencyEpoch.lfDivHf;
        hrv.lfDivHfTotal = frequencyTotal.lfDivHf;
        hrv.lfNuEpoch = frequencyEpoch.lfNu;
        hrv.lfNuTotal = frequencyTotal.lfNu;
        hrv.hfNuEpoch = frequencyEpoch.hfNu;
        hrv.hfNuTotal = frequencyTotal.hfNu;
        // Trailer fields: a signed 64-bit time at 308, then unsigned 32-bit counter, fake flag and
        // epoch time at 316, 320 and 324, ending exactly at byte 328.
        hrv.timeMs = brl.getLong(HEADER_LENGTH + TIME_DOMAIN_SIZE * 2 + FREQUENCY_DOMAIN_SIZE * 2);
        hrv.beatCounter = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + TIME_DOMAIN_SIZE * 2 + FREQUENCY_DOMAIN_SIZE * 2 + 8));
        // trainingReviewMetrics treats any nonzero value here as marking the variability data as
        // not usable.
        hrv.fake = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + TIME_DOMAIN_SIZE * 2 + FREQUENCY_DOMAIN_SIZE * 2 + 12));
        hrv.epochTime = Integer.toUnsignedLong(brl.getInt(HEADER_LENGTH + TIME_DOMAIN_SIZE * 2 + FREQUENCY_DOMAIN_SIZE * 2 + 16));
        return hrv;
    }

    /**
     * Returns HR, p1, and the epoch LF/HF, RMSSD and SDNN values. HRV values are NaN when the
     * HRV payload is missing or flagged as fake; IBI values are NaN when the IBI payload is missing.
     */
    public static double[] trainingReviewMetrics(byte[] lastIbiPayload, byte[] lastHrvPayload) {
        // Static and independent of the server, so it works whether or not the server is running.
        IbiSnapshot ibi = parseIbi(lastIbiPayload);
        HrvSnapshot hrv = parseHrv(lastHrvPayload);
        // Only an exact zero flag counts as mature; the interval values do not depend on this
        // flag.
        boolean hrvMature = hrv != null && hrv.fake == 0;
        // Note that hr is 0, not NaN, when a decoded payload has t1 = 0.
        return new double[]{
                ibi == null ? Double.NaN : ibi.hr,
                ibi == null ? Double.NaN : ibi.p1,
                hrvMature ? hrv.lfDivHfEpoch : Double.NaN,
                hrvMature ? hrv.rmssdEpoch : Double.NaN,
                hrvMature ? hrv.sdnnEpoch : Double.NaN
        };
    }

    /**
     * Absolute gets leave the buffer position untouched, so one buffer serves every block at any
     * offset and in any order.
     */
    private static TimeDomain parseTimeDomain(ByteBuffer brl, int offset) {
        TimeDomain domain = new TimeDomain();
        domain.rrMean = brl.getDouble(offset);
        domain.sdnn = brl.getDouble(offset + 8);
        domain.rmssd = brl.getDouble(offset + 16);
        domain.nn50 = brl.getLong(offset + 24);
        return domain;
    }

    /**
     * totalTime is decoded here but is not copied into HrvSnapshot, so it never reaches the JSON.
     */
    private static FrequencyDomain parseFrequencyDomain(ByteBuffer brl, int offset) {
        FrequencyDomain domain = new FrequencyDomain();
        domain.totalTime = brl.getLong(offset);
        domain.vlfPower = brl.getDouble(offset + 8);
        domain.lfPower = brl.getDouble(offset + 16);
        domain.hfPower = brl.getDouble(offset + 24);
        domain.vlfPercent = brl.getDouble(offset + 32);
        domain.lfPercent = brl.getDouble(offset + 40);
        domain.hfPercent = brl.getDouble(offset + 48);
        domain.lfNu = brl.getDouble(offset + 56);
        domain.hfNu = brl.getDouble(offset + 64);
        domain.vlfPeak = brl.getDouble(offset + 72);
        domain.lfPeak = brl.getDouble(offset + 80);
        domain.hfPeak = brl.getDouble(offset + 88);
        domain.lfDivHf = brl.getDouble(offset + 96);
        return domain;
    }

    /**
     * NaN and infinities are sent as "0". Locale.US forces a period as the decimal separator
     * whatever the device locale; for example, 0.5 becomes "0.500000".
     */
    private static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * The string is broadcast as given, with no parsing or checks; it is dropped when the server
     * is not running or the string is null or empty.
     */
    public void publishPresentationJson(String json) {
        broadcast(json);
    }

    /**
     * Immutable holder that carries one raw sample from publishLatestFrame to buildRawValueJson.
     */
    private static final class RawSnapshot {
        private final long timeMs;
        private final int bvp;
        private final int gsr;
        private final int resp;
        private final int resp2;
        private final int bpheg;
        private final int pressure;
        private final int pressure2;
        private final int pressure3;
        private final int co2;
        private final int res1;
        private final int res2;
        private final int temp;

        private RawSnapshot(long timeMs, int bvp, int gsr, int resp, int resp2, int bpheg,
                            int pressure, int pressure2, int pressure3, int co2, int res1, int res2, int temp) {
            this.timeMs = timeMs;
            this.bvp = bvp;
            this.gsr = gsr;
            this.resp = resp;
            this.resp2 = resp2;
            this.bpheg = bpheg;
            this.pressure = pressure;
            this.pressure2 = pressure2;
            this.pressure3 = pressure3;
            this.co2 = co2;
            this.res1 = res1;
            this.res2 = res2;
            this.temp = temp;
        }
    }

    /**
     * Immutable holder for a frame time, one snapshot of each kind, and three band-percentage hint
     * values.
     */
    private static final class IbiCombinedSnapshot {
        private final long timeMs;
        private final IbiSnapshot ibi;
        private final HrvSnapshot hrv;
        private final double vlfHint;
        private final double lfHint;
        private final double hfHint;

        private IbiCombinedSnapshot(long timeMs,
                                    IbiSnapshot ibi,
                                    HrvSnapshot hrv,
                                    double vlfHint,
                                    double lfHint,
                                    double hfHint) {
            this.timeMs = timeMs;
            this.ibi = ibi;
            this.hrv = hrv;
            this.vlfHint = vlfHint;
            this.lfHint = lfHint;
            this.hfHint = hfHint;
        }
    }

    /**
     * Mutable holder filled by parseIbi; the unsigned 32-bit fields are widened to long, and every
     * field defaults to zero when the snapshot is created empty.
     */
    private static final class IbiSnapshot {
        private long t1;
        private long t2;
        private long t3;
        private long t4;
        private long s;
        private long p1;
        private long p2;
        private long v;
        private long spo2;
        private long p1Direction;
        private long p1Power;
        private int hr;
    }

    /**
     * Epoch and total variants of each statistic, filled by parseHrv. When the snapshot is created
     * empty, every field is zero, which makes the percentage fallbacks in buildIbiValueJson apply.
     */
    private static final class HrvSnapshot {
        private double meanRrEpoch;
        private double meanRrTotal;
        private double sdnnEpoch;
        private double sdnnTotal;
        private double rmssdEpoch;
        private double rmssdTotal;
        private long nn50Epoch;
        private long nn50Total;
        private double vlfPeakEpoch;
        private double vlfPeakTotal;
        private double lfPeakEpoch;
        private double lfPeakTotal;
        private double hfPeakEpoch;
        private double hfPeakTotal;
        private double vlfPowerEpoch;
        private double vlfPowerTotal;
        private double lfPowerEpoch;
        private double lfPowerTotal;
        private double hfPowerEpoch;
        private double hfPowerTotal;
        private double vlfPowerPercentEpoch;
        private double vlfPowerPercentTotal;
        private double lfPowerPercentEpoch;
        private double lfPowerPercentTotal;
        private double hfPowerPercentEpoch;
        private double hfPowerPercentTotal;
        private double lfDivHfEpoch;
        private double lfDivHfTotal;
        private double lfNuEpoch;
        private double lfNuTotal;
        private double hfNuEpoch;
        private double hfNuTotal;
        private long timeMs;
        private long beatCounter;
        private long fake;
        private long epochTime;
    }

    /**
     * Decoded from the first 32 bytes of a 40-byte time-domain block.
     */
    private static final class TimeDomain {
        private double rrMean;
        private double sdnn;
        private double rmssd;
        private long nn50;
    }

    /**
     * Decoded from a full 104-byte frequency-domain block.
     */
    private static final class FrequencyDomain {
        private long totalTime;
        private double vlfPower;
        private double lfPower;
        private double hfPower;
        private double vlfPercent;
        private double lfPercent;
        private double hfPercent;
        private double lfNu;
        private double hfNu;
        private double vlfPeak;
        private double lfPeak;
        private double hfPeak;
        private double lfDivHf;
    }

    /**
     * Inner (non-static) class that uses the outer TAG and RESOURCE_PATH. It only screens and logs
     * connections; all data is pushed out through broadcast.
     */
    private final class TransportServer extends WebSocketServer {
        private TransportServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Only an exact match with "/ws" is accepted; any other path, such as "/ws/", is
            // closed with code 1008 (policy violation).
            String path = handshake != null ? handshake.getResourceDescriptor() : "";
            if (!RESOURCE_PATH.equals(path)) {
                conn.close(1008, "Unsupported path");
            }
        }

        /**
         * Nothing is tracked per connection, so closing needs no cleanup here.
         */
        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        /**
         * Incoming text is ignored; the server only pushes data to clients.
         */
        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // Errors are only logged; neither running nor server is changed here.
            Log.e(TAG, "WebSocket server error", ex);
        }

        @Override
        public void onStart() {
            Log.i(TAG, "WebSocket server ready");
        }
    }
}
