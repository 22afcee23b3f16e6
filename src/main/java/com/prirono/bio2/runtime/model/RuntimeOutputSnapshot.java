/*
 * Pairs a therapeutic snapshot with an app status snapshot and the millisecond time they were
 * published. Fields are stored as given, nulls included, and without an equals override two
 * snapshots compare by identity.
 */
package com.prirono.bio2.runtime.model;

public final class RuntimeOutputSnapshot {
    private final RuntimeTherapeuticSnapshot therapeutic;
    private final RuntimeAppStatusSnapshot appStatus;
    private final long publishedAtMs;

    public RuntimeOutputSnapshot(RuntimeTherapeuticSnapshot therapeutic, RuntimeAppStatusSnapshot appStatus, long publishedAtMs) {
        this.therapeutic = therapeutic;
        this.appStatus = appStatus;
        this.publishedAtMs = publishedAtMs;
    }

    public RuntimeTherapeuticSnapshot getTherapeutic() { return therapeutic; }
    public RuntimeAppStatusSnapshot getAppStatus() { return appStatus; }
    public long getPublishedAtMs() { return publishedAtMs; }
}
