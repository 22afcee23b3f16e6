/*
 * Queues review reports on disk. save wraps a snapshot with its token and ids, encrypts it under a
 * Keystore AES key, writes one file per patient and session, and schedules a job.
 * PicoReportUploadJob later calls flush, which decrypts each queued file, submits it through
 * PicoMonitorClient and deletes it on success. flush returns whether anything is left, so the job
 * can be retried. The same key also encrypts the password that G stores, and save, key and flush
 * are synchronized on the class.
 */
package com.prirono.bio2.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.prirono.bio2.network.PicoMonitorClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stores report snapshots encrypted with an Android Keystore key and uploads them by a scheduled job. */
public final class PicoReportQueue {
    /**
     * Keystore alias; under a different alias a new key is generated, and files or passwords
     * encrypted with the old key no longer decrypt.
     */
    private static final String KEY = "pico-report-queue-v1";
    /**
     * Fixed job id, so each schedule call replaces a pending job instead of adding another.
     */
    private static final int JOB = 17031;
    private PicoReportQueue() {}

    private static File folder(Context c) {
        // Kept in the no-backup directory. A folder that cannot be created becomes an
        // IllegalStateException, which save catches but resume and flush do not.
        File f = new File(c.getNoBackupFilesDir(), "pico-reports-v1");
        if (!f.exists() && !f.mkdirs()) throw new IllegalStateException("report_queue_unavailable");
        return f;
    }

    static synchronized SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with a null parameter before use; the key is
        // generated on the first call and its material stays in the Keystore.
        ks.load(null);
        if (!ks.containsAlias(KEY)) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey(KEY, null);
    }

    public static synchronized void save(Context c, int patient, int session, String token, JSONObject snapshot) {
        // Invalid input is dropped without logging: both ids must be positive and the token
        // exactly 64 lowercase hexadecimal characters.
        if (patient <= 0 || session <= 0 || token == null || !token.matches("[a-f0-9]{64}")) return;
        try {
            File out = new File(folder(c), patient + "-" + session + ".bin");
            // A report already queued for this patient and session is kept as it is; only the job
            // is scheduled again.
            if (out.exists()) {
                schedule(c);
                return;
            }
            byte[] plain = new JSONObject()
                    .put("token", token)
                    .put("patient_number", patient)
                    .put("session_number", session)
                    .put("snapshot", snapshot)
                    .toString().getBytes("UTF-8");
            // Caps the plaintext at 65536 bytes; with the 12-byte IV and 16-byte tag the largest
            // file is 65564 bytes, within the 65600-byte limit of flush.
            if (plain.length > 65536) throw new IOException("report_too_large");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(plain);
            // Writing to .tmp, syncing, then renaming means a half-written file never carries the
            // .bin name that flush and resume look for.
            File temp = new File(out.getPath() + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                // IV first, then ciphertext with its tag: the layout flush reads back.
                stream.write(cipher.getIV());
                stream.write(encrypted);
                stream.getFD().sync();
            }
            if (!temp.renameTo(out)) throw new IOException("report_queue_commit_failed");
            schedule(c);
        } catch (Exception e) {
            Log.e("PicoReportQueue", "Report could not be queued: " + e.getClass().getSimpleName());
        }
    }

    static void schedule(Context c) {
        JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // The 30-second exponential backoff applies when the job finishes asking for a reschedule;
        // any network type is enough for it to run.
        scheduler.schedule(new JobInfo.Builder(JOB,
                new ComponentName(c, PicoReportUploadJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    /** Schedules the upload job when queued reports are pending. */
    public static void resume(Context c) {
        // listFiles returns null if the folder cannot be listed, which is treated as nothing
        // pending.
        File[] pending = folder(c).listFiles((dir, name) -> name.endsWith(".bin"));
        if (pending != null && pending.length > 0) schedule(c);
    }

    static synchronized boolean flush(Context c) {
        File[] files = folder(c).listFiles((dir, name) -> name.endsWith(".bin"));
        if (files == null) return false;
        boolean remaining = false;
        for (File file : files) {
            try {
                // A report holds at least the 12-byte IV and the 16-byte GCM tag;
                // reject anomalous files before allocating the array.
                if (file.length() < 12L + 16L
                        || file.length() > 65600L) {
                    throw new IOException("invalid_queue_file");
                }
                // The checks above keep the length within int range before the array is allocated.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                    input.readFully(data);
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(),
                        new GCMParameterSpec(128, data, 0, 12));
                String body = new String(cipher.doFinal(data, 12, data.length - 12), "UTF-8");
                // The file is deleted only after submitReview reports success; a failed submit or
                // delete leaves it in place for the next run.
                if (!PicoMonitorClient.submitReview(body) || !file.delete()) remaining = true;
            } catch (Exception e) {
                remaining = true;
                Log.w("PicoReportQueue", "Report pending: " + e.getClass().getSimpleName());
            }
        }
        // PicoReportUploadJob passes this value to jobFinished, so true asks JobScheduler for a
        // retry.
        return remaining;
    }
}
