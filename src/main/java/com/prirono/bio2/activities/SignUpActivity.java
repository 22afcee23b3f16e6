/*
 * Collects first and last name, email, password with confirmation, gender and birth date, then
 * validates them and hands registration to a MyWaiter task. CheckUserInput copies the field text
 * into the mStr fields that OnWaiterWork reads, so a task starts only after validation succeeds.
 * The work callback posts a stored-procedure call with eleven positional parameters to the server
 * URL, and the stop callback reads the user number from the parsed reply. A positive number closes
 * the screen; anything else leaves it open for another try. The options menu adds a keyboard-hide
 * action, a language dialog and up navigation.
 */
package com.prirono.bio2.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLanguageSelectionUi;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.network.MyWaiter;
import com.prirono.bio2.network.WebManager;
import com.prirono.bio2.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignUpActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Task id that both delegate callbacks check, so results of other MyWaiter tasks are ignored.
     */
    private static final int LR_TAKS_SIGNUP = 4134;
    /**
     * One pattern for the displayed date and for param11, so the server receives the date exactly
     * as shown, e.g. 1990/05/17.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd");

    private EditText mEdtFName;
    private EditText mEdtLName;
    private EditText mEdtEmail;
    private EditText mEdtPasswd;
    private EditText mconfirmEditPasswd;
    private TextView mTxtBirthday;
    private Switch mGender;

    /**
     * Filled by CheckUserInput and read by OnWaiterWork when building the request.
     */
    private String mStrFName;
    private String mStrLName;
    private String mStrEmail;
    private String mStrPasswd;
    private String mStrGender;
    /**
     * Starts at the moment the screen opens and is replaced by onDateSet.
     */
    private Date mBirthday;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved app locale so this screen's strings resolve in the
        // chosen language.
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lr_signup_layout);
        InitView();
    }

    private void InitView() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home and is routed to onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);

        mEdtFName = (EditText) findViewById(R.id.edt_fname);
        mEdtLName = (EditText) findViewById(R.id.edt_lname);
        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        mEdtPasswd = (EditText) findViewById(R.id.edt_passwd);
        mconfirmEditPasswd = (EditText) findViewById(R.id.edt_confirm_passwd);

        // Unchecked means male and checked means female; the label follows the state, and
        // CheckUserInput maps it to "m" or "f".
        mGender = (Switch) findViewById(R.id.switch_sex);
        mGender.setChecked(false);
        mGender.setText(R.string.male);
        mGender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGender.setText(R.string.female);
                } else {
                    mGender.setText(R.string.male);
                }
            }
        });

        mTxtBirthday = (TextView) findViewById(R.id.txt_birthday);
        mBirthday = new Date();
        String strBirthday = DATE_FORMAT.format(mBirthday);
        mTxtBirthday.setText(strBirthday);
    }

    /**
     * Dispatches on the clicked view's id: the register button and the birthday text are handled,
     * and other ids are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                if (CheckUserInput()) {
                    MyWaiter myWaiter = new MyWaiter(this,
                            mTaskDel,
                            getString(R.string.registering_progress),
                            LR_TAKS_SIGNUP);

                    myWaiter.execute();
                }
                break;
            case R.id.txt_birthday: {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the currently stored birth date.
                cal.setTime(mBirthday);

                new DatePickerDialog(this,
                        this,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Checks run in field order and stop at the first failure, showing a toast and focusing that
     * field. Names need at least two characters, the email must pass Utilities.ValidEmail, the
     * password must be non-empty and matched by the confirmation, and the birth date must not be
     * after now. For example, a first name of "A" fails before any other field is checked.
     */
    private boolean CheckUserInput() {
        mStrFName = mEdtFName.getText().toString();
        if (TextUtils.isEmpty(mStrFName) || mStrFName.length() < 2) {
            Toast.makeText(this, getString(R.string.please_enter_first_name), Toast.LENGTH_SHORT).show();
            mEdtFName.requestFocus();
            return false;
        }

        mStrLName = mEdtLName.getText().toString();
        if (TextUtils.isEmpty(mStrLName) || mStrLName.length() < 2) {
            Toast.makeText(this, getString(R.string.please_enter_last_name), Toast.LENGTH_SHORT).show();
            mEdtLName.requestFocus();
            return false;
        }

        mStrEmail = mEdtEmail.getText().toString();
        if ((TextUtils.isEmpty(mStrEmail)) || !Utilities.ValidEmail(mStrEmail)) {
            Toast.makeText(this, getString(R.string.please_enter_valid_email_no_bang), Toast.LENGTH_SHORT).show();
            mEdtEmail.requestFocus();
            return false;
        }

        mStrPasswd = mEdtPasswd.getText().toString();
        if (TextUtils.isEmpty(mStrPasswd) || mStrPasswd.length() < 1) {
            Toast.makeText(this, getString(R.string.password_min_length), Toast.LENGTH_SHORT).show();
            mEdtPasswd.requestFocus();
            return false;
        }

        String strPasswd = mconfirmEditPasswd.getText().toString();
        if (TextUtils.isEmpty(strPasswd)
                || strPasswd.length() < 1
                || !strPasswd.equals(mStrPasswd)) {
            Toast.makeText(this, getString(R.string.password_not_same), Toast.LENGTH_SHORT).show();
            mconfirmEditPasswd.requestFocus();
            return false;
        }

        Date now = new Date();
        // A date picked in the future is rejected, without moving focus. The untouched default or
        // a date picked today passes, because it holds an earlier time of day than now.
        if (now.before(mBirthday)) {
            Toast.makeText(this, getString(R.string.please_input_valid_birthday), Toast.LENGTH_SHORT).show();
            return false;
        }

        mStrGender = "m";
        if (mGender.isChecked()) {
            mStrGender = "f";
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Framework ids button1 and button2 serve as item ids, matched again in
        // onOptionsItemSelected.
        MenuItem menuItem = menu.add(Menu.NONE,
                android.R.id.button1,
                Menu.NONE,
                getString(R.string.hidden_keyboard));
        menuItem.setIcon(R.drawable.ic_keyboadhide);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE,
                android.R.id.button2,
                Menu.NONE +1,
                getString(R.string.menu_language));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.button1:
                Utilities.HideIME(this);
                break;
            case android.R.id.button2:
                AppLanguageSelectionUi.showLanguageDialog(this);
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the slide animation applies to this screen's closing
        // transition.
        overridePendingTransition(R.anim.slide_pull_in,
                R.anim.slide_pull_out);
    }

    private final MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {
        @Override
        public void OnWaiterStop(MyWaiter getRecord, Object result) {
            if (getRecord.GetTaskId() != LR_TAKS_SIGNUP) {
                return;
            }

            // A null result means the request or G.CheckAndGetData produced nothing.
            if (result == null) {
                Toast.makeText(SignUpActivity.this,
                        getString(R.string.registration_failure),
                        Toast.LENGTH_SHORT).show();

                return;
            }

            // The reply is expected to be a map holding an Integer "user_number" and a String
            // "error_message".
            Map<String, Object> resultMap = (Map<String, Object>) result;
            int nResult = (Integer) resultMap.get("user_number");
            // Any positive number closes the screen. An error message of "BAD" in any case, such
            // as "bad", shows the already-registered toast first, and any other message shows the
            // completed toast.
            if (nResult > 0) {
                String strMsg = (String) resultMap.get("error_message");
                if (strMsg.toUpperCase().equals("BAD")) {
                    Toast.makeText(SignUpActivity.this,
                            getString(R.string.user_already_registered),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SignUpActivity.this,
                            getString(R.string.registration_completed),
                            Toast.LENGTH_SHORT).show();
                }

                SignUpActivity.this.finish();
            } else {
                Toast.makeText(SignUpActivity.this,
                        getString(R.string.registration_failure),
                        Toast.LENGTH_SHORT).show();

                // A non-positive user number keeps this screen open so the input can be corrected
                // and sent again.
                mEdtFName.requestFocus();
            }
        }

        @Override
        public Object OnWaiterWork(MyWaiter getRecord, Object... params) {
            // Builds the request only from values CheckUserInput stored, so later edits to the
            // fields do not change a request that is already running.
            if (getRecord.GetTaskId() != LR_TAKS_SIGNUP) {
                return null;
            }

            Map<String, String> args = new HashMap<String, String>();
            // The parameters are positional, so their order must match the stored procedure's.
            args.put("storeprocedure", "new_mobile_user");
            args.put("param1", mStrFName);
            args.put("param2", mStrLName);
            args.put("param3", mStrEmail);
            args.put("param4", mStrPasswd);
            // The device model and the baseband system property go with the request.
            args.put("param5", Build.MODEL);
            args.put("param6", Utilities.getSystemProperty("gsm.version.baseband"));

            args.put("param7", "");

            args.put("param8", Utilities.GetCurrentLanguage());
            // Sends the location as "(lat, lng)"; if G.GetString gives "32.1" and "34.8", this is
            // "(32.1, 34.8)".
            args.put("param9", String.format("(%s, %s)", G.GetString(G.g_fLat), G.GetString(G.g_fLng)));
            args.put("param10", mStrGender);
            args.put("param11", DATE_FORMAT.format(mBirthday));

            WebManager webManager = WebManager.sharedManager();
            // The reply is parsed as a List, and whatever G.CheckAndGetData returns becomes the
            // result passed to OnWaiterStop.
            Object json_result = webManager.PostRequest(G.g_ServerUrl,
                    args,
                    List.class);
            return G.CheckAndGetData(json_result);
        }
    };

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        mBirthday = cal.getTime();
        mTxtBirthday.setText(DATE_FORMAT.format(mBirthday));
    }
}
