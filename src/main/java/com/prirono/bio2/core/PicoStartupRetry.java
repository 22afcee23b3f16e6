package com.prirono.bio2.core;

import java.util.Map;

/**
 * Tracks launch-time authentication retries.
 */
public final class PicoStartupRetry {
    private boolean inFlight;
    private boolean ready;
    private boolean closed;
    private int failures;

    public static boolean validResponse(Map<?, ?> data) {
        if (data == null) return false;
        Object access = data.get("service_allow");
        // Only the first character is checked, so any value starting with lowercase 'n' counts as
        // a rejection.
        if (!(access instanceof String) || ((String) access).isEmpty()) return false;
        // A rejection starting with 'n' is valid without any further fields.
        if (((String) access).charAt(0) == 'n') return true;
        // Integer values only; a Long or Double is rejected.
        return data.get("login_page_timer") instanceof Integer
                && data.get("login_page_timeout") instanceof Integer
                && data.get("regional_database_url") instanceof String
                && !((String) data.get("regional_database_url")).isEmpty();
    }

    /** Starts at most one authentication request at a time. */
    public boolean begin() {
        // Once ready or closed, begin always returns false.
        if (inFlight || ready || closed) return false;
        inFlight = true;
        return true;
    }

    public void complete(boolean success) {
        // Completions arriving after close are ignored.
        if (closed) return;
        inFlight = false;
        ready = success;
        if (success) failures = 0;
        else failures = Math.min(4, failures + 1);
    }

    public boolean ready() { return ready; }
    public boolean inFlight() { return inFlight; }

    /** 5s, 10s, 20s, then capped at 30s. */
    public long delayMs() { return Math.min(30_000L, 5_000L << Math.max(0, failures - 1)); }

    public void close() { closed = true; inFlight = false; }
}
