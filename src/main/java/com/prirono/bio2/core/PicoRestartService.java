/*
 * Runs the restart work through delayed steps on a main-looper Handler. A plain start waits 1.2
 * seconds, finishes the app's tasks, kills old_pid, polls until that pid is gone, then launches
 * login up to three times until an ack start arrives. A start with system_home instead latches a
 * Home departure, kills old_pid and opens the system Home. Each path ends in stopSelf, and
 * onDestroy drops every pending step.
 */
package com.prirono.bio2.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public final class PicoRestartService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts login launches over the life of this service instance and is never reset.
     */
    private int launchAttempts;
    /**
     * True once a restart or Home sequence is underway, which turns later plain starts, such as
     * the fallback alarm's, into no-ops.
     */
    private boolean running;
    private boolean homeDeparture;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (homeDeparture) {
            // Once a Home departure is latched, ignore any further start requests.
            return START_NOT_STICKY;
        }
        if (intent != null && intent.getBooleanExtra("system_home", false)) {
            // An intentional Home departure is not treated as a restart.
            homeDeparture = true;
            // Drops any pending restart steps so the Home sequence replaces them.
            handler.removeCallbacksAndMessages(null);
            running = true;
            int oldPid = intent.getIntExtra("old_pid", -1);
            // A missing pid, or one equal to this process's own, would make killProcess end the
            // worker itself, so the worker stops instead.
            if (oldPid <= 0 || oldPid == android.os.Process.myPid()) { stopSelf(); return START_NOT_STICKY; }
            handler.postDelayed(() -> {
                // Checks the latch again after the delay; if it was released in the meantime,
                // nothing is killed.
                if (!PicoSystemNavigation.isHomeLatched(this)) { stopSelf(); return; }
                android.app.ActivityManager activityManager =
                        (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    for (android.app.ActivityManager.AppTask task : activityManager.getAppTasks()) {
                        try { task.finishAndRemoveTask(); }
                        catch (RuntimeException ignored) { Log.w("PicoRestart", "Home task cleanup failed", ignored); }
                    }
                }
                android.os.Process.killProcess(oldPid);
                Log.i("PicoSystemNavigation", "Old app stopped; opening native system Home");
                handler.postDelayed(() -> {
                    if (PicoSystemNavigation.isHomeLatched(this)) PicoSystemNavigation.showSystemHome(this);
                    stopSelf();
                }, 1_000L);
            }, 1_200L);
            return START_NOT_STICKY;
        }
        if (PicoSystemNavigation.isAway(this)) {
            handler.removeCallbacksAndMessages(null); stopSelf(); return START_NOT_STICKY;
        }
        // The ack from loginStarted cancels the pending launches and the timeout, ending the
        // worker.
        if (intent != null && intent.getBooleanExtra("ack", false)) {
            Log.i("PicoRestart", "Fresh login confirmed by worker");
            handler.removeCallbacksAndMessages(null);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Checked after the ack branch so that an ack still stops a running worker.
        if (running) return START_NOT_STICKY;
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        int oldPid = intent.getIntExtra("old_pid", -1);
        if (oldPid <= 0 || oldPid == android.os.Process.myPid()) { stopSelf(); return START_NOT_STICKY; }
        running = true;
        Log.i("PicoRestart", "Restart worker active; old pid=" + oldPid);

        handler.postDelayed(() -> {
            if (PicoSystemNavigation.isAway(this)) { stopSelf(); return; }
            // Remove the app's tasks, then kill the old process.
            android.app.ActivityManager activityManager =
                    (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                for (android.app.ActivityManager.AppTask task : activityManager.getAppTasks()) {
                    try { task.finishAndRemoveTask(); } catch (RuntimeException removeError) {
                        Log.w("PicoRestart", "Task removal failed", removeError);
                    }
                }
            }
            android.os.Process.killProcess(oldPid);
            Log.i("PicoRestart", "Old application process terminated");
            waitForOldProcess(oldPid, 0);
        }, 1_200L);
        return START_NOT_STICKY;
    }

    /**
     * Polls the running process list every 100 ms while old_pid is still listed, for at most 30
     * further checks, then waits one more second before launchLogin. If the list is unavailable,
     * the pid is treated as gone.
     */
    private void waitForOldProcess(int oldPid, int waitAttempts) {
        android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean alive = false;
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo process :
                    activityManager.getRunningAppProcesses()) {
                if (process.pid == oldPid) alive = true;
            }
        }
        if (alive && waitAttempts < 30) {
            // Bounded to about 3 seconds.
            handler.postDelayed(() -> waitForOldProcess(oldPid, waitAttempts + 1), 100L);
            return;
        }
        handler.postDelayed(this::launchLogin, 1_000L);
    }

    /**
     * Attempts are 2.5 seconds apart, at t, t+2.5 s and t+5 s, and the worker stops at t+7.5 s
     * unless an ack arrived first. A failed startActivity still counts as an attempt.
     */
    private void launchLogin() {
        if (PicoSystemNavigation.isAway(this)) { handler.removeCallbacksAndMessages(null); stopSelf(); return; }
        launchAttempts++;
        try {
            startActivity(PicoRestartCoordinator.loginIntent(this));
            Log.i("PicoRestart", "Fresh login launch sent; awaiting acknowledgement attempt=" + launchAttempts);
        } catch (RuntimeException error) {
            Log.e("PicoRestart", "Direct launch failed", error);
        }

        if (launchAttempts < 3) {
            // Do not stop here; keep retrying until the login's acknowledgement arrives.
            handler.postDelayed(this::launchLogin, 2_500L);
        } else {
            handler.postDelayed(() -> {
                Log.e("PicoRestart", "Login acknowledgement timed out");
                stopSelf();
            }, 2_500L);
        }
    }

    /**
     * Removing the callbacks here keeps any queued kill, launch or Home step from running after
     * the service stops.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
