package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PicoControllerScrollTest {
    private ListView list;

    @Before
    public void longList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Collections.nCopies(200, "row")));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Frames come only as the clock moves, so a held key's steps can be counted.
        ShadowChoreographer.setPaused(true);
    }

    private static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(0, 0, action, code, repeat);
    }

    private static MotionEvent motion(int action, int source, int axis, float value, float hat) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hat);
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, source, 0);
    }

    private int top() {
        return list.getFirstVisiblePosition() * 1000 - list.getChildAt(0).getTop();
    }

    @Test
    public void theStickIsTheFirstAxisAroundItsRestWithADeadZone() {
        assertEquals(0f, PicoJoystickAxis.vertical(new int[]{128, 128, 0}), 0f);
        assertEquals(1f, PicoJoystickAxis.vertical(new int[]{0, 128}), 0f);
        assertEquals(-127 / 128f, PicoJoystickAxis.vertical(new int[]{255, 40}), 1e-6f);
        assertEquals(0.25f, PicoJoystickAxis.vertical(new int[]{96, 128}), 0f);
        assertEquals(0f, PicoJoystickAxis.vertical(new int[]{97, 128}), 0f);
        // Not connected (0, 0), out of range or too short reads as centred.
        assertEquals(0f, PicoJoystickAxis.vertical(new int[]{0, 0}), 0f);
        assertEquals(0f, PicoJoystickAxis.vertical(new int[]{0, 256}), 0f);
        assertEquals(0f, PicoJoystickAxis.vertical(new int[]{0}), 0f);

        assertEquals(0, PicoControllerScroll.scrollAmount(0.2f, 2f));
        assertEquals(48, PicoControllerScroll.scrollAmount(0.5f, 2f));
        assertEquals(-96, PicoControllerScroll.scrollAmount(-3f, 2f));
        assertEquals(0, PicoControllerScroll.scrollAmount(Float.NaN, 2f));
    }

    @Test
    public void verticalAndPageKeysRepeatUntilReleasedAndOtherKeysPassOn() {
        assertFalse(PicoControllerScroll.handleKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0), list));
        assertFalse(PicoControllerScroll.handleKey(key(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DPAD_DOWN, 0), list));

        assertTrue(PicoControllerScroll.handleKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, 0), list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int down = top();
        assertTrue(down > 0 && PicoControllerScroll.repeating(list));
        assertTrue(PicoControllerScroll.handleKey(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN, 0), list));
        assertFalse(PicoControllerScroll.repeating(list));

        assertTrue(PicoControllerScroll.handleKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0), list));
        // A system repeat of the held key is consumed and doesn't restart the loop.
        assertTrue(PicoControllerScroll.handleKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 3), list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(top() < down);
    }

    @Test
    public void wheelStepsOnceAndTheStickOrHatRepeatsUntilCentred() {
        int joystick = InputDevice.SOURCE_JOYSTICK;
        // A wheel turned towards the user (negative) scrolls down by one step.
        assertTrue(PicoControllerScroll.handle(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE,
                MotionEvent.AXIS_VSCROLL, -1f, 0f), list));
        assertFalse(PicoControllerScroll.repeating(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(top() > 0);

        // Moves that aren't from a controller pass on.
        assertFalse(PicoControllerScroll.handle(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN,
                MotionEvent.AXIS_Y, 1f, 0f), list));
        // A stick inside its dead zone falls back to the hat.
        assertTrue(PicoControllerScroll.handle(motion(MotionEvent.ACTION_MOVE, joystick, MotionEvent.AXIS_Y, 0.1f, 1f), list));
        assertTrue(PicoControllerScroll.repeating(list));
        assertFalse(PicoControllerScroll.handle(motion(MotionEvent.ACTION_MOVE, joystick, MotionEvent.AXIS_Y, 0.1f, 0f), list));
        assertFalse(PicoControllerScroll.repeating(list));
    }

    @Test
    public void aHeldStickStepsEvery80msHoweverOftenItReports() {
        int[] steps = {0};
        ListView counted = new ListView(list.getContext()) {
            @Override public void smoothScrollBy(int distance, int duration) {
                steps[0]++;
                super.smoothScrollBy(distance, duration);
            }
        };
        counted.setAdapter(list.getAdapter());
        ((Activity) list.getContext()).setContentView(counted);
        shadowOf(Looper.getMainLooper()).idle();
        // Eight moves within 80 ms make one step, not eight.
        for (int i = 0; i < 8; i++) {
            PicoControllerScroll.handle(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Y, 1f, 0f), counted);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9));
        }
        assertEquals(1, steps[0]);
    }
}
