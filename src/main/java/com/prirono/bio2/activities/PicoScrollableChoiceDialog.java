/*
 * Shows a list of strings in a dialog covering most of the screen, with page-up, page-down and
 * cancel buttons for use without touch. Key and generic motion events go to PicoControllerScroll
 * for the list first and reach the dialog only when declined. A joystick helper is attached to the
 * list while the dialog is open and closed on dismiss. Picking a row dismisses the dialog and then
 * passes the row's position to the caller's Selection.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prirono.bio2.R;

import java.util.ArrayList;
import java.util.List;

final class PicoScrollableChoiceDialog {
    /**
     * Receives the zero-based position of the chosen row.
     */
    interface Selection {
        void choose(int index);
    }
    static Dialog show(Activity activity, List<String> choices, Selection selection) {
        ListView list = new ListView(activity);
        // list is created first so these overrides can capture it.
        Dialog dialog = new Dialog(activity) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                return PicoControllerScroll.handleKey(event, list) || super.dispatchKeyEvent(event);
            }
            @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return PicoControllerScroll.handle(event, list) || super.dispatchGenericMotionEvent(event);
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12, 12, 12, 12);
        root.setBackgroundColor(0xfff0f6fa);
        list.setVerticalScrollBarEnabled(true);
        list.setScrollbarFadingEnabled(false);
        list.setDivider(new ColorDrawable(0xffd4e1eb));
        list.setDividerHeight(1);
        // The choices are copied into a new list before the adapter gets them.
        list.setAdapter(new ArrayAdapter<>(activity, R.layout.pico_choice_row, new ArrayList<>(choices)));
        // Height 0 with weight 1 gives the list all space above the button row.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout controls = new LinearLayout(activity);
        root.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        Button up = button(activity, controls, R.string.pico_scroll_up);
        Button down = button(activity, controls, R.string.pico_scroll_down);
        Button cancel = button(activity, controls, R.string.pico_action_cancel);
        // A page is the list height minus one 56 dp button, at least 56 dp: at density 2 a 600 px
        // list moves 600 - 112 = 488 px.
        up.setOnClickListener(v -> list.smoothScrollBy(
            -Math.max(dp(activity, 56), list.getHeight() - dp(activity, 56)), 250));
        down.setOnClickListener(v -> list.smoothScrollBy(
            Math.max(dp(activity, 56), list.getHeight() - dp(activity, 56)), 250));
        cancel.setOnClickListener(v -> dialog.dismiss());
        // Each button is enabled only while the list can still move that way; it runs on every
        // scroll event and once after layout.
        Runnable refresh = () -> {
            up.setEnabled(list.canScrollVertically(-1));
            down.setEnabled(list.canScrollVertically(1));
        };
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { refresh.run(); }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) { refresh.run(); }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            selection.choose(position);
        });
        dialog.setContentView(root);
        dialog.show();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Sized after show to 90% of screen width and 85% of height.
        dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.90f),
            (int) (metrics.heightPixels * 0.85f));
        PicoNativeJoystick joystick = PicoControllerScroll.attach(activity, list);
        // Stopping PicoControllerScroll and closing the joystick here ends controller polling with
        // the dialog, whichever way it is dismissed.
        dialog.setOnDismissListener(closed -> {
            PicoControllerScroll.stop(list);
            joystick.close();
        });
        // Posted so the first button state is computed after the list is laid out.
        list.post(refresh);
        return dialog;
    }
    private static Button button(Activity activity, LinearLayout parent, int text) {
        Button result = new Button(activity);
        result.setText(text);
        result.setTextColor(0xff16324b);
        result.setTextSize(18);
        // Width 0 with weight 1 gives the three buttons equal widths, each 56 dp tall.
        parent.addView(result, new LinearLayout.LayoutParams(0, dp(activity, 56), 1));
        return result;
    }
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
