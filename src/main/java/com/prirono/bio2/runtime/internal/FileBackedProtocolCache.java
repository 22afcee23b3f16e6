/*
 * Stores one cache entry per key as a Java properties file inside a root directory and reads it
 * back. save flattens each entry field into string properties, turning null text into empty text
 * and hex-encoding the payload JSON. load reverses this by mapping empty text back to null or 0
 * and decoding the hex. Each key maps to a file name by replacing unsafe characters, and all
 * public methods are synchronized on the cache, so reads, writes and deletes do not interleave.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.RuntimeCacheEntry;
import com.prirono.bio2.runtime.service.ProtocolCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

import timber.log.Timber;

/** File-backed runtime cache. */
public final class FileBackedProtocolCache implements ProtocolCache {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final File rootDirectory;

    public FileBackedProtocolCache(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @Override
    public synchronized RuntimeCacheEntry load(String cacheKey) throws IOException {
        final File file = fileFor(cacheKey);
        // A missing file is a cache miss and yields null instead of an exception.
        if (!file.exists()) {
            Timber.d("Runtime cache miss: key=%s", cacheKey);
            return null;
        }

        final Properties properties = new Properties();
        final FileInputStream input = new FileInputStream(file);
        try {
            properties.load(input);
        } finally {
            input.close();
        }

        // cacheKey is read without emptyToNull, so a key saved as null comes back as empty text,
        // while the other text fields come back as null when empty; missing or empty timestamps
        // load as 0, and an empty payload loads as empty text.
        final RuntimeCacheEntry entry = new RuntimeCacheEntry(
            properties.getProperty("cacheKey"),
                parseInteger(properties.getProperty("patientNumber")),
            emptyToNull(properties.getProperty("sessionId")),
            emptyToNull(properties.getProperty("payloadVersion")),
            RuntimeCacheEntry.PayloadType.valueOf(properties.getProperty("payloadType")),
            parseLong(properties.getProperty("storedAtMs")),
            parseLong(properties.getProperty("expiresAtMs")),
            decode(properties.getProperty("payloadJson")),
            emptyToNull(properties.getProperty("sourceEtagOrCursor"))
        );
        Timber.d("Runtime cache hit: key=%s", cacheKey);
        return entry;
    }

    @Override
    public synchronized void save(RuntimeCacheEntry entry) throws IOException {
        ensureDirectory();

        final Properties properties = new Properties();
        // Null text fields are written as empty strings because Properties rejects null values;
        // load maps them back.
        properties.setProperty("cacheKey", nonNull(entry.getCacheKey()));
        properties.setProperty(
            "patientNumber",
            entry.getPatientNumber() == null ? "" : String.valueOf(entry.getPatientNumber())
        );
        properties.setProperty("sessionId", nonNull(entry.getSessionId()));
        properties.setProperty("payloadVersion", nonNull(entry.getPayloadVersion()));
        properties.setProperty("payloadType", entry.getPayloadType().name());
        properties.setProperty("storedAtMs", String.valueOf(entry.getStoredAtMs()));
        properties.setProperty("expiresAtMs", String.valueOf(entry.getExpiresAtMs()));
        // The payload is stored as lowercase hex, so its value holds only the digits 0-9 and
        // letters a-f and needs no escaping in the properties file.
        properties.setProperty("payloadJson", encode(entry.getPayloadJson()));
        properties.setProperty("sourceEtagOrCursor", nonNull(entry.getSourceEtagOrCursor()));

        // FileOutputStream without append replaces any earlier file for this key.
        final FileOutputStream output = new FileOutputStream(fileFor(entry.getCacheKey()));
        try {
            properties.store(output, "runtime-cache-entry");
        } finally {
            output.close();
        }
        Timber.d("Runtime cache save: key=%s", entry.getCacheKey());
    }

    @Override
    public synchronized boolean exists(String cacheKey) {
        return fileFor(cacheKey).exists();
    }

    @Override
    public synchronized void remove(String cacheKey) throws IOException {
        final File file = fileFor(cacheKey);
        // Removing an absent key does nothing; only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete cache entry: " + cacheKey);
        }
    }

    private void ensureDirectory() throws IOException {
        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            throw new IOException("Unable to create cache directory: " + rootDirectory);
        }
    }

    private File fileFor(String cacheKey) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "a/b" maps to a_b.properties inside the root directory; "a/b" and "a:b"
        // resolve to that same file, and a null key uses null.properties.
        final String sanitized = cacheKey == null ? "null" : cacheKey.replaceAll("[^a-zA-Z0-9._-]", "_");
        return new File(rootDirectory, sanitized + ".properties");
    }

    private static Integer parseInteger(String value) {
        // Empty or missing text means no number was saved, matching the empty string save writes
        // for a null patient number.
        if (value == null || value.length() == 0) {
            return null;
        }
        return Integer.valueOf(value);
    }

    private static long parseLong(String value) {
        if (value == null || value.length() == 0) {
            // Missing or empty text yields 0.
            return 0L;
        }
        return Long.parseLong(value);
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }

        // Each UTF-8 byte becomes two hex digits, and masking with 0xFF keeps every byte in
        // 0..255; for example, "Hi" gives bytes 0x48 0x69 and the text 4869.
        final byte[] bytes = value.getBytes(UTF_8);
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) {
            builder.append(String.format("%02x", current & 0xFF));
        }
        return builder.toString();
    }

    private static String decode(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }

        // Each pair of hex digits becomes one byte, reversing encode; empty text decodes to an
        // empty string, so a payload saved as null loads as empty text.
        final byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < value.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(value.substring(i, i + 2), 16);
        }

        return new String(bytes, UTF_8);
    }
}
