/*
 * Immutable holder for one resolved Quest endpoint: a base URL, a tag naming its source, a
 * validity flag, a transition-fallback flag, and an optional auth header with its own source tag.
 * The source predicates compare against the exact tags that SharedPrefsOrchestrationConfigProvider
 * writes, so the tags must stay in step across both classes.
 */
package com.prirono.bio2.runtime.internal;

/**
 * Runtime-only Quest endpoint contract used for client/backend synchronization.
 */
public final class RuntimeEndpointConfig {

    private final String orchestrationBaseUrl;
    private final String source;
    private final boolean valid;
    private final boolean transitionFallback;
    private final String authHeaderName;
    private final String authHeaderValue;
    private final String authSource;

    /**
     * Short form with no transition fallback, no auth header, and the auth source "missing".
     */
    public RuntimeEndpointConfig(String orchestrationBaseUrl, String source, boolean valid) {
        this(orchestrationBaseUrl, source, valid, false, null, null, "missing");
    }

    public RuntimeEndpointConfig(String orchestrationBaseUrl,
                                 String source,
                                 boolean valid,
                                 boolean transitionFallback,
                                 String authHeaderName,
                                 String authHeaderValue,
                                 String authSource) {
        this.orchestrationBaseUrl = orchestrationBaseUrl;
        this.source = source;
        this.valid = valid;
        this.transitionFallback = transitionFallback;
        this.authHeaderName = authHeaderName;
        this.authHeaderValue = authHeaderValue;
        this.authSource = authSource;
    }

    public String getOrchestrationBaseUrl() {
        return orchestrationBaseUrl;
    }

    public String getSource() {
        return source;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isTransitionFallback() {
        return transitionFallback;
    }

    public String getAuthHeaderName() {
        return authHeaderName;
    }

    public String getAuthHeaderValue() {
        return authHeaderValue;
    }

    public String getAuthSource() {
        return authSource;
    }

    /**
     * True only for the tag used when no explicit URL is set and transition fallbacks are
     * disabled.
     */
    public boolean isProvisioningRequired() {
        return "provisioning_required".equals(source);
    }

    public boolean isDevOverrideSource() {
        return "quest_api_dev_override".equals(source);
    }

    /**
     * The fallback tags, such as "shared_preferences" or "missing", return false here.
     */
    public boolean isExplicitProvisionedSource() {
        return "quest_api_shared_preferences".equals(source) || isDevOverrideSource();
    }

    /**
     * Requires a non-empty name and a non-empty value. The strings are not trimmed, so a lone
     * space still counts as present.
     */
    public boolean hasAuthHeader() {
        return authHeaderName != null
                && authHeaderName.length() > 0
                && authHeaderValue != null
                && authHeaderValue.length() > 0;
    }
}
