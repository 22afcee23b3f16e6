/*
 * Reassembles frames from a byte stream: BFA-headed frames are 40 bytes and SVP- or SVT-headed
 * frames are 20. The sink receives each completed frame as a new array during append.
 */
package com.prirono.bio2.core;

import java.util.Arrays;

/** Reconstructs complete sensor frames from arbitrary chunk boundaries. */
public final class PicoSensorFrames {
    public interface Sink { void frame(byte[] frame); }

    private final byte[] pending = new byte[40];
    private int used;

    public void reset() { used = 0; }

    public void append(byte[] data, Sink sink) {
        if (data == null) return;
        for (byte value : data) {
            pending[used++] = value;
            while (used >= 3) {
                int expected = pending[0] == 'B' && pending[1] == 'F' && pending[2] == 'A' ? 40
                        : pending[0] == 'S' && pending[1] == 'V'
                        && (pending[2] == 'P' || pending[2] == 'T') ? 20 : 0;
                // An unrecognised header drops its first byte and the scan repeats, so junk before
                // a header is skipped one byte at a time; for example, XBFA loses the X.
                if (expected == 0) {
                    used--;
                    System.arraycopy(pending, 1, pending, 0, used);
                    continue;
                }
                if (used < expected) break;
                byte[] frame = Arrays.copyOf(pending, used);
                used = 0;
                sink.frame(frame);
                break;
            }
        }
    }
}
