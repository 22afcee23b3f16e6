/*
 * Scrolls a view from controller joystick input while the owning activity is resumed. Lifecycle
 * events drive it: resume binds the controller service and starts a worker thread that polls every
 * 50 ms, pause tears both down, and destroy closes it for good. Each poll keeps the strongest
 * vertical axis across controller ids 0 and 1, stores it in latestAxis and queues at most one
 * main-thread task, which scrolls the target through apply. A generation counter, bumped by every
 * start and stop, lets queued polls and UI tasks from an earlier run see that they are stale and
 * exit.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

import java.util.concurrent.atomic.AtomicBoolean;

final class PicoNativeJoystick implements LifecycleEventObserver, AutoCloseable {
    private final Activity activity;
    private final View target;
    private final Lifecycle lifecycle;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True while a UI task is queued, so the main thread never collects one task per 50 ms poll
     * when it falls behind.
     */
    private final AtomicBoolean uiPending = new AtomicBoolean();
    private HandlerThread thread;
    private Handler worker;
    private volatile CVControllerAIDLService service;
    private boolean bound, closed;
    /**
     * Incremented by start and stop; tasks compare their captured ticket with it to learn whether
     * their run has ended.
     */
    private volatile int generation;
    private long lastAndroidEvent;
    /**
     * Written by the worker and read when the UI task runs, so a delayed task applies the newest
     * sample rather than the one that queued it.
     */
    private volatile float latestAxis;
    private int lastDirection;

    private PicoNativeJoystick(Activity activity, View target) {
        this.activity = activity;
        this.target = target;
        // The activity must implement LifecycleOwner or this cast throws; once registered, a later
        // resume starts polling with no further calls.
        lifecycle = ((LifecycleOwner) activity).getLifecycle();
        lifecycle.addObserver(this);
    }

    static PicoNativeJoystick attach(Activity activity, View target) {
        return new PicoNativeJoystick(activity, target);
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) start();
        else if (event == Lifecycle.Event.ON_PAUSE) stop();
        else if (event == Lifecycle.Event.ON_DESTROY) close();
    }

    private void start() {
        // Does nothing after close or while a poll thread exists, so a repeated resume cannot
        // start a second thread.
        if (closed || thread != null) return;
        final int ticket = ++generation;
        thread = new HandlerThread("PicoMenuJoystick");
        thread.start();
        worker = new Handler(thread.getLooper());
        try {
            bound = activity.bindService(new Intent("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService")
                            .setPackage("com.quasavex.picovrlib.cvcontroller"),
                    connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException unavailable) {
            Log.w("PicoNativeJoystick", "Controller binding unavailable", unavailable);
        }
        // On failure the connection is still unbound, with errors ignored, and stop removes the
        // new thread; its generation bump retires this ticket, so no poll is posted.
        if (!bound) {
            try {
                activity.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
            stop();
            return;
        }
        final Handler pollWorker = worker;
        pollWorker.post(new Runnable() {
            @Override
            public void run() {
                if (ticket != generation) return;
                float selected = 0f;
                // An exception ends the scan with whatever was picked so far, 0 if nothing, which
                // scrolls nothing.
                try {
                    CVControllerAIDLService controllers = service;
                    if (controllers != null) for (int id = 0; id < 2; id++)
                        // State 1 means the controller is connected.
                        if (controllers.getControllerConnectionState(id) == 1) {
                            float value = PicoJoystickAxis.vertical(controllers.getControllerKeyEvent(id));
                            // Keeps the larger magnitude, so readings 0.3 and -0.7 select -0.7.
                            if (Math.abs(value) > Math.abs(selected)) selected = value;
                        }
                } catch (Exception ignored) {
                }
                // Checked again after the binder calls, since stop may have run meanwhile; a stale
                // run then neither publishes its axis nor reschedules.
                if (ticket != generation) return;
                latestAxis = selected;
                // Only the poll that flips the flag posts; the task clears it before applying, so
                // a sample arriving during the task queues a fresh one.
                if (uiPending.compareAndSet(false, true)) {
                    ui.post(() -> {
                        uiPending.set(false);
                        if (ticket == generation) apply(latestAxis);
                    });
                }
                if (ticket == generation) pollWorker.postDelayed(this, 50);
            }
        });
    }

    private void apply(float axis) {
        // Skips when the view is hidden or unfocused, the activity is going away,
        // PicoControllerScroll reports a repeat on the target, or an Android input arrived under
        // 160 ms ago.
        if (!target.isShown() || !target.hasWindowFocus() || activity.isFinishing() || activity.isDestroyed()
                || PicoControllerScroll.repeating(target)
                || SystemClock.uptimeMillis() - lastAndroidEvent < 160) return;
        int direction = axis > 0f ? 1 : axis < 0f ? -1 : 0;
        if (direction != lastDirection) lastDirection = direction;
        if (direction == 0 || !target.canScrollVertically(direction)) return;
        // Full deflection moves 28 dp: axis 0.5 at density 2 gives round(0.5 * 28 * 2) = 28 px.
        int pixels = Math.round(axis * 28f * target.getResources().getDisplayMetrics().density);
        // Lists scroll through scrollListBy, ScrollView and WebView through scrollBy; other view
        // types stay still.
        if (target instanceof ScrollView) target.scrollBy(0, pixels);
        else if (target instanceof AbsListView) ((AbsListView) target).scrollListBy(pixels);
        else if (target instanceof WebView) target.scrollBy(0, pixels);
    }

    /**
     * Records an Android input so apply holds joystick scrolling off for the next 160 ms.
     */
    void androidInput() {
        lastAndroidEvent = SystemClock.uptimeMillis();
    }

    private void stop() {
        // Bumping first makes queued polls and UI tasks from this run exit at their next check.
        generation++;
        service = null;
        lastDirection = 0;
        ui.removeCallbacksAndMessages(null);
        uiPending.set(false);
        latestAxis = 0f;
        if (worker != null) {
            worker.removeCallbacksAndMessages(null);
            worker = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        if (bound) {
            try {
                activity.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
            bound = false;
        }
    }

    @Override
    public void close() {
        // Setting closed before stop keeps any later resume from restarting polling.
        if (closed) return;
        closed = true;
        stop();
        PicoControllerScroll.detach(target, this);
        lifecycle.removeObserver(this);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // The stub is looked up by name and asInterface invoked reflectively; on failure
                // service stays null and polls read 0.
                Class<?> stub = Class.forName(
                        "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService$Stub");
                service = (CVControllerAIDLService) stub.getMethod("asInterface", IBinder.class)
                        .invoke(null, binder);
                Log.i("PicoNativeJoystick", "PICO controller service connected for native menu");
            } catch (Exception unavailable) {
                Log.w("PicoNativeJoystick", "SDK controller interface unavailable", unavailable);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Polls then read no controllers until the service connects again.
            service = null;
        }
    };
}
