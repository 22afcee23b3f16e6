/*
 * Restarts the app into a fresh login process in two independent ways. request starts
 * PicoRestartService with the current pid, and it also arms an exact alarm that starts the same
 * service about five seconds later as a fallback. The static requested flag lets only one restart
 * proceed until systemNavigationReturned clears it. loginStarted, run by the relaunched login,
 * cancels the fallback alarm and any pending login launch, then acknowledges the worker.
 * suspendForSystem cancels the alarm and stops the worker when the user leaves for system screens.
 */
package com.prirono.bio2.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.prirono.bio2.activities.SignInActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PicoRestartCoordinator {
    /**
     * Set by the first accepted request and cleared only by systemNavigationReturned, so any later
     * request in the same process does nothing, even if the first one failed to start anything.
     */
    private static final AtomicBoolean requested = new AtomicBoolean();

    private PicoRestartCoordinator() {}

    /**
     * Builds the fallback service PendingIntent under request code 2401. PendingIntent matching
     * ignores extras, so the FLAG_NO_CREATE lookups in suspendForSystem and loginStarted find the
     * armed alarm even when run in a process whose pid differs from the stored old_pid.
     */
    private static android.app.PendingIntent pending(Context context, int flags) {
        return android.app.PendingIntent.getService(context, 2401,
                new Intent(context, PicoRestartService.class).putExtra("old_pid", android.os.Process.myPid())
                        .putExtra("reason", "restart_fallback"),
                android.app.PendingIntent.FLAG_IMMUTABLE | flags);
    }

    public static Intent loginIntent(Context context) {
        return new Intent(context, SignInActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                // FLAG_ACTIVITY_CLEAR_TASK forces a genuine task rebuild.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("pico_restart", true);
    }

    public static void request(Context context, String reason) {
        if (PicoSystemNavigation.isAway(context)) {
            Log.i("PicoRestart", "Restart suppressed while user is in system Home/settings: " + reason);
            return;
        }
        if (requested.compareAndSet(false, true)) {
            // Hold only the application Context.
            Context app = context.getApplicationContext();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            boolean armed = false;
            if (alarms != null) {
                try {
                    // The alarm is armed before startService so it still fires if the direct start
                    // fails. ELAPSED_REALTIME_WAKEUP lets it fire while the device sleeps, and
                    // loginStarted in the new login process cancels it.
                    alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 5_000L,
                            pending(app, PendingIntent.FLAG_CANCEL_CURRENT));
                    armed = true;
                    Log.i("PicoRestart", "Fallback launch armed");
                } catch (RuntimeException alarmError) {
                    Log.e("PicoRestart", "Unable to arm fallback", alarmError);
                }
            }
            try {
                app.startService(new Intent(app, PicoRestartService.class)
                        .putExtra("old_pid", android.os.Process.myPid())
                        .putExtra("reason", reason));
                Log.i("PicoRestart", "Independent restart requested: " + reason);
            } catch (RuntimeException serviceError) {
                Log.e("PicoRestart", "Restart service unavailable; using alarm fallback", serviceError);
                // If Android refuses startService and the alarm is armed, exit so it can relaunch
                // the app.
                if (armed) {
                    // Kills this process after 1.2 seconds on a separate thread, well before the
                    // alarm's five-second mark. The alarm then starts the worker in a new process
                    // whose pid differs from the old_pid it carries.
                    new Thread(() -> {
                        SystemClock.sleep(1_200L);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }, "PicoExitFallback").start();
                }
            }
        }
    }

    public static boolean isRequested() {
        return requested.get();
    }

    /**
     * Lets request run again after the user returns from system navigation.
     */
    static void systemNavigationReturned() {
        requested.set(false);
    }

    /**
     * Cancels the fallback alarm, if one exists, and stops the worker, so no restart happens while
     * the user is on system screens. It leaves requested unchanged.
     */
    static void suspendForSystem(Context context) {
        android.app.PendingIntent intent = pending(context, PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (intent != null) {
            if (alarms != null) alarms.cancel(intent);
            intent.cancel();
        }
        context.stopService(new Intent(context, PicoRestartService.class));
    }

    /**
     * Resumes the report and telemetry queues, logging and skipping any failure so that the
     * cancellations below still run. It then cancels both the fallback service alarm and any
     * login-activity PendingIntent under code 2401, so no second launch fires.
     */
    public static void loginStarted(Context context) {
        try { PicoReportQueue.resume(context); } catch (RuntimeException ignored) {
            Log.w("PicoReportQueue", "Pending reports unavailable");
        }
        try { PicoTelemetryQueue.resume(context); } catch (RuntimeException ignored) {
            Log.w("PicoTelemetry", "Pending archive unavailable");
        }
        android.app.PendingIntent fallback = pending(context, PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (fallback != null && alarms != null) {
            alarms.cancel(fallback);
            fallback.cancel();
        }
        // Also cancel a pending direct login launch.
        android.app.PendingIntent directLogin = android.app.PendingIntent.getActivity(context, 2401,
                loginIntent(context),
                PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE);
        if (directLogin != null && alarms != null) {
            alarms.cancel(directLogin);
            directLogin.cancel();
        }
        // Acknowledge only when the caller is a launch explicitly requested by this coordinator.
        if (context instanceof android.app.Activity
                && ((android.app.Activity) context).getIntent().getBooleanExtra("pico_restart", false)) {
            // loginIntent is what sets pico_restart, so only launches made by the worker send the
            // ack that ends its retry loop.
            try {
                context.startService(new Intent(context, PicoRestartService.class).putExtra("ack", true));
            } catch (RuntimeException ignored) {
                Log.w("PicoRestart", "Unable to acknowledge worker", ignored);
            }
        }
        Log.i("PicoRestart", "Fresh login process acknowledged pid=" + android.os.Process.myPid());
    }
}
