package com.prirono.bio2.activities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/** The session media address from the server and what kind of media it points at. */
final class PicoAudioUrl {
    enum Kind { AUDIO, VIDEO, OTHER }

    private PicoAudioUrl() {
    }

    /** The VRUrl column of the patient's BF parameters, trimmed; empty when it is missing. */
    static String serverAddress(Map<?, ?> row) {
        Object value = row == null ? null : row.get("VRUrl");
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Known file extensions decide first. Any other http(s) address is asked for its content type
     * with a HEAD request, so this may block for up to ten seconds.
     */
    static Kind classify(String uri) {
        if (uri == null) return Kind.OTHER;
        String path = uri.trim().replaceAll("[?#].*$", "").toLowerCase(Locale.ROOT);
        if (path.matches(".*\\.(mp3|m4a|aac|wav|ogg|oga|opus|flac)$")) return Kind.AUDIO;
        if (path.matches(".*\\.(mp4|m4v|mkv|webm|mov|avi|3gp|3gpp|ts|mts|m2ts|mpg|mpeg|ogv)$")) return Kind.VIDEO;
        if (!path.startsWith("http://") && !path.startsWith("https://")) return Kind.OTHER;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.trim()).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String type = connection.getResponseCode() / 100 == 2 ? connection.getContentType() : null;
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (type.startsWith("audio/")) return Kind.AUDIO;
            if (type.startsWith("video/")) return Kind.VIDEO;
        } catch (IOException ignored) {
            // An unreachable address is not playable media.
        } finally {
            if (connection != null) connection.disconnect();
        }
        return Kind.OTHER;
    }
}
