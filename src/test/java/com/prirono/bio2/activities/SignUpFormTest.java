package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.prirono.bio2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SignUpFormTest {
    @Test
    public void theFormStopsAtItsFirstBadFieldAndSendsNothing() {
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Object[][] forms = {
                {"T", "Golan", "tamar@clinic4.test", "tg", "tg", R.string.please_enter_first_name},
                {"Tamar", "G", "tamar@clinic4.test", "tg", "tg", R.string.please_enter_last_name},
                {"Tamar", "Golan", "tamar@clinic4", "tg", "tg", R.string.please_enter_valid_email_no_bang},
                {"Tamar", "Golan", "tamar@clinic4.test", "", "", R.string.password_min_length},
                {"Tamar", "Golan", "tamar@clinic4.test", "t", "tg", R.string.password_not_same},
        };
        int[] fields = {R.id.edt_fname, R.id.edt_lname, R.id.edt_email, R.id.edt_passwd, R.id.edt_confirm_passwd};
        for (Object[] values : forms) {
            for (int i = 0; i < fields.length; i++) form.<EditText>findViewById(fields[i]).setText((String) values[i]);
            form.findViewById(R.id.btn_register).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(form.getString((Integer) values[5]), ShadowToast.getTextOfLatestToast());
        }

        form.<EditText>findViewById(R.id.edt_confirm_passwd).setText("t");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        form.onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        form.findViewById(R.id.btn_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.please_input_valid_birthday), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
