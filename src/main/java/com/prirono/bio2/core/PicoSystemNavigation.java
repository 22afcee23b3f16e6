/*
 * Records whether the app has left for the system Home screen or Wi-Fi settings, using two flags
 * in a shared-preferences file opened with MODE_MULTI_PROCESS, and suspends or restores automatic
 * restarts through PicoRestartCoordinator to match. A Home-key receiver, registered only outside
 * the ":restart" and ":report" processes, calls openHome. openHome latches Home, sends a full-exit
 * broadcast and asks PicoRestartService to tear down the current pid, or shows the launcher itself
 * if that request fails. When an activity comes back, confirmUserReturn clears the away flag
 * unless Home is latched. Only launchFromApps clears the latch.
 */
package com.prirono.bio2.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PicoSystemNavigation {
    private static final String PREFS = "pico_system_navigation";
    private static final String HOME = "home_latched";
    private static final String AWAY = "away";
    /**
     * Per-process guard that lets a burst of Home-key broadcasts start teardown once; only
     * launchFromApps or a failed service start clears it.
     */
    private static final AtomicBoolean homeExitRequested = new AtomicBoolean();
    public interface OnReturn { void onSystemNavigationReturned(); }
    private PicoSystemNavigation() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static boolean isHomeLatched(Context context) {
        return prefs(context).getBoolean(HOME, false);
    }

    public static boolean isAway(Context context) {
        return prefs(context).getBoolean(AWAY, false);
    }

    public static void leave(Context context) {
        // commit() writes synchronously, so the flag is stored before restarts are suspended.
        prefs(context).edit().putBoolean(AWAY, true).commit();
        PicoRestartCoordinator.suspendForSystem(context);
        Log.i("PicoSystemNavigation", "System Home/settings departure; "
                + "automatic restart suspended");
    }

    private static void resume(Context context) {
        // Returns early when not away, so systemNavigationReturned is signalled only after a
        // recorded departure.
        if (!isAway(context)) return;
        prefs(context).edit().putBoolean(AWAY, false).commit();
        PicoRestartCoordinator.systemNavigationReturned();
        Log.i("PicoSystemNavigation", "Application resumed by user; "
                + "normal restart behavior restored");
    }

    public static void confirmUserReturn(Activity activity) {
        // While Home is latched, a returning activity leaves both flags as they are.
        if (isHomeLatched(activity)) return;
        // Read before resume clears the flag, so the callback fires only on the first return after
        // a departure.
        boolean wasAway = isAway(activity);
        resume(activity);
        if (wasAway && activity instanceof OnReturn) {
            ((OnReturn) activity).onSystemNavigationReturned();
        }
    }

    public static void launchFromApps(Activity activity) {
        // Clears the latch, the away flag and the guard, so a later Home press can latch again.
        prefs(activity).edit().putBoolean(HOME, false).putBoolean(AWAY, false).commit();
        homeExitRequested.set(false);
        PicoRestartCoordinator.systemNavigationReturned();
        PicoRestartCoordinator.suspendForSystem(activity);
    }

    public static void openHome(Context context) {
        // Only the caller that flips the guard from false to true continues.
        if (!homeExitRequested.compareAndSet(false, true)) return;
        // Sets both flags, so confirmUserReturn ignores activity returns until launchFromApps
        // runs.
        prefs(context).edit().putBoolean(HOME, true).putBoolean(AWAY, true).commit();
        PicoRestartCoordinator.suspendForSystem(context);
        Log.i("PicoSystemNavigation",
                "Home latched; tearing down app before system launcher");
        // setPackage limits delivery to receivers in this app's own package.
        context.sendBroadcast(new Intent("com.prirono.bio2.action.VR_FULL_EXIT")
                .setPackage(context.getPackageName())
                .putExtra("reason", "system_home"));
        try {
            // Passes this process's pid as "old_pid" to the service, with the "system_home" extra
            // set to true.
            context.startService(new Intent(context, PicoRestartService.class)
                    .putExtra("system_home", true)
                    .putExtra("old_pid", Process.myPid()));
        } catch (RuntimeException exception) {
            // Resets the guard so a later Home press can try again, then opens the launcher
            // directly instead.
            homeExitRequested.set(false);
            Log.e("PicoSystemNavigation", "Unable to schedule Home teardown",
                    exception);
            showSystemHome(context);
        }
    }

    /**
     * Any failure to start the launcher is only logged.
     */
    static void showSystemHome(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .putExtra("android.intent.extra.FROM_HOME_KEY", true));
        } catch (RuntimeException exception) {
            Log.e("PicoSystemNavigation", "System Home unavailable", exception);
        }
    }

    /**
     * With wifiSettings false this takes the Home path; with true it marks the app away and opens
     * Wi-Fi settings in a new task.
     */
    public static void open(Activity activity, boolean wifiSettings) {
        if (!wifiSettings) {
            openHome(activity);
            return;
        }
        leave(activity);
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException exception) {
            // Undoes leave when settings cannot be opened, clearing the away flag and restoring
            // restart behavior.
            resume(activity);
            Log.w("PicoSystemNavigation", "System navigation unavailable", exception);
        }
    }

    public static void install(Application application) {
        ActivityManager activityManager = (ActivityManager) application
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager == null
                ? null : activityManager.getRunningAppProcesses();
        // Helper processes do not listen for the Home key.
        if (processes != null) {
            // Looks for this pid in the running-process list. If the list is null, the receiver is
            // registered anyway.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()
                        && (process.processName.endsWith(
                                ":restart")
                                || process.processName.endsWith(
                                        ":report"))) return;
            }
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Only ACTION_CLOSE_SYSTEM_DIALOGS broadcasts whose "reason" extra is "homekey"
                // trigger openHome; every other reason is ignored.
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    openHome(context);
                }
            }
        };
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }
}
