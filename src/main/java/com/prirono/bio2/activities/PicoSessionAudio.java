/*
 * Follows a server-supplied media address during a VR session and plays it as extra audio, or
 * exposes it through videoAddress when it is a video. A worker thread polls the supplier every 500
 * ms while resumed; a new address is classified by PicoAudioUrl and either recorded as the video
 * address or loaded into a MediaPlayer at the user's volume. Audio starts only when the activity
 * is resumed, the first video frame is reported, the player is prepared and it has not completed.
 * Player work runs on the worker thread, whose looper also gets the player's callbacks because it
 * creates the player, and state records each step as a string.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import com.prirono.bio2.R;

import java.util.function.Supplier;

/** Plays the server-provided session audio alongside the VR movie. */
final class PicoSessionAudio implements AutoCloseable {
    private final Activity activity;
    private final Supplier<String> source;
    /**
     * When false, the first poll returns without rescheduling and state stays DISABLED.
     */
    private final boolean additionalEnabled;
    private final boolean controlledVideoEnabled;
    private final float additionalVolume;
    private final HandlerThread thread = new HandlerThread("PicoSessionAudio");
    private final Handler worker;
    private MediaPlayer player;
    /**
     * Last trimmed address given to load; any difference from the supplier triggers a reload.
     */
    private String observed = "";
    private volatile boolean closed;
    private volatile boolean resumed;
    private volatile boolean videoReady;
    private boolean prepared;
    private boolean completed;
    private volatile String state = "WAITING";
    private volatile String videoAddress = "";

    PicoSessionAudio(Activity activity, Supplier<String> source) {
        this.activity = activity;
        this.source = source;
        SharedPreferences settings =
                activity.getSharedPreferences("pico_presentation", Activity.MODE_PRIVATE);
        additionalEnabled = settings.getBoolean("additional_content", true);
        controlledVideoEnabled = settings.getBoolean("controlled_video", true);
        // Clamped to 0..10, so 14 plays as 10; the default 6 gives 10^(-0.8), about 0.16.
        int volume = Math.max(0, Math.min(10, settings.getInt("additional_content_volume", 6)));
        // 0 is silent, 10 is full volume; each step below 10 lowers the gain by 4 dB.
        additionalVolume = volume == 0 ? 0f : (float) Math.pow(10, (volume - 10) * 0.2);
        if (!additionalEnabled) state = "DISABLED";
        thread.start();
        worker = new Handler(thread.getLooper());
        // Polling starts at once but loads nothing until setResumed(true).
        worker.post(poll);
    }

    void setResumed(boolean value) {
        // Written before the post so polls and playWhenReady see it at once; pausing then runs on
        // the worker and skips unprepared or completed players.
        resumed = value;
        if (closed) return;
        worker.post(() -> {
            if (closed) return;
            if (value) playWhenReady();
            else if (player != null && prepared && !completed) try {
                if (player.isPlaying()) {
                    player.pause();
                    state = "PAUSED";
                }
            } catch (RuntimeException failed) { fail(player); }
        });
    }

    void videoFrameReady() {
        videoReady = true;
        // Audio never starts before this first frame is reported.
        if (!closed) worker.post(this::playWhenReady);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (closed || !additionalEnabled) return;
            if (resumed) {
                String current = source.get();
                current = current == null ? "" : current.trim();
                // A null supplier value counts as empty, which releases the player and returns to
                // WAITING.
                if (!current.equals(observed)) load(current);
            }
            if (!closed) worker.postDelayed(this, 500);
        }
    };

    private void load(String uri) {
        observed = uri;
        videoAddress = "";
        // The old player is released before anything else, so any address change stops the old
        // audio.
        release();
        if (uri.isEmpty()) {
            state = "WAITING";
            return;
        }
        state = "CHECKING";
        PicoAudioUrl.Kind kind = PicoAudioUrl.classify(uri);
        if (closed) return;
        String current = source.get();
        // If the supplier changed during classification this address is dropped; observed already
        // differs from the new value, so the next poll loads it.
        if (!uri.equals(current == null ? "" : current.trim())) return;
        if (kind == PicoAudioUrl.Kind.VIDEO) {
            // Video is never played here; it is only exposed through videoAddress when controlled
            // video is on.
            videoAddress = controlledVideoEnabled ? uri : "";
            state = controlledVideoEnabled ? "UNITY_VIDEO" : "VIDEO_DISABLED";
            return;
        }
        if (kind == PicoAudioUrl.Kind.AUDIO && additionalVolume == 0f) {
            state = "MUTED";
            return;
        }
        if (kind != PicoAudioUrl.Kind.AUDIO) {
            state = "SKIPPED";
            Log.i("PicoSessionAudio", "Server URL is not recognized direct media");
            return;
        }
        try {
            MediaPlayer created = new MediaPlayer();
            player = created;
            state = "PREPARING";
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setVolume(additionalVolume, additionalVolume);
            player.setLooping(false);
            player.setOnPreparedListener(mediaPlayer -> {
                // Callbacks from a replaced player are ignored by comparing it with the current
                // one.
                if (closed || mediaPlayer != player) return;
                prepared = true;
                state = "READY";
                playWhenReady();
            });
            player.setOnCompletionListener(mediaPlayer -> {
                if (mediaPlayer == player) {
                    completed = true;
                    state = "COMPLETED";
                    Log.i("PicoSessionAudio", "Session audio completed");
                }
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (mediaPlayer == player) fail(mediaPlayer);
                return true;
            });
            player.setDataSource(uri);
            player.prepareAsync();
            // Allows 15 seconds to prepare; if this same player is still unprepared then, it is
            // failed and released.
            worker.postDelayed(() -> {
                if (!closed && player == created && !prepared) fail(created);
            }, 15000);
        } catch (Exception failed) {
            fail(player);
        }
    }

    private void playWhenReady() {
        // All conditions are rechecked because preparation, resume and the first frame may arrive
        // in any order.
        if (closed || !additionalEnabled || !resumed || !videoReady || !prepared || completed) return;
        if (player == null) return;
        try {
            if (!player.isPlaying()) {
                player.start();
                state = "PLAYING";
                Log.i("PicoSessionAudio", "Session audio playing alongside VR movie");
            }
        } catch (RuntimeException failed) { fail(player); }
    }

    private void fail(MediaPlayer failedPlayer) {
        // Errors from a player already replaced or released are ignored.
        if (failedPlayer != player) return;
        release();
        state = "FAILED";
        Log.w("PicoSessionAudio", "Session audio unavailable; movie continues");
        // The toast runs on the UI thread and only while open, resumed and not finishing.
        activity.runOnUiThread(() -> {
            if (!closed && resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                Toast.makeText(activity, R.string.pico_session_audio_failed,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void release() {
        MediaPlayer current = player;
        player = null;
        prepared = false;
        completed = false;
        if (current != null) {
            try {
                // Listeners are detached before release so a late callback cannot act on a
                // discarded player.
                current.setOnErrorListener(null);
                current.setOnPreparedListener(null);
                current.setOnCompletionListener(null);
                current.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    String state() { return state; }
    /** Empty means no current playable upstream video should be exposed to Unity. */
    String videoAddress() {
        String current = source.get();
        // Returns the stored address only while it equals the trimmed current supplier value, so a
        // stale address is hidden as soon as the server changes it, before the next poll.
        return !closed && additionalEnabled && controlledVideoEnabled && current != null
                && videoAddress.equals(current.trim()) ? videoAddress : "";
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        resumed = false;
        videoAddress = "";
        // Pending polls and timeouts are dropped; release and thread shutdown are queued on the
        // worker so they cannot race a task already running there.
        worker.removeCallbacksAndMessages(null);
        worker.post(() -> {
            release();
            state = "CLOSED";
            thread.quitSafely();
        });
    }
}
