/*
 * Full-screen dialog for entering a number through an on-screen keypad or hardware digit keys.
 * Each key tap or key press goes to a PicoNumericEntry, and refreshDisplay then redraws the
 * display from the entry, highlighting the whole text while the entry reports it as selected. Both
 * submit buttons pass the displayed text to the Enter callback, with testMode true for the
 * alternate action and false for confirm, and the dialog closes only when the callback returns
 * true. Cancel closes it without calling back, and hardware Enter triggers the alternate action,
 * not confirm.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirono.bio2.R;

final class PicoIdentifierKeypad extends Dialog {
    /**
     * Returning false keeps the dialog open with the current entry.
     */
    interface Enter { boolean submit(String value, boolean testMode); }

    /**
     * Uses the default label and alternate-action strings and a maximum length of 50.
     */
    PicoIdentifierKeypad(Activity activity, String initial, final Enter enter) {
        this(activity, initial, R.string.pico_personal_identifier,
                R.string.pico_keypad_enter_training,
                50, enter);
    }

    /**
     * label and alternateAction are string resource ids; maxLength is passed on to
     * PicoNumericEntry.
     */
    PicoIdentifierKeypad(Activity activity, String initial, int label, int alternateAction,
                         int maxLength, final Enter enter) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        // Requesting a window feature has to happen before setContentView is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(Math.round(20 * density), Math.round(16 * density), Math.round(20 * density), Math.round(16 * density));
        root.setBackgroundColor(0xFFF0F6FA);

        GridLayout keys = new GridLayout(activity);
        // The numeric keypad is a fixed LTR matrix. Its physical order must not
        // follow Hebrew/Arabic right-to-left direction.
        keys.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        keys.setColumnCount(3);
        // A zero width with weight 1 here and on the actions column splits the dialog width evenly
        // between keypad and actions.
        root.addView(keys, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(Math.round(16 * density), 0, Math.round(16 * density), 0);
        root.addView(actions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        TextView title = new TextView(activity); title.setText(label);
        title.setTextSize(22); title.setTextColor(0xFF16324B); actions.addView(title);
        final TextView display = new TextView(activity); display.setText(initial);
        display.setTextSize(28); display.setTextColor(0xFF16324B); display.setGravity(Gravity.CENTER);
        display.setTextDirection(View.TEXT_DIRECTION_LTR); display.setSingleLine(true);
        // Keeps any restored view state from overwriting the text that refreshDisplay builds from
        // the entry.
        display.setSaveEnabled(false);
        actions.addView(display, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(64 * density)));
        // The entry owns the value; the display only mirrors it after each refresh.
        final PicoNumericEntry entry = new PicoNumericEntry(initial, maxLength);
        final Runnable refreshDisplay = () -> {
            String value = entry.value();
            SpannableString text = new SpannableString(value);
            if (entry.selected()) {
                text.setSpan(new BackgroundColorSpan(0xFF176B8C), 0, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            display.setText(text);
        };
        // The first draw applies the selection highlight to the initial value.
        refreshDisplay.run();

        // The twelve labels fill four rows of three in order, and each label, including the two
        // symbols, is passed as-is to entry.key.
        String[] values = {"1","2","3","4","5","6","7","8","9","⌫","0","×"};
        for (final String value : values) {
            Button key = new Button(activity);
            key.setText(value); key.setTextSize(24); key.setTextColor(0xFF16324B);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            // Zero width with weight 1 makes the three columns share the keypad width equally.
            p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); p.width = 0;
            p.height = Math.round(64 * density); keys.addView(key, p);
            // Gives the symbol keys spoken names, while digits read as themselves.
            key.setContentDescription(value.equals("⌫") ? activity.getString(R.string.pico_keypad_delete)
                    : value.equals("×") ? activity.getString(R.string.pico_keypad_clear) : value);
            key.setOnClickListener(v -> {
                entry.key(value);
                refreshDisplay.run();
            });
        }

        Button training = new Button(activity);
        training.setText(alternateAction); training.setTextSize(20);
        actions.addView(training, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(64 * density)));
        training.setOnClickListener(v -> {
            // The display text equals entry.value() after the last refresh, so this submits the
            // current entry.
            if (enter.submit(display.getText().toString(), true)) dismiss();
        });
        Button conf = new Button(activity); conf.setText(R.string.pico_action_confirm);
        actions.addView(conf, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(56 * density)));
        conf.setOnClickListener(v -> {
            if (enter.submit(display.getText().toString(), false)) dismiss();
        });
        Button cancel = new Button(activity); cancel.setText(R.string.pico_action_cancel);
        actions.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(56 * density)));
        cancel.setOnClickListener(v -> dismiss());

        setContentView(root);
        setOnKeyListener((d, k, e) -> {
            // Enter is consumed on both down and up, but only a non-repeated release clicks the
            // alternate button, so holding Enter submits once.
            if (k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (e.getAction() == KeyEvent.ACTION_UP && e.getRepeatCount() == 0)
                    training.performClick();
                return true;
            }
            // Digits and delete act on release only; other presses fall through.
            if (e.getAction() != KeyEvent.ACTION_UP) return false;
            // Maps the top-row and numpad digits to 0–9, e.g. KEYCODE_NUMPAD_7 − KEYCODE_NUMPAD_0
            // = 7, and anything else to -1.
            int digit = k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9
                    ? k - KeyEvent.KEYCODE_0
                    : k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9
                    ? k - KeyEvent.KEYCODE_NUMPAD_0 : -1;
            if (digit >= 0) {
                entry.key(Integer.toString(digit));
                refreshDisplay.run();
                return true;
            }
            if (k == KeyEvent.KEYCODE_DEL) {
                // Sends the same delete symbol that the on-screen ⌫ key sends.
                entry.key("\u232B");
                refreshDisplay.run();
                return true;
            }
            return false;
        });
        // Together these keep the soft keyboard from appearing over the keypad.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override public void show() {
        // Sizes the window to fill the screen each time it is shown.
        super.show(); getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
