/*
 * Identifies which sensor family produces a sample stream by classifying each sample, then
 * confirming the family over a window. add resets fully on invalid input and restarts on a serial,
 * transport or timing change. Results go to static volatile snapshots shared by every instance:
 * current follows the latest decision, and lastIdentified keeps the last non-UNKNOWN one. reset
 * also clears the static current.
 */
package com.prirono.bio2.core;

public final class PicoSensorFamily {
    public enum Transport { BLE, USB }

    public enum Type {
        UNKNOWN,
        AI_HRV,
        PRIRONO_ONE_BSS_F1,
        PRIRONO_BLUE
    }

    public static final class Snapshot {
        public final Type type;
        public final Transport transport;
        public final int serial;
        public final int samples;
        public final long observedAtMillis;

        private Snapshot(Type type, Transport transport, int serial, int samples,
                         long observedAtMillis) {
            this.type = type;
            this.transport = transport;
            this.serial = serial;
            this.samples = samples;
            this.observedAtMillis = observedAtMillis;
        }
    }

    private static volatile Snapshot current = unknown();
    private static volatile Snapshot lastIdentified = unknown();
    public static Snapshot current() { return current; }
    public static Snapshot lastIdentified() { return lastIdentified; }
    private static Snapshot unknown() { return new Snapshot(Type.UNKNOWN, null, 0, 0, 0L); }

    /**
     * Per-window minimum and maximum of pi, status, spo2, hr, aux, x, y and z, in that index
     * order.
     */
    private final double[] min = new double[8];
    private final double[] max = new double[8];
    private int serial;
    private Transport transport;
    private Type collecting = Type.UNKNOWN;
    private Snapshot result = unknown();
    private int count;
    private long firstAt;
    private long lastAt;
    private int piCount;
    private int axesCount;
    private int auxCount;

    public PicoSensorFamily() { reset(); }

    public synchronized void reset() {
        serial = 0;
        transport = null;
        collecting = Type.UNKNOWN;
        clearWindow();
        current = result = unknown();
    }

    private void clearWindow() {
        count = piCount = axesCount = auxCount = 0;
        firstAt = lastAt = 0L;
    }

    private Snapshot publish(Type type, long at) {
        current = result = new Snapshot(type, transport, serial, count, at);
        if (type != Type.UNKNOWN) lastIdentified = result;
        return result;
    }

    public synchronized Snapshot add(Transport sourceTransport, int sampleSerial, long at,
                                     boolean hasPulse, boolean hasAux, int pi, int status,
                                     int spo2, int hr, int aux, int x, int y, int z) {
        // Accepted ranges are a sampleSerial from 1 to 0xFFFF, a non-negative time, and every
        // value from 0 to 0xFFFE, because valid excludes 0xFFFF.
        if (!hasPulse || !hasAux || sourceTransport == null || sampleSerial <= 0 || sampleSerial > 0xFFFF
                || at < 0 || !valid(pi) || !valid(status) || !valid(spo2) || !valid(hr)
                || !valid(aux) || !valid(x) || !valid(y) || !valid(z)) {
            reset();
            return result;
        }
        // Samples must arrive no more than one second apart and never go back in time; for
        // example, lastAt 10_000 with at 11_500 resets.
        if (sampleSerial != serial || sourceTransport != transport
                || (count > 0 && (at < lastAt || at - lastAt > 1_000L))) {
            // A new serial, a new transport or a time gap starts a fresh identification.
            reset();
        }
        serial = sampleSerial;
        transport = sourceTransport;

        // Exactly one of x or y is positive and z is zero, for example x=500, y=0, z=0.
        boolean pulse = (x > 0) ^ (y > 0) && z == 0;
        boolean motion = x > 0 && y > 0 && z > 0 && x <= 4000 && y <= 4000 && z <= 4000;
        // Validate the complete 3-D gravity vector when all axes are present.
        double gx = (2000 - x) / 1000.0, gy = (2000 - y) / 1000.0, gz = (2000 - z) / 1000.0;
        // Axes are centred on 2000 with 1000 units per g. x=1000, y=2000, z=2000 gives gravity2 of
        // 1.0, inside the 0.25 to 2.25 band, while all axes at 2000 give 0.0 and fail.
        double gravity2 = gx * gx + gy * gy + gz * gz;
        boolean stationaryAxis = motion && gravity2 >= 0.25 && gravity2 <= 2.25;
        Type candidate =
                // AI verification requires zero status, in-range SpO2/HR, and one pulse axis.
                status == 0 && spo2 >= 50 && spo2 <= 100
                        && hr >= 30 && hr <= 220 && pulse ? Type.AI_HRV
                // AUX + every accelerometer axis identifies F1.
                : aux > 0 && stationaryAxis ? Type.PRIRONO_ONE_BSS_F1
                // BLUE reports no accelerometer.
                : x == 0 && y == 0 && z == 0 && (aux > 0 || spo2 > 0 || hr > 0) ? Type.PRIRONO_BLUE
                : Type.UNKNOWN;
        // A change of per-sample candidate, or an UNKNOWN candidate, discards the window and
        // publishes UNKNOWN, so current drops back until a new window completes. lastIdentified
        // keeps its value.
        if (candidate != collecting || candidate == Type.UNKNOWN) {
            clearWindow();
            collecting = candidate;
            publish(Type.UNKNOWN, at);
        }
        if (candidate == Type.UNKNOWN) return result;
        // A window spanning more than 30 seconds or holding 3600 samples restarts without
        // publishing; current keeps the last published result until another full 8-second window
        // completes.
        if (count >= 3_600 || (count > 0 && at - firstAt > 30_000L)) clearWindow();
        if (count == 0) firstAt = at;

        int[] values = new int[] { pi, status, spo2, hr, aux, x, y, z };
        for (int i = 0; i < values.length; i++) {
            if (count == 0) min[i] = max[i] = values[i];
            else { min[i] = Math.min(min[i], values[i]); max[i] = Math.max(max[i], values[i]); }
        }
        count++;
        lastAt = at;
        if (pulse) piCount++;
        if (stationaryAxis) axesCount++;
        if (aux > 0 || spo2 > 0 || hr > 0) auxCount++;

        // Publish only after at least 120 samples spanning 8 seconds.
        if (count < 120 || at - firstAt < 8_000L) return result;
        // Every sample in the window must match the family's ranges.
        boolean ai = max[1] == 0 && min[2] >= 50 && max[2] <= 100 && min[3] >= 30
                && max[3] <= 220 && piCount == count;
        boolean stable = min[4] > 0 && axesCount == count;
        boolean blue = max[5] == 0 && max[6] == 0 && max[7] == 0 && auxCount == count;
        // When more than one of the window checks holds, AI_HRV is chosen before F1 and F1 before
        // BLUE.
        return publish(ai ? Type.AI_HRV : stable ? Type.PRIRONO_ONE_BSS_F1
                : blue ? Type.PRIRONO_BLUE : Type.UNKNOWN, at);
    }

    private static boolean valid(int value) { return value >= 0 && value < 0xFFFF; }
}
