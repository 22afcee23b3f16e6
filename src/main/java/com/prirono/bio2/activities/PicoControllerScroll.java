/*
 * Translates physical-controller input into vertical scrolling of a ScrollView, AbsListView or
 * WebView. Vertical key presses and joystick or gamepad motion start a per-view Repeat that
 * scrolls by a fixed pixel amount every 80 ms until the key is released, the stick returns to
 * rest, the view is hidden or unfocused, or it cannot scroll further, while explicit ACTION_SCROLL
 * events scroll once. attach registers a PicoNativeJoystick reader for a view, and each handled
 * key or motion calls that reader's androidInput. Both static maps are keyed weakly by view, so an
 * entry may be dropped once its view is otherwise unreachable.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Shared physical-controller scrolling for PICO web and native pages.
 * Vertical DPAD/page keys, joystick axes and scroll events are translated to
 * scroll motion.
 */
final class PicoControllerScroll {
    /**
     * Tick period of a Repeat, and also the duration passed to AbsListView.smoothScrollBy so one
     * animation roughly fills one tick.
     */
    private static final int REPEAT_INTERVAL_MS = 80;
    /**
     * At most one Repeat per view, created lazily by handleKey or handle and reused for later
     * presses.
     */
    private static final WeakHashMap<View, Repeat> repeats = new WeakHashMap<>();
    private static final WeakHashMap<View, PicoNativeJoystick> nativeReaders = new WeakHashMap<>();

    /**
     * Putting the new reader replaces any reader attached earlier for the same view.
     */
    static PicoNativeJoystick attach(Activity activity, View source) {
        PicoNativeJoystick reader = PicoNativeJoystick.attach(activity, source);
        nativeReaders.put(source, reader);
        return reader;
    }

    static void detach(View source, PicoNativeJoystick joystick) {
        // The identity check keeps a stale detach from removing a reader that was attached to the
        // same view later.
        if (nativeReaders.get(source) == joystick) nativeReaders.remove(source);
    }

    /**
     * Does nothing when no reader was attached for this view.
     */
    private static void androidInput(View source) {
        PicoNativeJoystick reader = nativeReaders.get(source);
        if (reader != null) reader.androidInput();
    }

    /**
     * Self-reposting scroll step; amount is pixels per tick and 0 means stopped, and the view is
     * held only weakly.
     */
    private static final class Repeat implements Runnable {
        private final WeakReference<View> target;
        private int amount;

        Repeat(View target) {
            this.target = new WeakReference<>(target);
        }

        void stop() {
            View view = target.get();
            // Clearing amount first makes repeating() report false even when the view has already
            // been collected.
            amount = 0;
            if (view != null) view.removeCallbacks(this);
        }

        void move(int delta) {
            View view = target.get();
            if (view == null) return;
            // Removing the pending callback before running keeps two tick chains from running at
            // once and doubling the speed.
            view.removeCallbacks(this);
            amount = delta;
            run();
        }

        @Override public void run() {
            View view = target.get();
            int direction = amount > 0 ? 1 : -1;
            // A zero amount also gives direction -1 here, but this check stops it anyway.
            if (view == null || amount == 0 || !view.isShown() || !view.hasWindowFocus() ||
                    !view.canScrollVertically(direction)) {
                stop();
                return;
            }
            if (view instanceof ScrollView) ((ScrollView) view).smoothScrollBy(0, amount);
            else if (view instanceof AbsListView)
                ((AbsListView) view).smoothScrollBy(amount, REPEAT_INTERVAL_MS);
            else if (view instanceof WebView) view.scrollBy(0, amount);
            // With the 80 ms period this is 12.5 steps per second; at density 2 a key press moves
            // 96 px per tick.
            view.postDelayed(this, REPEAT_INTERVAL_MS);
        }
    }

    static boolean repeating(View view) {
        Repeat repeat = repeats.get(view);
        return repeat != null && repeat.amount != 0;
    }

    /**
     * Ignores NaN, infinity and the 0.25 dead zone, clamps to [-1, 1] and scales to at most 48 dp:
     * at density 2, 0.5 gives 48 px, 3 is clamped to 1 and gives 96 px, and 0.2 gives 0.
     */
    static int scrollAmount(float vertical, float density) {
        if (Float.isNaN(vertical) || Float.isInfinite(vertical) || Math.abs(vertical) < 0.25f)
            return 0;
        float clamped = Math.max(-1f, Math.min(1f, vertical));
        int speedDp = 48;
        return Math.round(clamped * speedDp * density);
    }

    static void stop(View view) {
        Repeat repeat = repeats.get(view);
        if (repeat != null) repeat.stop();
    }

    /** @return true when the key was consumed as a vertical scroll direction */
    static boolean handleKey(KeyEvent event, View view) {
        int code = event.getKeyCode();
        int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ||
                code == KeyEvent.KEYCODE_PAGE_DOWN ? 1 :
                code == KeyEvent.KEYCODE_DPAD_UP ||
                        code == KeyEvent.KEYCODE_PAGE_UP ? -1 : 0;
        // Other keys, a null view or a hidden view pass through unconsumed.
        if (direction == 0 || view == null || !view.isShown()) return false;
        // Runs before the action checks, so the reader is notified on both press and release.
        androidInput(view);
        if (event.getAction() == KeyEvent.ACTION_UP) {
            stop(view);
            return true;
        }
        // Actions other than down and up are not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Only the first down starts the Repeat; system key repeats are consumed but ignored,
        // because Repeat posts its own ticks, e.g. density 1.5 gives 72 px per tick.
        if (event.getRepeatCount() == 0) {
            Repeat repeat = repeats.get(view);
            if (repeat == null) {
                repeat = new Repeat(view);
                repeats.put(view, repeat);
            }
            int stepDp = 48;
            repeat.move(Math.round(stepDp * view.getResources().getDisplayMetrics().density) *
                    direction);
        }
        return true;
    }

    static boolean handle(MotionEvent event, View view) {
        if (view == null || !view.isShown()) return false;
        boolean fromJoystick = event.isFromSource(InputDevice.SOURCE_JOYSTICK);
        boolean fromController = event.isFromSource(InputDevice.SOURCE_TOUCH_NAVIGATION) ||
                event.isFromSource(InputDevice.SOURCE_GAMEPAD);
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE &&
                event.getActionMasked() != MotionEvent.ACTION_SCROLL)
            return false;
        boolean explicitScroll = event.getActionMasked() == MotionEvent.ACTION_SCROLL;
        // MOVE events count only from a joystick, touch navigation or gamepad; ACTION_SCROLL is
        // accepted from any source.
        if (!explicitScroll && !fromJoystick && !fromController) return false;
        // VSCROLL is negated so that, as on AXIS_Y, a positive value scrolls down.
        float vertical = explicitScroll ? -event.getAxisValue(MotionEvent.AXIS_VSCROLL) :
                event.getAxisValue(MotionEvent.AXIS_Y);
        if (explicitScroll && vertical == 0f)
            vertical = -event.getAxisValue(MotionEvent.AXIS_SCROLL);
        // When the stick is inside the dead zone the hat's Y axis is used instead, so a gamepad
        // hat also scrolls.
        if (!explicitScroll && Math.abs(vertical) < 0.25f)
            vertical = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Dropping below the threshold (0.001 for scroll, 0.25 for stick) ends the repeat and
        // leaves the event unconsumed, so centring the stick stops scrolling.
        if (Float.isNaN(vertical) || Float.isInfinite(vertical) ||
                Math.abs(vertical) < (explicitScroll ? 0.001f : 0.25f)) {
            stop(view);
            return false;
        }

        androidInput(view);
        int direction = vertical > 0 ? 1 : -1;
        // At the edge the event is still consumed, so it is not passed on.
        if (!view.canScrollVertically(direction)) {
            stop(view);
            return true;
        }
        // Scroll magnitudes are forced into [0.35, 1] so scrollAmount's 0.25 dead zone never drops
        // them: 0.1 becomes 0.35, which is round(0.35 × 48 × 2) = 34 px at density 2.
        if (explicitScroll)
            vertical = Math.signum(vertical) * Math.max(0.35f, Math.min(1f, Math.abs(vertical)));
        float density = view.getResources().getDisplayMetrics().density;
        int amount = scrollAmount(vertical, density);
        if (explicitScroll) {
            // One-shot scroll with no Repeat; other view types return false and are left to normal
            // dispatch.
            if (view instanceof ScrollView) ((ScrollView) view).smoothScrollBy(0, amount);
            else if (view instanceof AbsListView)
                ((AbsListView) view).smoothScrollBy(amount, REPEAT_INTERVAL_MS);
            else if (view instanceof WebView) view.scrollBy(0, amount);
            else return false;
        } else {
            Repeat repeat = repeats.get(view);
            if (repeat == null) {
                repeat = new Repeat(view);
                repeats.put(view, repeat);
            }
            // Restarting only on a changed amount keeps a steady stick from resetting the tick
            // timer, while a new amount scrolls at once.
            if (repeat.amount != amount) repeat.move(amount);
        }
        return true;
    }
}
