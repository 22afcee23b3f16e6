/*
 * Hosts the Unity VR player in a full-screen, screen-on activity and exposes plain methods that
 * the player side can call for UI language, telemetry, training review and movie-startup signals.
 * A 30-second startup watchdog is armed in onCreate and onResume and cancelled on pause, on the
 * first video frame or on movie failure; if it fires with neither signal, it requests an app
 * restart. Exit requests from keys, back or broadcasts go through requestVrExit, which exits at
 * once when no review target is registered and otherwise only raises the review flag. Session
 * audio is created in onCreate, and first-frame or failure signals that arrived earlier are
 * replayed onto it right after creation.
 */
package com.prirono.bio2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoRestartCoordinator;
import com.prirono.bio2.core.PicoReviewAutoExit;
import com.prirono.bio2.core.PicoSystemNavigation;
import com.prirono.bio2.core.PicoTelemetrySession;
import com.prirono.bio2.core.PicoTrainingReviewSession;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class QuasaVexActivity extends UnityPlayerNativeActivityPico {

    /**
     * Lets onDestroy unregister the receiver only after onCreate registered it.
     */
    private boolean receiverRegistered;
    /**
     * Volatile because the synchronized movie callbacks write it and the UI thread and the
     * watchdog timer thread read it.
     */
    private volatile boolean firstFrame;
    private volatile boolean movieFailed;
    /**
     * Raised by requestVrExit when a review target exists; read back through
     * isTrainingReviewRequested.
     */
    private volatile boolean reviewRequested;
    /**
     * Null or empty means no review is pending, so requestVrExit exits straight away.
     */
    private volatile String reviewTarget;
    /**
     * Null until onCreate builds it; callers copy it to a local or null-check it first because it
     * can be read from several threads.
     */
    private volatile PicoSessionAudio sessionAudio;
    /**
     * elapsedRealtime taken at the very start of onCreate; movieFirstFrame logs the startup delay
     * against it.
     */
    private long movieLaunchStarted;
    /**
     * A cancelled Timer cannot be scheduled again, so armStartupWatchdog replaces it with a new
     * one each time; onPause sets it to null.
     */
    private Timer startupWatchdog;
    /**
     * Built around performVrExit, which it runs when the exit completes.
     */
    private final PicoReviewAutoExit reviewAutoExit =
            new PicoReviewAutoExit(this::performVrExit);

    public String getUiLanguage() {
        return AppLocaleManager.getSavedLanguage(this);
    }

    public boolean isHebrewUi() {
        return AppLocaleManager.isHebrew(this);
    }

    /**
     * The telemetry methods pass straight through to PicoTelemetrySession, tied together by the
     * handle that open returns.
     */
    public long openPicoTelemetry() {
        return PicoTelemetrySession.open();
    }

    public boolean isPicoTelemetryRunning(long handle) {
        return PicoTelemetrySession.running(handle);
    }

    public void submitPicoTelemetry(long handle, byte[] payload, long timestamp,
                                    int recordings, String state) {
        PicoTelemetrySession.submit(handle, payload, timestamp, recordings, state);
    }

    public boolean isTrainingReviewRequested() {
        return reviewRequested;
    }

    public void registerTrainingReviewTarget(String completionMethod) {
        reviewTarget = completionMethod;
    }

    /**
     * Synchronized with the watchdog task and the movie callbacks; it stops telemetry and startup
     * handling, captures the review JSON, announces the freeze, and starts the auto-exit before
     * returning the snapshot.
     */
    public synchronized String beginTrainingReview() {
        PicoTelemetrySession.stop();
        // Marking the movie as failed makes later armStartupWatchdog calls return early, keeps a
        // pending watchdog task from restarting, and makes onCreate close the audio if it is built
        // afterwards.
        movieFailed = true;
        if (startupWatchdog != null) {
            startupWatchdog.cancel();
            startupWatchdog = null;
        }
        if (sessionAudio != null) sessionAudio.close();
        final String snapshot = PicoTrainingReviewSession.json(this);
        // setPackage restricts delivery to this app's own receivers.
        runOnUiThread(() -> sendBroadcast(new Intent("com.prirono.bio2.action.FREEZE_REVIEW")
                .setPackage(getPackageName())));
        reviewAutoExit.start();
        return snapshot;
    }

    public String getSessionVideoUrl() {
        final PicoSessionAudio audio = sessionAudio;
        // Returns an empty string before onCreate has created the session audio.
        return audio == null ? "" : audio.videoAddress();
    }

    /**
     * TRAINING_REVIEW takes the same path as the back key, while VR_FULL_EXIT and
     * FORCE_CLOSE_UNITY close audio and request a restart; performVrExit itself broadcasts
     * VR_FULL_EXIT, so a completed exit also arrives here.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prirono.bio2.action.TRAINING_REVIEW".equals(intent.getAction())) {
                requestVrExit();
            } else if ("com.prirono.bio2.action.VR_FULL_EXIT".equals(intent.getAction())
                    || "com.prirono.bio2.action.FORCE_CLOSE_UNITY".equals(intent.getAction())) {
                restartAtLogin();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the logged delay includes the player's own startup.
        movieLaunchStarted = android.os.SystemClock.elapsedRealtime();
        Log.i("QuasaVexTiming", "VR host starting");
        // Armed before super.onCreate so the 30 s window also covers player initialization.
        armStartupWatchdog();
        super.onCreate(savedInstanceState);
        // Immersive sticky mode hides the status and navigation bars, which come back only briefly
        // on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Diagnostics only: the result is logged and does not affect startup.
        verifyOriginalMovieAccess();

        IntentFilter filter = new IntentFilter("com.prirono.bio2.action.VR_FULL_EXIT");
        filter.addAction("com.prirono.bio2.action.TRAINING_REVIEW");
        filter.addAction("com.prirono.bio2.action.FORCE_CLOSE_UNITY");
        // From API 33 the not-exported flag keeps broadcasts from other apps from reaching this
        // receiver; older versions lack that overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(exitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, filter);
        }
        receiverRegistered = true;
        // The lambda reads G.g_vr_url when the audio asks for it, not at construction.
        sessionAudio = new PicoSessionAudio(this, () -> G.g_vr_url);
        // Replays a first frame or failure that was reported before sessionAudio existed.
        if (firstFrame) sessionAudio.videoFrameReady();
        if (movieFailed) sessionAudio.close();
    }

    /**
     * Cancels the watchdog but keeps the reference; the audio is notified on the UI thread, where
     * it was created.
     */
    public synchronized void movieFirstFrame() {
        firstFrame = true;
        if (startupWatchdog != null) startupWatchdog.cancel();
        Log.i("QuasaVexTiming", "First video frame after "
                + (android.os.SystemClock.elapsedRealtime() - movieLaunchStarted) + " ms");
        runOnUiThread(() -> {
            if (sessionAudio != null) sessionAudio.videoFrameReady();
        });
    }

    /** A failed movie keeps the error screen available instead of restarting. */
    public synchronized void movieStartupFailed() {
        movieFailed = true;
        // Closing on the UI thread matches onCreate; if the audio is not yet built, onCreate sees
        // movieFailed and closes it then.
        runOnUiThread(() -> {
            if (sessionAudio != null) sessionAudio.close();
        });
        if (startupWatchdog != null) startupWatchdog.cancel();
        Log.w("QuasaVexTiming", "Movie failed; keeping error screen available instead of restarting");
    }

    /**
     * The task rechecks under the same lock that it is still the current timer and that neither
     * flag is set. For example, onCreate arms timer A and onResume replaces it with B; if A's task
     * was already running, startupWatchdog is B, so A does nothing.
     */
    private synchronized void armStartupWatchdog() {
        if (startupWatchdog != null) startupWatchdog.cancel();
        if (firstFrame || movieFailed) return;
        // A daemon timer does not keep the process alive on its own.
        Timer current = new Timer("QuasaVexStartup", true);
        startupWatchdog = current;
        current.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (QuasaVexActivity.this) {
                    if (startupWatchdog == current && !firstFrame && !movieFailed) {
                        PicoRestartCoordinator.request(getApplicationContext(),
                                "vr_first_frame_timeout");
                    }
                }
            }
        }, 30000L);
    }

    @Override
    protected void onResume() {
        // Re-armed on each resume because onPause drops the timer; it returns early once a first
        // frame or failure has been seen.
        armStartupWatchdog();
        super.onResume();
        if (sessionAudio != null) sessionAudio.setResumed(true);
    }

    @Override
    protected void onPause() {
        // Audio is paused before super.onPause, mirroring onResume, which resumes it after
        // super.onResume.
        if (sessionAudio != null) sessionAudio.setResumed(false);
        synchronized (this) {
            if (startupWatchdog != null) startupWatchdog.cancel();
            startupWatchdog = null;
        }
        super.onPause();
    }

    /** Logs whether the original movie files can be read. */
    private void verifyOriginalMovieAccess() {
        final String[] paths = {
                "/storage/emulated/0/Android/data/com.xrhealth.LowTouch/files/internal/345/360_GI_TheRiver.mp4",
                "/storage/emulated/0/Android/data/com.xrhealth.LowTouch/files/internal/362/360_Mountain.mp4"
        };
        for (int index = 0; index < paths.length; index++) {
            final File file = new File(paths[index]);
            try (FileInputStream stream = new FileInputStream(file)) {
                // read returns -1 on an empty file, so readable=false with bytes=0 means the file
                // opened but holds nothing.
                final boolean readable = stream.read() >= 0;
                Log.i("PicoOriginalMedia", "Original " + index
                        + " readable=" + readable + " bytes=" + file.length());
            } catch (IOException error) {
                Log.w("PicoOriginalMedia", "Original " + index + " read failed: "
                        + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * With a review target set, only the flag is raised and the exit waits for completeVrExit;
     * otherwise the exit completes immediately.
     */
    public void requestVrExit() {
        final String target = reviewTarget;
        if (target == null || target.isEmpty()) {
            completeVrExit();
        } else {
            reviewRequested = true;
        }
    }

    /**
     * Hands off to reviewAutoExit, which was built around performVrExit.
     */
    public void completeVrExit() {
        reviewAutoExit.finish();
    }

    /**
     * Does nothing while the system navigation reports the user away; otherwise it closes audio,
     * confirms the return, requests a restart, and broadcasts VR_FULL_EXIT on the UI thread.
     */
    private void performVrExit() {
        if (PicoSystemNavigation.isAway(this)) return;
        if (sessionAudio != null) sessionAudio.close();
        PicoSystemNavigation.confirmUserReturn(this);
        PicoRestartCoordinator.request(getApplicationContext(), "vr_exit");
        runOnUiThread(() -> sendBroadcast(new Intent("com.prirono.bio2.action.VR_FULL_EXIT")
                .setPackage(getPackageName())));
    }

    /**
     * Closing reviewAutoExit first keeps a pending auto-exit from firing after the user has gone
     * home.
     */
    public void openSystemHome() {
        reviewAutoExit.close();
        if (sessionAudio != null) sessionAudio.close();
        runOnUiThread(() -> PicoSystemNavigation.open(this, false));
    }

    @Override
    public void onBackPressed() {
        requestVrExit();
    }

    /**
     * Home, back, escape and the B button are consumed on both down and up, so neither the
     * framework nor the player sees them, and the action runs only on ACTION_UP: one press gives
     * one call.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (event.getAction() == KeyEvent.ACTION_UP) openSystemHome();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            if (event.getAction() == KeyEvent.ACTION_UP) requestVrExit();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Uses the activity as the context, while the watchdog and performVrExit pass the application
     * context.
     */
    private void restartAtLogin() {
        if (sessionAudio != null) sessionAudio.close();
        PicoRestartCoordinator.request(this, "vr_exit");
    }

    @Override
    protected void onDestroy() {
        // Stops the auto-exit and audio first so neither acts on a destroyed activity.
        reviewAutoExit.close();
        if (sessionAudio != null) sessionAudio.close();
        Timer current = startupWatchdog;
        if (current != null) current.cancel();
        // A configuration change recreates the activity, so a restart is requested only on a real
        // destroy.
        if (!isChangingConfigurations()) {
            PicoRestartCoordinator.request(this, "vr_activity_destroyed");
        }
        if (receiverRegistered) {
            unregisterReceiver(exitReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
