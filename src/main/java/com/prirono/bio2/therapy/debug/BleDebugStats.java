/*
 * Process-wide BLE throughput counter for debugging: callers record notifications with byte counts
 * and two kinds of parsed packets, and the first record call made at least one second after the
 * window start logs per-second rates and opens a new window. One lock guards every counter, so
 * calls from several threads add up consistently. Nothing is logged while no record calls arrive.
 */
package com.prirono.bio2.therapy.debug;

import android.util.Log;

public class BleDebugStats {
    private static final String TAG = "PriroNoBleStats";
    /**
     * Single shared instance, created eagerly when the class loads.
     */
    private static final BleDebugStats INSTANCE = new BleDebugStats();

    private final Object lock = new Object();
    private long windowStartMs = System.currentTimeMillis();
    private long bytesReceived = 0;
    private long notificationsReceived = 0;
    private long parsedPackets40 = 0;
    private long parsedPackets20 = 0;

    public static BleDebugStats getInstance() {
        return INSTANCE;
    }

    public void recordNotification(int byteCount) {
        synchronized (lock) {
            bytesReceived += byteCount;
            notificationsReceived++;
            flushIfNeeded();
        }
    }

    public void recordParsed40Packet() {
        synchronized (lock) {
            parsedPackets40++;
            flushIfNeeded();
        }
    }

    public void recordParsed20Packet() {
        synchronized (lock) {
            parsedPackets20++;
            flushIfNeeded();
        }
    }

    public void reset() {
        synchronized (lock) {
            windowStartMs = System.currentTimeMillis();
            bytesReceived = 0;
            notificationsReceived = 0;
            parsedPackets40 = 0;
            parsedPackets20 = 0;
        }
    }

    /**
     * Must run with lock held; all three record methods call it inside their synchronized block.
     */
    private void flushIfNeeded() {
        long now = System.currentTimeMillis();
        long elapsedMs = now - windowStartMs;
        // Leaving early before a full second also guarantees elapsedMs is at least 1000, so the
        // divisions below never divide by zero.
        if (elapsedMs < 1000) {
            return;
        }

        // Integer rate scaled by 1000 and truncated, e.g. 250 notifications over 1250 ms gives 250
        // * 1000 / 1250 = 200 per second.
        long notificationsPerSecond = (notificationsReceived * 1000L) / elapsedMs;
        long bytesPerSecond = (bytesReceived * 1000L) / elapsedMs;
        long packets40PerSecond = (parsedPackets40 * 1000L) / elapsedMs;
        long packets20PerSecond = (parsedPackets20 * 1000L) / elapsedMs;

        Log.i(
            TAG,
            "rate notifications/sec=" + notificationsPerSecond
                + " bytes/sec=" + bytesPerSecond
                + " parsed40/sec=" + packets40PerSecond
                + " parsed20/sec=" + packets20PerSecond
        );

        // The new window starts at now, so the time the last window ran past one second is not
        // carried over.
        windowStartMs = now;
        bytesReceived = 0;
        notificationsReceived = 0;
        parsedPackets40 = 0;
        parsedPackets20 = 0;
    }
}
