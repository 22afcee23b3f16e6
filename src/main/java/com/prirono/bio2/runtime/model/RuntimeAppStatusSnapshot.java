/*
 * Read-only bundle of status values at one moment: activity and pause, offline mode, payload
 * staleness, endpoint configuration and reachability, cache fallback, a count of pending uploads,
 * the last successful refresh time, the device link, and the endpoint source and base URL. It does
 * no validation or defaulting; each value is stored exactly as passed.
 */
package com.prirono.bio2.runtime.model;

public final class RuntimeAppStatusSnapshot {
    private final boolean active;
    private final boolean paused;
    private final boolean offlineMode;
    private final boolean stalePayload;
    /**
     * The configured and reachable flags are independent inputs; nothing here enforces that a
     * reachable endpoint is also configured.
     */
    private final boolean endpointConfigured;
    private final boolean endpointReachable;
    private final boolean cacheFallbackActive;
    /**
     * Stored as passed; nothing here checks that it is non-negative.
     */
    private final int pendingUploadCount;
    /**
     * Timestamp in milliseconds as supplied; zero carries no special meaning inside this class.
     */
    private final long lastRefreshSuccessAtMs;
    /**
     * Held by reference and may be null; unlike the model classes, this constructor substitutes no
     * default such as DeviceConnectionState.disconnected().
     */
    private final DeviceConnectionState connectionState;
    private final String endpointSource;
    private final String endpointBaseUrl;

    public RuntimeAppStatusSnapshot(
            boolean active,
            boolean paused,
            boolean offlineMode,
            boolean stalePayload,
            boolean endpointConfigured,
            boolean endpointReachable,
            boolean cacheFallbackActive,
            int pendingUploadCount,
            long lastRefreshSuccessAtMs,
            DeviceConnectionState connectionState,
            String endpointSource,
            String endpointBaseUrl) {
        this.active = active;
        this.paused = paused;
        this.offlineMode = offlineMode;
        this.stalePayload = stalePayload;
        this.endpointConfigured = endpointConfigured;
        this.endpointReachable = endpointReachable;
        this.cacheFallbackActive = cacheFallbackActive;
        this.pendingUploadCount = pendingUploadCount;
        this.lastRefreshSuccessAtMs = lastRefreshSuccessAtMs;
        this.connectionState = connectionState;
        this.endpointSource = endpointSource;
        this.endpointBaseUrl = endpointBaseUrl;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isStalePayload() {
        return stalePayload;
    }

    public boolean isEndpointConfigured() {
        return endpointConfigured;
    }

    public boolean isEndpointReachable() {
        return endpointReachable;
    }

    public boolean isCacheFallbackActive() {
        return cacheFallbackActive;
    }

    public int getPendingUploadCount() {
        return pendingUploadCount;
    }

    public long getLastRefreshSuccessAtMs() {
        return lastRefreshSuccessAtMs;
    }

    public DeviceConnectionState getConnectionState() {
        return connectionState;
    }

    public String getEndpointSource() {
        return endpointSource;
    }

    public String getEndpointBaseUrl() {
        return endpointBaseUrl;
    }
}
