/*
 * Holds the Quest API provisioning inputs in final fields set once by the constructor: production
 * base URL, dev override flag and URL, transition fallback flag, and auth token, scheme and header
 * name. Values are stored exactly as given, with no trimming, validation or defaulting, so nulls
 * reach every caller of the getters unchanged.
 */
package com.prirono.bio2.runtime.internal;

public final class QuestApiProvisioningSettings {
    private final String questApiBaseUrl;
    private final boolean useDevOverride;
    private final boolean allowTransitionFallback;
    private final String questApiDevBaseUrl;
    private final String questApiAuthToken;
    private final String questApiAuthScheme;
    private final String questApiAuthHeaderName;

    /**
     * Five parameters are Strings and two are booleans, so swapping arguments of the same type
     * still compiles. Callers must keep this exact positional order: the two flags sit between the
     * production and dev URLs.
     */
    public QuestApiProvisioningSettings(String questApiBaseUrl,
                                        boolean useDevOverride,
                                        boolean allowTransitionFallback,
                                        String questApiDevBaseUrl,
                                        String questApiAuthToken,
                                        String questApiAuthScheme,
                                        String questApiAuthHeaderName) {
        this.questApiBaseUrl = questApiBaseUrl;
        this.useDevOverride = useDevOverride;
        this.allowTransitionFallback = allowTransitionFallback;
        this.questApiDevBaseUrl = questApiDevBaseUrl;
        this.questApiAuthToken = questApiAuthToken;
        this.questApiAuthScheme = questApiAuthScheme;
        this.questApiAuthHeaderName = questApiAuthHeaderName;
    }

    public String getQuestApiBaseUrl() {
        return questApiBaseUrl;
    }

    public boolean isUseDevOverride() {
        return useDevOverride;
    }

    public boolean isAllowTransitionFallback() {
        return allowTransitionFallback;
    }

    public String getQuestApiDevBaseUrl() {
        return questApiDevBaseUrl;
    }

    public String getQuestApiAuthToken() {
        return questApiAuthToken;
    }

    public String getQuestApiAuthScheme() {
        return questApiAuthScheme;
    }

    public String getQuestApiAuthHeaderName() {
        return questApiAuthHeaderName;
    }
}
