package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherAndSignInScreensTest {
    private static Intent launch(Class<? extends Activity> type) {
        Activity launcher = Robolectric.buildActivity(PicoLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstRunShowsTheLanguageChoice() {
        Activity language = Robolectric.buildActivity(PicoLanguageActivity.class,
                launch(PicoLanguageActivity.class)).setup().get();
        for (String name : AppLocaleManager.LANGUAGE_NAMES) assertTrue(name, hasText(language, name));
    }

    @Test
    public void signInFindsTheViewsItLooksUp() {
        AppLocaleManager.confirmFirstLanguage(RuntimeEnvironment.getApplication(), "en");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                launch(SignInActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(signIn).getLastRequestedPermission();
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        signIn.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        for (int id : new int[]{R.id.edt_email, R.id.edt_passwd, R.id.pico_personal_identifier})
            assertTrue(signIn.findViewById(id) instanceof EditText);
        for (int id : new int[]{R.id.login_img, R.id.logoContainer})
            assertTrue(signIn.findViewById(id) instanceof ImageView);
        for (int id : new int[]{R.id.cbAutoStart, R.id.cbChineseSvr})
            assertTrue(signIn.findViewById(id) instanceof CheckBox);
        for (int id : new int[]{R.id.btn_bioFeedback, R.id.btn_login, R.id.btn_greenhouse, R.id.btn_register,
                R.id.btn_near_me, R.id.btn_help})
            assertTrue(signIn.findViewById(id) instanceof Button);
        assertTrue(signIn.findViewById(R.id.linearlayout_parent) instanceof LinearLayout);
        assertTrue(signIn.findViewById(R.id.custom_toast) instanceof TextView);
        for (int id : new int[]{R.id.pico_login_content, R.id.pico_start_session, R.id.pico_login_exit,
                R.id.pico_legacy_login_actions, R.id.pico_manual, R.id.pico_headset_wifi, R.id.btn_language,
                R.id.btn_privacy, R.id.btn_background_audio_start, R.id.btn_background_audio_stop})
            assertNotNull(signIn.findViewById(id));
    }

    private static boolean hasText(Activity activity, String text) {
        return hasText(activity.getWindow().getDecorView(), text);
    }

    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
