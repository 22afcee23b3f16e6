/*
 * Checks that a resolved web login URL is the expected HTTPS login page (port 443 or none, no
 * user-info) for the given user, then returns the password value at the end of its query.
 */
package com.prirono.bio2.network;

import java.net.URL;

public final class PicoPatientLogin {
    private PicoPatientLogin() {}

    public static String passwordFromWebEntry(String username, String resolvedUrl) throws Exception {
        URL url = new URL(resolvedUrl);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"www.monitor-host.example".equalsIgnoreCase(url.getHost())
                || !"/bfa/login.aspx".equalsIgnoreCase(url.getPath())
                || url.getUserInfo() != null
                || url.getPort() != -1 && url.getPort() != 443){
            throw new SecurityException("Unexpected patient web entry");
        }
        // The query is cut from the raw string, not decoded, so the username must match as written
        // and the returned value keeps any percent-encoding and everything after the pwd= prefix.
        int query = resolvedUrl.indexOf('?');
        String values = query < 0 ? null : resolvedUrl.substring(query + 1);
        String expected = "email=" + username + "&pwd=";
        if (username == null || username.isEmpty()
                || values == null || !values.startsWith(expected)){
            throw new SecurityException("Patient web entry identity mismatch");
        }
        return values.substring(expected.length());
    }
}
