package com.prirono.bio2.runtime.internal;

/**
 * Outcome of one Quest API health check: whether it passed and the message shown to the user.
 */
public final class QuestApiHealthCheckResult {
    private final boolean ok;
    private final String message;

    public QuestApiHealthCheckResult(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMessage() {
        return message;
    }
}
