/*
 * Immutable view of runtime session and connectivity status for display. It holds the session
 * state, several status flags, a pending upload count, a connection label, the age of the last
 * refresh and a warning flag. The constructor defaults only its two reference fields. Primitives
 * are stored as given, without range checks.
 */
package com.prirono.bio2.runtime.presentation.model;

public final class RuntimeStatusViewModel {
    public enum SessionState {
        STOPPED,
        ACTIVE,
        PAUSED
    }

    private final SessionState sessionState;
    private final boolean offlineMode;
    private final boolean stalePayload;
    private final boolean endpointMisconfigured;
    private final boolean endpointUnavailable;
    private final boolean cacheFallbackActive;
    private final int pendingUploads;
    private final String connectionLabel;
    private final long lastRefreshAgeMs;
    private final boolean warningVisible;

    public RuntimeStatusViewModel(
            SessionState sessionState,
            boolean offlineMode,
            boolean stalePayload,
            boolean endpointMisconfigured,
            boolean endpointUnavailable,
            boolean cacheFallbackActive,
            int pendingUploads,
            String connectionLabel,
            long lastRefreshAgeMs,
            boolean warningVisible
    ) {
        // A null state becomes STOPPED, so getSessionState never returns null.
        this.sessionState = sessionState == null ? SessionState.STOPPED : sessionState;
        this.offlineMode = offlineMode;
        this.stalePayload = stalePayload;
        this.endpointMisconfigured = endpointMisconfigured;
        this.endpointUnavailable = endpointUnavailable;
        this.cacheFallbackActive = cacheFallbackActive;
        // No range check is made here, so a negative count passes through unchanged.
        this.pendingUploads = pendingUploads;
        // A null label becomes "unknown", while an empty string is kept as it is.
        this.connectionLabel = connectionLabel == null ? "unknown" : connectionLabel;
        this.lastRefreshAgeMs = lastRefreshAgeMs;
        // warningVisible is stored as passed and is not computed here from offlineMode,
        // stalePayload or the endpoint flags. Whatever builds this object decides its value.
        this.warningVisible = warningVisible;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isStalePayload() {
        return stalePayload;
    }

    public boolean isEndpointMisconfigured() {
        return endpointMisconfigured;
    }

    public boolean isEndpointUnavailable() {
        return endpointUnavailable;
    }

    public boolean isCacheFallbackActive() {
        return cacheFallbackActive;
    }

    public int getPendingUploads() {
        return pendingUploads;
    }

    public String getConnectionLabel() {
        return connectionLabel;
    }

    public long getLastRefreshAgeMs() {
        return lastRefreshAgeMs;
    }

    public boolean isWarningVisible() {
        return warningVisible;
    }
}
