/*
 * Reads the Quest API preferences, the legacy "server_url" preference, the AuthManager token and
 * G.g_ServerUrl. It then resolves them by a fixed precedence in resolveFromValues, which, like the
 * normalizers, is a package-visible pure function. Every URL candidate passes through
 * normalizeQuestApiBaseUrl. Validity is decided afterwards, only by whether the result is an http
 * or https URL containing QUEST_API_PATH. Auth is resolved independently of which URL source wins,
 * so the header is the same for every branch.
 */
package com.prirono.bio2.runtime.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AuthManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.runtime.service.OrchestrationConfigProvider;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads Quest-specific runtime preferences and resolves a backend-ready orchestration base URL.
 * Explicit Quest provisioning keys are canonical. Existing app/auth settings remain available as
 * transition fallbacks when allowed.
 */
public final class SharedPrefsOrchestrationConfigProvider implements OrchestrationConfigProvider {

    /**
     * Keys read from the preferences file named by the app_name string.
     */
    public static final String QUEST_API_BASE_URL_KEY = "quest_api_base_url";
    public static final String QUEST_API_DEV_BASE_URL_KEY = "quest_api_dev_base_url";
    public static final String QUEST_API_USE_DEV_OVERRIDE_KEY = "quest_api_use_dev_override";
    public static final String QUEST_API_ALLOW_TRANSITION_FALLBACK_KEY = "quest_api_allow_transition_fallback";
    public static final String QUEST_API_AUTH_TOKEN_KEY = "quest_api_auth_token";
    public static final String QUEST_API_AUTH_SCHEME_KEY = "quest_api_auth_scheme";
    public static final String QUEST_API_AUTH_HEADER_NAME_KEY = "quest_api_auth_header_name";
    /**
     * Used when the scheme or header name key is absent. A blank stored header name also falls
     * back to this default in resolveAuth.
     */
    public static final String DEFAULT_AUTH_SCHEME = "Bearer";
    public static final String DEFAULT_AUTH_HEADER_NAME = "Authorization";
    /**
     * normalizeQuestApiBaseUrl appends this path or truncates to it, and its presence in an
     * http(s) URL is what marks a config valid.
     */
    static final String QUEST_API_PATH = "/quest-runtime/v1";

    private final Context context;

    public SharedPrefsOrchestrationConfigProvider(Context context) {
        // Only the application context is kept, so the provider holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public RuntimeEndpointConfig resolve() {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.app_name),
                Context.MODE_PRIVATE);

        String questApiBaseUrl = preferences.getString(QUEST_API_BASE_URL_KEY, null);
        String questApiDevBaseUrl = preferences.getString(QUEST_API_DEV_BASE_URL_KEY, null);
        boolean questApiUseDevOverride = preferences.getBoolean(QUEST_API_USE_DEV_OVERRIDE_KEY, false);
        boolean questApiAllowTransitionFallback = preferences.getBoolean(QUEST_API_ALLOW_TRANSITION_FALLBACK_KEY, false);
        String questApiAuthToken = preferences.getString(QUEST_API_AUTH_TOKEN_KEY, null);
        // The "Bearer" default applies only when the key is missing. A stored empty string makes
        // buildAuthHeaderValue return the bare token.
        String questApiAuthScheme = preferences.getString(QUEST_API_AUTH_SCHEME_KEY, DEFAULT_AUTH_SCHEME);
        String questApiAuthHeaderName = preferences.getString(QUEST_API_AUTH_HEADER_NAME_KEY, DEFAULT_AUTH_HEADER_NAME);
        String sharedPrefsFallback = preferences.getString("server_url", null);
        String authManagerToken = AuthManager.getToken(context);
        String runtimeFallback = G.g_ServerUrl;

        return resolveFromValues(
                questApiBaseUrl,
                questApiDevBaseUrl,
                questApiUseDevOverride,
                questApiAllowTransitionFallback,
                questApiAuthToken,
                authManagerToken,
                questApiAuthScheme,
                questApiAuthHeaderName,
                sharedPrefsFallback,
                runtimeFallback
        );
    }

    /**
     * Order: the dev URL when the override is on and the URL is non-blank, then the primary URL,
     * then "provisioning_required" when fallbacks are off, then server_url, then runtimeFallback,
     * then "missing". An explicit URL is returned even if it normalizes to something invalid; it
     * does not fall through to later sources. For example, a primary value of "abc" gives source
     * "quest_api_shared_preferences" with valid false. Only the two legacy branches set
     * transitionFallback.
     */
    static RuntimeEndpointConfig resolveFromValues(String questApiBaseUrl,
                                                   String questApiDevBaseUrl,
                                                   boolean useDevOverride,
                                                   boolean allowTransitionFallback,
                                                   String questApiAuthToken,
                                                   String authManagerToken,
                                                   String questApiAuthScheme,
                                                   String questApiAuthHeaderName,
                                                   String sharedPrefsFallback,
                                                   String runtimeFallback) {
        ResolvedAuth resolvedAuth = resolveAuth(
                questApiAuthToken,
                authManagerToken,
                questApiAuthScheme,
                questApiAuthHeaderName
        );

        // With the override on but a blank dev URL, resolution continues to the primary URL.
        if (useDevOverride && hasText(questApiDevBaseUrl)) {
            return buildResolvedConfig(
                    normalizeQuestApiBaseUrl(questApiDevBaseUrl),
                    "quest_api_dev_override",
                    false,
                    resolvedAuth
            );
        }

        if (hasText(questApiBaseUrl)) {
            return buildResolvedConfig(
                    normalizeQuestApiBaseUrl(questApiBaseUrl),
                    "quest_api_shared_preferences",
                    false,
                    resolvedAuth
            );
        }

        // With fallbacks off, the URL is null, so validity is false.
        if (!allowTransitionFallback) {
            return buildResolvedConfig(null, "provisioning_required", false, resolvedAuth);
        }

        // The source becomes "shared_preferences", or "shared_preferences_legacy_origin" when the
        // raw value ends in ".ashx".
        if (sharedPrefsFallback != null && sharedPrefsFallback.trim().length() > 0) {
            return buildResolvedConfig(
                    normalizeQuestApiBaseUrl(sharedPrefsFallback),
                    classifySource("shared_preferences", sharedPrefsFallback),
                    true,
                    resolvedAuth
            );
        }

        if (runtimeFallback != null && runtimeFallback.trim().length() > 0) {
            return buildResolvedConfig(
                    normalizeQuestApiBaseUrl(runtimeFallback),
                    classifySource("global_runtime_state", runtimeFallback),
                    true,
                    resolvedAuth
            );
        }

        return buildResolvedConfig(null, "missing", false, resolvedAuth);
    }

    static String normalizeQuestApiBaseUrl(String candidate) {
        if (candidate == null) {
            return null;
        }

        String normalized = trimTrailingSlash(candidate.trim());
        if (normalized.length() == 0) {
            return normalized;
        }

        if (normalized.endsWith(".ashx")) {
            String origin = extractOrigin(normalized);
            return origin == null ? normalized : origin + QUEST_API_PATH;
        }

        // Keeps everything up to and including the path and drops what follows. For example,
        // ".../quest-runtime/v1/sessions" becomes ".../quest-runtime/v1".
        int questApiIndex = normalized.indexOf(QUEST_API_PATH);
        if (questApiIndex >= 0) {
            return trimTrailingSlash(normalized.substring(0, questApiIndex + QUEST_API_PATH.length()));
        }

        if (isHttpUrl(normalized)) {
            return normalized + QUEST_API_PATH;
        }
        return normalized;
    }

    private static boolean isHttpUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /**
     * This is the sole validity test; a null value fails it.
     */
    private static boolean isQuestApiUrl(String value) {
        return isHttpUrl(value) && value.contains(QUEST_API_PATH);
    }

    private static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Looks at the raw, unnormalized candidate, because normalization removes the ".ashx" suffix.
     */
    private static String classifySource(String base, String rawCandidate) {
        return rawCandidate != null && rawCandidate.trim().endsWith(".ashx")
                ? base + "_legacy_origin"
                : base;
    }

    private static RuntimeEndpointConfig buildResolvedConfig(String value,
                                                             String source,
                                                             boolean transitionFallback,
                                                             ResolvedAuth resolvedAuth) {
        return new RuntimeEndpointConfig(
                value,
                source,
                isQuestApiUrl(value),
                transitionFallback,
                resolvedAuth.headerName,
                resolvedAuth.headerValue,
                resolvedAuth.source
        );
    }

    /**
     * The header name is trimmed, or defaults when blank. The explicit token wins over the
     * AuthManager token, and the same scheme applies to either. When both tokens are blank, the
     * name and value are null and the source is "missing".
     */
    private static ResolvedAuth resolveAuth(String explicitToken,
                                            String authManagerToken,
                                            String explicitScheme,
                                            String explicitHeaderName) {
        String headerName = hasText(explicitHeaderName)
                ? explicitHeaderName.trim()
                : DEFAULT_AUTH_HEADER_NAME;

        if (hasText(explicitToken)) {
            return new ResolvedAuth(
                    headerName,
                    buildAuthHeaderValue(explicitScheme, explicitToken),
                    "quest_api_auth_shared_preferences"
            );
        }

        if (hasText(authManagerToken)) {
            return new ResolvedAuth(
                    headerName,
                    buildAuthHeaderValue(explicitScheme, authManagerToken),
                    "auth_manager"
            );
        }

        return new ResolvedAuth(null, null, "missing");
    }

    /**
     * For example, scheme "Bearer" with token " abc " gives "Bearer abc". A blank scheme gives
     * "abc", and a blank token gives null.
     */
    static String buildAuthHeaderValue(String explicitScheme, String token) {
        if (!hasText(token)) {
            return null;
        }
        String normalizedToken = token.trim();
        if (!hasText(explicitScheme)) {
            return normalizedToken;
        }
        return explicitScheme.trim() + " " + normalizedToken;
    }

    /**
     * Keeps only scheme, host and an explicit port; URI.getPort returns -1 when no port is given.
     * Path, query and user info are dropped. An unparseable value or one with no host returns
     * null, which leaves the caller's input unchanged.
     */
    private static String extractOrigin(String value) {
        try {
            URI uri = new URI(value);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            int port = uri.getPort();
            return port > 0
                    ? uri.getScheme() + "://" + uri.getHost() + ":" + port
                    : uri.getScheme() + "://" + uri.getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Removes at most one trailing slash.
     */
    private static String trimTrailingSlash(String value) {
        if (value == null) {
            return null;
        }
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Carries the resolved header name, header value and auth source tag from resolveAuth into
     * every config that buildResolvedConfig creates.
     */
    private static final class ResolvedAuth {
        final String headerName;
        final String headerValue;
        final String source;

        ResolvedAuth(String headerName, String headerValue, String source) {
            this.headerName = headerName;
            this.headerValue = headerValue;
            this.source = source;
        }
    }
}
