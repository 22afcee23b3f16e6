/*
 * Immutable bundle for one presentation snapshot: the intent, a runtime status view, a signal
 * health view and a publish time in milliseconds. Unlike the objects it holds, it applies no null
 * defaults. Any of its three references can be null, so callers of its getters must check them.
 */
package com.prirono.bio2.runtime.presentation.model;

public final class RuntimePresentationModel {
    private final RuntimePresentationIntent therapeuticIntent;
    private final RuntimeStatusViewModel runtimeStatus;
    private final SignalHealthViewModel signalHealth;
    private final long publishedAtMs;

    public RuntimePresentationModel(
            RuntimePresentationIntent therapeuticIntent,
            RuntimeStatusViewModel runtimeStatus,
            SignalHealthViewModel signalHealth,
            long publishedAtMs
    ) {
        this.therapeuticIntent = therapeuticIntent;
        this.runtimeStatus = runtimeStatus;
        this.signalHealth = signalHealth;
        this.publishedAtMs = publishedAtMs;
    }

    public RuntimePresentationIntent getTherapeuticIntent() {
        return therapeuticIntent;
    }

    public RuntimeStatusViewModel getRuntimeStatus() {
        return runtimeStatus;
    }

    public SignalHealthViewModel getSignalHealth() {
        return signalHealth;
    }

    public long getPublishedAtMs() {
        return publishedAtMs;
    }
}
