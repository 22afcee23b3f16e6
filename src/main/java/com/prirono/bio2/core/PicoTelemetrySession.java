/*
 * Binds a capture session to a random stream id and turns submitted record batches into numbered,
 * encrypted archive packets that are uploaded in the background. begin creates the shared state
 * and open hands its stream id to the collector once. submit queues each batch on a single archive
 * thread that encodes it, saves it and then kicks an upload; stop marks the state as stopping and
 * schedules the retry job. Uploads run on one daemon thread, and the uploading flag lets kick
 * start a new upload only when none is queued or running.
 */
package com.prirono.bio2.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class PicoTelemetrySession {
    /**
     * One archive thread with room for 120 waiting batches; further submissions are rejected and
     * counted as errors instead of blocking the caller.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(120), runnable -> {
                Thread thread = new Thread(runnable, "PicoTelemetryArchive");
                thread.setDaemon(true);
                return thread;
            });
    private static final ExecutorService UPLOAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PicoTelemetryHTTPS");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while an upload task is queued or running; kick uses it to drop extra requests.
     */
    private static final AtomicBoolean uploading = new AtomicBoolean();
    /**
     * begin replaces the whole state object; readers copy it into a local first, so one call works
     * with a single state throughout.
     */
    private static volatile State current;

    private static final class State {
        Context context;
        int patient;
        int session;
        String token;
        long stream;
        String metadata;
        /**
         * Next packet index, taken in submit order so that each batch gets a distinct sequence
         * within the stream.
         */
        AtomicInteger sequence = new AtomicInteger();
        /**
         * Count of failed or rejected archive writes, reported in the stats of each later packet.
         */
        AtomicInteger errors = new AtomicInteger();
        boolean opened;
        volatile boolean stopping;
    }

    private PicoTelemetrySession() {}

    /**
     * Starts a new session unless the input is invalid or the same patient and session are already
     * active and not stopping; the token must be 64 lowercase hex characters. A new state gets a
     * fresh stream id and a sequence starting from 0.
     */
    public static synchronized void begin(Context context, int patientId, int sessionId,
                                          String bindingToken, long baselineEndElapsed,
                                          boolean sensorDemo) {
        if (patientId <= 0 || sessionId <= 0 || bindingToken == null
                || !bindingToken.matches("[a-f0-9]{64}")) return;
        if (current != null && !current.stopping && current.patient == patientId
                && current.session == sessionId) return;
        State next = new State();
        next.context = context.getApplicationContext();
        next.patient = patientId;
        next.session = sessionId;
        next.token = bindingToken;
        // Clearing the sign bit keeps the id non-negative for the zero-padded file names, and zero
        // is avoided because open returns 0 when it has no stream to give.
        next.stream = new SecureRandom().nextLong() & Long.MAX_VALUE;
        if (next.stream == 0) next.stream = 1;
        try {
            next.metadata = new JSONObject()
                    .put("stream", Long.toString(next.stream))
                    .put("contract", "PXT1")
                    .put("recordBytes", 56)
                    .put("rate", 60)
                    .put("utcStartedMs", System.currentTimeMillis())
                    .put("androidStartedElapsedMs", SystemClock.elapsedRealtime())
                    .put("baselineEndElapsedMs", baselineEndElapsed)
                    .put("baselineEyeCoverage", "not_captured_in_native_2d")
                    .put("sensorDemo", sensorDemo)
                    .put("sourceTimestampsAvailable", false)
                    .put("appVersion", "0.2.9")
                    .toString();
            // State is published only after its metadata is built, so a JSON failure leaves the
            // previous session in place.
            current = next;
        } catch (Exception error) {
            android.util.Log.e("PicoTelemetry",
                    "Cannot bind telemetry: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Returns the stream id on the first call for the current state, and 0 on later calls or when
     * no session is active or it is stopping. It also adds collector timestamps to the metadata;
     * if that fails, the earlier metadata is kept.
     */
    public static synchronized long open() {
        State state = current;
        if (state == null || state.stopping) return 0;
        if (state.opened) return 0;
        state.opened = true;
        try {
            state.metadata = new JSONObject(state.metadata)
                    .put("collectorAndroidElapsedUs",
                            SystemClock.elapsedRealtimeNanos() / 1_000L)
                    .put("collectorUtcMs", System.currentTimeMillis())
                    .toString();
        } catch (Exception ignored) {}
        android.util.Log.i("PicoTelemetry",
                "Collector bound; protocol=PXT1 record=56 rate=60");
        return state.stream;
    }

    public static boolean running(long stream) {
        State state = current;
        return state != null && state.stream == stream && !state.stopping;
    }

    /**
     * Accepts only batches for the current stream with 0 to 60 records of 56 bytes each, e.g.
     * count 60 needs exactly 3360 bytes; anything else is dropped silently without using a
     * sequence number.
     */
    public static void submit(long stream, byte[] records, long captureElapsedUs,
                              int count, String safeStats) {
        State state = current;
        if (state == null || state.stream != stream || records == null
                || records.length != count * 56
                || count < 0 || count > 60) return;
        // Copied so the caller can reuse its buffer while the write waits in the queue.
        byte[] captured = records.clone();
        // The index is taken before queuing, so a rejected or failed write leaves a gap in the
        // sequence, and the error count records it.
        int packetIndex = state.sequence.getAndIncrement();
        try {
            WRITER.execute(() -> {
                try {
                    JSONObject stats = new JSONObject(safeStats)
                            .put("archiveErrors", state.errors.get())
                            .put("packetIndex", packetIndex);
                    byte[] packet = PicoTelemetryCodec.encode(state.stream, packetIndex,
                            captureElapsedUs, count, captured, stats.toString());
                    PicoTelemetryQueue.save(state.context, state.patient, state.session,
                            state.token, state.metadata, state.stream, packetIndex, packet);
                    kick(state.context);
                } catch (Exception error) {
                    state.errors.incrementAndGet();
                    android.util.Log.e("PicoTelemetry",
                            "Archive failed: " + error.getClass().getSimpleName());
                }
            });
        } catch (RejectedExecutionException error) {
            state.errors.incrementAndGet();
            android.util.Log.e("PicoTelemetry",
                    "Archive backlog full; capture gap must be reconciled");
        }
    }

    /**
     * Marking the state as stopping lets begin accept the same ids again and makes running return
     * false; the scheduled job then drains what remains.
     */
    public static synchronized void stop() {
        State state = current;
        if (state == null || state.stopping) return;
        state.stopping = true;
        PicoTelemetryQueue.schedule(state.context);
    }

    /**
     * Starts one flush of up to four packets unless an upload is already queued or running, and
     * schedules the job when flush reports pending work.
     */
    public static void kick(Context context) {
        if (!uploading.compareAndSet(false, true)) return;
        UPLOAD.execute(() -> {
            try {
                if (PicoTelemetryQueue.flush(context, 4)) {
                    PicoTelemetryQueue.schedule(context);
                }
            } finally {
                // Cleared in finally, so an exception cannot block later kicks.
                uploading.set(false);
            }
        });
    }
}
