package com.prirono.bio2.core;

/** Generation guard so an old callback cannot affect a newer idle reset. */
public final class PicoLoginIdleGuard {
    private boolean armed;
    private long generation;

    public long arm() {
        armed = true;
        return ++generation;
    }

    public void cancel() {
        armed = false;
        ++generation;
    }

    /** Returns true and disarms only when armed, the token is current and completed is set. */
    public boolean consume(long token, boolean completed) {
        if (!armed || token != generation || !completed) return false;
        cancel();
        return true;
    }
}
