/*
 * Holds samples until ready is called. The first offer returns START and later ones BUFFERED,
 * keeping at most 240 and dropping the oldest. After ready, offers return READY and are not
 * stored; after close, they return CLOSED.
 */
package com.prirono.bio2.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers up to 240 samples until {@link #ready()} is called. The first
 * offered sample tells the caller to start; later ones are buffered.
 */
public final class PicoUsbStartGate<T> {

    public enum Offer {
        START,
        BUFFERED,
        READY,
        CLOSED
    }

    private final List<T> pending = new ArrayList<>();
    private boolean requested;
    private boolean ready;
    private boolean closed;

    public synchronized Offer offer(T sample) {
        if (closed) {
            return Offer.CLOSED;
        }
        if (ready) {
            return Offer.READY;
        }
        // The 241st sample removes the first, so the buffer keeps the latest 240.
        if (pending.size() == 240) {
            pending.remove(0);
        }
        pending.add(sample);
        if (!requested) {
            requested = true;
            return Offer.START;
        }
        return Offer.BUFFERED;
    }

    public synchronized List<T> ready() {
        if (closed) {
            return new ArrayList<>();
        }
        // Once set, later offers are no longer buffered. A closed gate returns an empty list and
        // never becomes ready.
        ready = true;
        ArrayList<T> buffered = new ArrayList<>(pending);
        pending.clear();
        return buffered;
    }

    public synchronized void close() {
        closed = true;
        pending.clear();
    }
}
