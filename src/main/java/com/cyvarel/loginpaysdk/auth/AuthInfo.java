package com.cyvarel.loginpaysdk.auth;

/**
 * What the web login asks for: the app, where the browser returns with the code, and the scope.
 */
public class AuthInfo {
    private final String appId;
    private final String redirectUrl;
    private final String scope;

    public AuthInfo(String appId, String redirectUrl, String scope) {
        this.appId = appId;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppId() {
        return appId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }
}
