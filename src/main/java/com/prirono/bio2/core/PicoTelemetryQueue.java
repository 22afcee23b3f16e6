/*
 * Stores telemetry packets as encrypted files in the app's no-backup directory and later uploads
 * them in order over HTTPS. save encrypts each packet with an AES-GCM key kept in the Android
 * keystore and commits it atomically as a .pxt file named by stream and sequence. flush takes an
 * upload lock, decrypts files in name order, announces each stream once with a begin request,
 * posts each packet and deletes it once acknowledged. Files that can never upload are renamed to
 * .held, while other failures end the pass and report that a retry is needed. schedule and resume
 * arrange a background job that calls flush again.
 */
package com.prirono.bio2.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class PicoTelemetryQueue {
    /**
     * Keystore alias; key() creates the entry on first use and every later call reuses it for both
     * encryption and decryption.
     */
    private static final String KEY = "pico-telemetry-archive-v1";
    /**
     * Job id used both to schedule the retry job and to check whether one is already pending.
     */
    private static final int JOB = 17032;
    /**
     * One client shared by every request; the static block pins HTTP/1.1, sets timeouts and
     * disables redirects, so a redirect response reaches post as a non-200 status and fails.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Streams whose begin request was acknowledged in this process; it lives only in memory, so
     * after a restart each stream is announced again before its next packet.
     */
    private static final Set<Long> begun = new HashSet<>();

    static {
        HTTP.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        HTTP.setConnectTimeout(10, TimeUnit.SECONDS);
        HTTP.setReadTimeout(15, TimeUnit.SECONDS);
        HTTP.setWriteTimeout(10, TimeUnit.SECONDS);
        HTTP.setFollowRedirects(false);
        HTTP.setFollowSslRedirects(false);
    }

    private PicoTelemetryQueue() {}

    /**
     * Returns the telemetry directory under no-backup storage, creating it when absent; if
     * creation fails it throws rather than returning an unusable path.
     */
    private static File folder(Context context) {
        File directory = new File(context.getNoBackupFilesDir(), "pico-telemetry-v1");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("telemetry_storage");
        }
        return directory;
    }

    /**
     * Returns the AES key, generating a GCM key with no padding under KEY if the alias is absent.
     * The method is synchronized within this process and also holds an exclusive lock on key.lock,
     * so two processes cannot both find the alias missing and generate competing keys.
     */
    private static synchronized SecretKey key(Context context) throws Exception {
        File lockFile = new File(folder(context), "key.lock");
        try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw");
             FileLock ignored = lock.getChannel().lock()) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded, with a null parameter, before any alias
            // lookup.
            store.load(null);
            if (!store.containsAlias(KEY)) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            return (SecretKey) store.getKey(KEY, null);
        }
    }

    /**
     * Encrypts one packet together with everything flush needs to upload it and commits it as
     * <stream>-<sequence>.pxt. It throws and writes nothing when stored .pxt and .held files
     * already exceed 64 MiB, or when a file for the same stream and sequence exists.
     */
    static void save(Context context, int patient, int session, String token,
                     String metadata, long stream, int sequence, byte[] packet) throws Exception {
        File directory = folder(context);
        long used = 0;
        File[] files = directory.listFiles((dir, name) ->
                name.endsWith(".pxt") || name.endsWith(".held"));
        if (files != null) for (File file : files) used += file.length();
        // The total is checked before this packet is added, so storage can end up above 64 MiB by
        // at most one packet; held files count toward it until removed.
        if (used > 64L * 1024L * 1024L) throw new IOException("telemetry_storage_limit");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Field order must match the reads in flush exactly; writeUTF writes a two-byte length
        // prefix and throws for strings whose encoding exceeds 65535 bytes.
        try (DataOutputStream stream2 = new DataOutputStream(payload)) {
            stream2.writeInt(patient);
            stream2.writeInt(session);
            stream2.writeUTF(token);
            stream2.writeUTF(metadata);
            stream2.writeLong(stream);
            stream2.writeInt(sequence);
            // The explicit length lets flush read exactly the packet and then confirm that nothing
            // follows it.
            stream2.writeInt(packet.length);
            stream2.write(packet);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one for each call; getIV below reads it
        // back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key(context));
        byte[] encrypted = cipher.doFinal(payload.toByteArray());
        // Zero-padding to fixed widths makes name order match numeric order for non-negative
        // values, e.g. stream 42, sequence 7 gives 0000000000000000042-0000000007.pxt, so the sort
        // in flush uploads each stream's packets in sequence.
        File output = new File(directory, String.format(Locale.US, "%019d-%010d.pxt", stream, sequence));
        // The .tmp suffix keeps a partly written file out of every listing, since listings only
        // match names ending in .pxt or .held.
        File temporary = new File(output.getPath() + ".tmp");
        if (output.exists()) throw new IOException("telemetry_local_sequence_conflict");
        // Archive layout: 12-byte GCM IV followed by the ciphertext.
        try (FileOutputStream file = new FileOutputStream(temporary)) {
            file.write(cipher.getIV());
            file.write(encrypted);
            // Syncing before the rename means the file only gets its .pxt name once its bytes are
            // on storage.
            file.getFD().sync();
        }
        // The rename is the commit point; only after it do flush and resume see the packet.
        if (!temporary.renameTo(output)) throw new IOException("telemetry_archive_commit");
    }

    /**
     * Sends one authenticated POST and returns the parsed acknowledgement. It throws unless the
     * status is 200, the body is at most 2048 characters and its accepted field is true; messages
     * start with telemetry_ so flush can classify them, and the body is closed in every case.
     */
    private static JSONObject post(String endpoint, int patient, int session, String token,
                                   byte[] body, String type) throws Exception {
        Request request = new Request.Builder()
                .url("https://telemetry.example/TrainingMonitorPico/" + endpoint + ".ashx")
                .header("Authorization", "Bearer " + token)
                .header("X-Pico-Patient", Integer.toString(patient))
                .header("X-Pico-Session", Integer.toString(session))
                .post(RequestBody.create(MediaType.parse(type), body))
                .build();
        Response response = HTTP.newCall(request).execute();
        try {
            // The status goes into the message, e.g. 401 becomes telemetry_http_401, which flush
            // treats as permanent.
            if (response.code() != 200) throw new IOException("telemetry_http_" + response.code());
            String text = response.body().string();
            if (text.length() > 2048) throw new IOException("telemetry_ack_size");
            JSONObject ok = new JSONObject(text);
            if (!ok.optBoolean("accepted")) throw new IOException("telemetry_not_accepted");
            return ok;
        } finally {
            if (response.body() != null) response.body().close();
        }
    }

    /**
     * Uploads up to maximum archives in name order. Returns true when files remain, another flush
     * holds the lock, or the pass failed, so the caller reschedules; returns false when the queue
     * was empty or this pass drained it.
     */
    static boolean flush(Context context, int maximum) {
        File directory = folder(context);
        try {
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(directory, "upload.lock"), "rw")) {
                FileLock lock;
                // tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this process already does; both mean another
                // flush is running.
                try { lock = lockFile.getChannel().tryLock(); }
                catch (OverlappingFileLockException ignored) { return true; }
                if (lock == null) return true;
                try {
                    File[] files = directory.listFiles((dir, name) -> name.endsWith(".pxt"));
                    // Only .pxt files are listed, so held files are never retried here.
                    if (files == null || files.length == 0) return false;
                    Arrays.sort(files);
                    int sent = 0;
                    for (File file : files) {
                        // The cap is checked before each file, e.g. maximum 4 with six files
                        // uploads four and returns true, while exactly four files run the loop to
                        // its end and return false.
                        if (sent >= maximum) return true;
                        try {
                            // Size bounds are checked before the buffer is allocated; an
                            // out-of-range file fails with a telemetry_archive_ reason and is
                            // held.
                            if (file.length() < 29 || file.length() > 40_000) {
                                throw new IOException("telemetry_archive_size");
                            }
                            byte[] encrypted = new byte[(int) file.length()];
                            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                                input.readFully(encrypted);
                            }
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // The first 12 bytes are the IV written by save and the tag is 128
                            // bits; a wrong key or altered file makes doFinal throw
                            // AEADBadTagException, which is treated as permanent.
                            cipher.init(Cipher.DECRYPT_MODE, key(context),
                                    new GCMParameterSpec(128, encrypted, 0, 12));
                            byte[] plain = cipher.doFinal(encrypted, 12, encrypted.length - 12);
                            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(plain))) {
                                int patient = input.readInt();
                                int session = input.readInt();
                                String token = input.readUTF();
                                String metadata = input.readUTF();
                                long stream = input.readLong();
                                int sequence = input.readInt();
                                int length = input.readInt();
                                // The declared length is bounded before the record array is
                                // allocated; telemetry_packet_size is not among the permanent
                                // reasons, so it is rethrown and ends the pass.
                                if (length < 36 || length > 16_420) {
                                    throw new IOException("telemetry_packet_size");
                                }
                                byte[] record = new byte[length];
                                input.readFully(record);
                                // Any byte after the record means the plaintext does not follow
                                // save's layout.
                                if (input.read() != -1) throw new IOException("telemetry_archive_shape");
                                // The begin request posts the stream's metadata once per stream
                                // per process, and its acknowledgement must echo the stream as a
                                // decimal string before any packet of that stream is sent.
                                if (!begun.contains(stream)) {
                                    JSONObject ack = post("telemetry-begin", patient, session, token,
                                            metadata.getBytes("UTF-8"), "application/json; charset=utf-8");
                                    if (!Long.toString(stream).equals(ack.optString("stream"))) {
                                        throw new IOException("telemetry_stream_ack");
                                    }
                                    begun.add(stream);
                                }
                                // The file is only deleted once the acknowledgement names both
                                // this stream and this sequence; a missing sequence defaults to -1
                                // and fails the check.
                                JSONObject ack = post("telemetry", patient, session, token,
                                        record, "application/octet-stream");
                                if (!Long.toString(stream).equals(ack.optString("stream"))
                                        || ack.optLong("sequence", -1) != sequence) {
                                    throw new IOException("telemetry_packet_ack");
                                }
                            }
                            // Deletion marks the packet as delivered; if it fails, the
                            // telemetry_archive_ reason makes the handler hold the file.
                            if (!file.delete()) throw new IOException("telemetry_archive_cleanup");
                            sent++;
                            // Waits 250 ms between uploads, but not after the last one the cap
                            // allows.
                            if (sent < maximum) Thread.sleep(250);
                        } catch (Exception packetError) {
                            // Packets that can never succeed are set aside so the rest of the queue keeps moving.
                            String reason = packetError.getMessage();
                            // Permanent means a failed GCM check, any telemetry_archive_ reason,
                            // or HTTP 400, 401 or 409; anything else, such as a timeout or HTTP
                            // 500, is rethrown and ends the pass with the file kept for retry.
                            boolean permanent = packetError instanceof AEADBadTagException
                                    || (reason != null && (reason.startsWith("telemetry_archive_")
                                    || reason.equals("telemetry_http_400")
                                    || reason.equals("telemetry_http_401")
                                    || reason.equals("telemetry_http_409")));
                            if (!permanent) throw packetError;
                            // The .held suffix removes the file from later flush listings, while
                            // save still counts it toward the storage limit.
                            if (!file.renameTo(new File(file.getPath() + ".held"))) {
                                throw new IOException("telemetry_quarantine");
                            }
                            android.util.Log.e("PicoTelemetry",
                                    "Encrypted packet retained for reconciliation; continuing other streams");
                        }
                    }
                    // Every listed file was uploaded or held, so this pass reports nothing
                    // pending.
                    return false;
                } finally {
                    lock.release();
                }
            }
        } catch (Exception error) {
            String reason = error.getMessage();
            // Only reasons in the telemetry_ code form are logged unchanged; any other message is
            // replaced by a fixed label, so arbitrary exception text is not logged.
            if (reason == null || !reason.matches("telemetry_[a-z_0-9]+")) {
                reason = "shutdown".equals(reason) ? "connection_shutdown" : "transport_or_storage";
            }
            android.util.Log.w("PicoTelemetry",
                    "Upload pending: " + error.getClass().getSimpleName() + " reason=" + reason);
            // Any failure reports pending work so the caller schedules a retry.
            return true;
        }
    }

    /**
     * Schedules the upload job unless one with this id is pending, with a first delay of 1000 to
     * 3999 ms, any network, and exponential backoff from 30 s when the job asks to be rescheduled.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null && scheduler.getPendingJob(JOB) == null) {
            scheduler.schedule(new JobInfo.Builder(JOB,
                    new ComponentName(context, PicoTelemetryUploadJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1000 + new SecureRandom().nextInt(3000))
                    .setBackoffCriteria(TimeUnit.SECONDS.toMillis(30),
                            JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        }
    }

    /**
     * Schedules an upload only when at least one .pxt archive exists; held files alone do not
     * trigger one.
     */
    public static void resume(Context context) {
        File[] files = folder(context).listFiles((dir, name) -> name.endsWith(".pxt"));
        if (files != null && files.length > 0) schedule(context);
    }
}
