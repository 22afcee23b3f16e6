/*
 * Wraps a one-shot exit action behind a deadline from a pluggable Scheduler, whose returned
 * Runnable cancels that deadline. The public constructor uses a daemon Timer. start, finish and
 * close coordinate through the completed flag under the object lock.
 */
package com.prirono.bio2.core;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/** Runs an exit action once after a fixed timeout unless finished or closed first. */
public final class PicoReviewAutoExit implements AutoCloseable {
    public static final long TIMEOUT_MS = 30_000L;
    interface Scheduler { Runnable schedule(Runnable action, long delayMs); }

    private final Runnable exit;
    private final Scheduler scheduler;
    private Runnable cancel;
    private boolean started;
    private boolean completed;

    public PicoReviewAutoExit(Runnable exit) {
        this(exit, (action, delayMs) -> {
            Timer timer = new Timer("PicoReviewDeadline", true);
            timer.schedule(new TimerTask() { @Override public void run() { action.run(); } }, delayMs);
            Objects.requireNonNull(timer);
            return timer::cancel;
        });
    }

    PicoReviewAutoExit(Runnable exit, Scheduler scheduler) {
        this.exit = exit;
        this.scheduler = scheduler;
    }

    /** Idempotent: a second call does not create another deadline. */
    public synchronized void start() {
        if (started || completed) { return; }
        started = true;
        Runnable pending = scheduler.schedule(this::finish, TIMEOUT_MS);
        // If the scheduler ran finish synchronously while scheduling, completed is already set, so
        // the new deadline is cancelled at once instead of being kept.
        if (completed) { pending.run(); } else { cancel = pending; }
    }

    public void finish() {
        synchronized (this) {
            if (completed) { return; }
            completed = true;
            if (cancel != null) { cancel.run(); cancel = null; }
        }
        // Runs outside the lock and at most once per instance.
        exit.run();
    }

    /**
     * Unlike finish, close never runs the exit action, and after it start and finish do nothing.
     */
    @Override public synchronized void close() {
        completed = true;
        if (cancel != null) { cancel.run(); cancel = null; }
    }
}
