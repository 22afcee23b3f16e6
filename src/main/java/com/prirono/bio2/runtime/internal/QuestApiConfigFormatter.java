/*
 * Renders a RuntimeEndpointConfig as multi-line diagnostic text with the auth value masked, and
 * classifies its provisioning mode.
 */
package com.prirono.bio2.runtime.internal;

public final class QuestApiConfigFormatter {
    private QuestApiConfigFormatter() {
    }

    /**
     * The input is trimmed first. Null or blank gives "missing", up to four characters gives
     * "****", and longer input keeps the first four and last two, so "abcdef123" becomes
     * "abcd...23".
     */
    public static String maskSecret(String secret) {
        if (secret == null || secret.trim().isEmpty()) {
            return "missing";
        }
        String normalized = secret.trim();
        if (normalized.length() <= 4) {
            return "****";
        }
        return normalized.substring(0, 4) + "..." + normalized.substring(normalized.length() - 2);
    }

    public static String describeResolvedConfig(RuntimeEndpointConfig resolvedConfig) {
        if (resolvedConfig == null) {
            return "Quest API config unavailable";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Mode: ").append(describeProvisioningMode(resolvedConfig)).append('\n');
        builder.append("Base: ").append(resolvedConfig.getOrchestrationBaseUrl()).append('\n');
        builder.append("Source: ").append(resolvedConfig.getSource()).append('\n');
        builder.append("Valid: ").append(resolvedConfig.isValid()).append('\n');
        builder.append("Transition fallback: ").append(resolvedConfig.isTransitionFallback()).append('\n');
        builder.append("Auth source: ").append(resolvedConfig.getAuthSource()).append('\n');
        builder.append("Auth header: ")
            .append(resolvedConfig.hasAuthHeader() ? resolvedConfig.getAuthHeaderName() : "missing")
            .append('\n');
        // The final line has no trailing newline.
        builder.append("Auth value: ").append(maskSecret(resolvedConfig.getAuthHeaderValue()));
        return builder.toString();
    }

    /**
     * Flags are tested in priority order and the first match wins. A config flagged as both dev
     * override and transition fallback reports dev_override, and "invalid" appears only when no
     * source flag is set.
     */
    public static String describeProvisioningMode(RuntimeEndpointConfig resolvedConfig) {
        if (resolvedConfig == null) {
            return "unavailable";
        }
        if (resolvedConfig.isProvisioningRequired()) {
            return "provisioning_required";
        }
        if (resolvedConfig.isDevOverrideSource()) {
            return "dev_override";
        }
        if (resolvedConfig.isTransitionFallback()) {
            return "transition_fallback";
        }
        if (resolvedConfig.isExplicitProvisionedSource()) {
            return "production_provisioned";
        }
        if (!resolvedConfig.isValid()) {
            return "invalid";
        }
        return "unknown";
    }
}
