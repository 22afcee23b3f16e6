/*
 * First-run language picker. onCreate leaves at once when home is latched or a language is already
 * saved, and otherwise builds a card with six buttons from AppLocaleManager's parallel LANGUAGES
 * and LANGUAGE_NAMES arrays. Tapping a button sets selected, and refreshChoices recolours the
 * buttons and retranslates the title and continue text into that language without changing the
 * activity's own locale. Continue saves the choice through confirmFirstLanguage and opens sign-in
 * in a fresh task, while a failed save shows a toast and stays here.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.PicoSystemNavigation;

import java.util.Locale;

public final class PicoLanguageActivity extends Activity {
    /**
     * selected is a language code compared against AppLocaleManager.LANGUAGES; it starts as "he"
     * until the user picks one.
     */
    private String selected = "he"; private Button languageContinue; private TextView languageTitle;
    @Override protected void attachBaseContext(Context base) {
        // Wrapping the base context makes this activity's resources follow the saved language.
        super.attachBaseContext(AppLocaleManager.wrap(base));
    }
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (PicoSystemNavigation.isHomeLatched(this)) { finish(); return; }
        if (AppLocaleManager.hasSelectedLanguage(this)) { openLogin(); return; }
        // Restores the choice after recreation, for example after a rotation.
        if (saved != null) selected = saved.getString("selected", "he");
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFFEAF2F5);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
        card.setPadding(dp(32), dp(24), dp(32), dp(24));
        android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable();
        cb.setColor(0xFFFFFFFF); cb.setCornerRadius(dp(20)); card.setBackground(cb);
        int maxCardWidth = dp(780);
        int margin = dp(64);
        // The card is the screen width minus 64 dp, capped at 780 dp: at density 2 on a 1920 px
        // screen, 1920 − 128 = 1792 is capped to 1560 px.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - margin,
                maxCardWidth);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardParams);
        TextView brand = new TextView(this); brand.setText("Northwind PICO"); brand.setTextSize(22);
        brand.setTextColor(0xFF116B61); brand.setGravity(Gravity.CENTER); card.addView(brand);
        TextView title = languageTitle = new TextView(this); title.setText(R.string.pico_first_language_title);
        title.setTextSize(28); title.setTextColor(0xFF16324B); title.setGravity(Gravity.CENTER); title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76)));
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        Button[] buttons = new Button[6];
        for (int r = 0; r < 2; r++) {
            // Rows stay left-to-right so the button order is the same in right-to-left languages.
            LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            for (int c = 0; c < 3; c++) {
                // Index i runs 0–2 in the first row and 3–5 in the second, so LANGUAGES and
                // LANGUAGE_NAMES need at least six entries.
                final int i = r * 3 + c; Button b = new Button(this);
                buttons[i] = b; b.setText(AppLocaleManager.LANGUAGE_NAMES[i]);
                b.setAllCaps(false); b.setTextSize(22); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(64), 1f); bp.setMargins(dp(4), dp(4), dp(4), dp(4));
                row.addView(b, bp);
                b.setOnClickListener(v -> { selected = AppLocaleManager.LANGUAGES[i]; refreshChoices(buttons); });
            }
            grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // languageContinue is still null here, so this call only styles the buttons and translates
        // the title.
        refreshChoices(buttons);
        card.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button cont = languageContinue = new Button(this); cont.setText(R.string.pico_first_language_continue);
        // The second refreshChoices runs after languageContinue is assigned, so the continue text
        // is also in the selected language.
        cont.setTextSize(23); cont.setAllCaps(false); refreshChoices(buttons); card.addView(cont, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(68)));
        cont.setOnClickListener(v -> {
            // Ignores the tap if home became latched after the screen was built.
            if (PicoSystemNavigation.isHomeLatched(this)) return;
            if (!AppLocaleManager.confirmFirstLanguage(this, selected)) {
                Toast.makeText(this, R.string.pico_first_language_save_failed,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Disabling first keeps a second tap from starting sign-in twice.
            cont.setEnabled(false); openLogin();
        });
        setContentView(root);
    }
    /**
     * Iterates over the buttons array, so LANGUAGES must be at least that long.
     */
    private void refreshChoices(Button[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            boolean on = selected.equals(AppLocaleManager.LANGUAGES[i]);
            buttons[i].setTextColor(on ? 0xFFFFFFFF : 0xFF16324B);
            buttons[i].setBackgroundTintList(android.content.res.ColorStateList.valueOf(on ? 0xFF116B61 : 0xFFEAF2F5));
            buttons[i].setSelected(on);
        }
        // The configuration is copied so the current resources are not changed; only the localized
        // context sees the new locale.
        Configuration cfg = new Configuration(getResources().getConfiguration());
        cfg.setLocale(new Locale(selected));
        Context localized = createConfigurationContext(cfg);
        if (languageTitle != null)
            languageTitle.setText(localized.getString(R.string.pico_first_language_title));
        if (languageContinue != null)
            languageContinue.setText(localized.getString(R.string.pico_first_language_continue));
    }
    /**
     * Converts dp to pixels, e.g. 32 dp at density 2.625 is round(84.0) = 84 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * CLEAR_TASK with NEW_TASK makes sign-in the root of a fresh task, so back cannot return here.
     */
    private void openLogin() { startActivity(new Intent(this, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)); finish(); }
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("selected", selected); super.onSaveInstanceState(out); }
}
