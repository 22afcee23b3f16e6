/*
 * Runs the sign-in screen that sits between app launch and a patient acquisition session. onCreate
 * may leave at once or send the user to language selection; otherwise it asks for runtime
 * permissions, and PermissionGranted builds the screen and starts a startup report to a fixed
 * server. Network work runs in mTaskDel.OnWaiterWork on a thread pool, and each result comes back
 * through OnWaiterStop. There one integer task id picks both the request and its follow-up, so a
 * report success fills static G fields and a login chains into a parameters request before the
 * next activity opens. Instance flags such as clinicPageFinished, openingAcquisition and
 * loginExitRequested, together with the static G fields, guard against re-entry. An idle timer and
 * a network-driven retry loop run on main-looper handlers and are cancelled on pause and destroy.
 */
package com.prirono.bio2.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.kinesiology.KinesiologyActivity;
import com.prirono.bio2.audio.BackgroundAudioProofService;
import com.prirono.bio2.ble.BleMainActivity;
import com.prirono.bio2.core.AppLanguageSelectionUi;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.core.PicoHeadsetIdentity;
import com.prirono.bio2.core.PicoLoginIdleGuard;
import com.prirono.bio2.core.PicoRestartCoordinator;
import com.prirono.bio2.core.PicoSessionOptions;
import com.prirono.bio2.core.PicoStartupRetry;
import com.prirono.bio2.core.PicoSystemNavigation;
import com.prirono.bio2.core.PicoUsbAcquisition;
import com.prirono.bio2.greenhouse.GreenHouseService;
import com.prirono.bio2.model.ProtocolMessage;
import com.prirono.bio2.network.MyWaiter;
import com.prirono.bio2.network.PicoMonitorClient;
import com.prirono.bio2.network.PicoPatientLogin;
import com.prirono.bio2.network.WebManager;
import com.prirono.bio2.runtime.internal.QuestApiConfigFormatter;
import com.prirono.bio2.runtime.internal.QuestApiHealthChecker;
import com.prirono.bio2.runtime.internal.RuntimeEndpointConfig;
import com.prirono.bio2.runtime.internal.SharedPrefsOrchestrationConfigProvider;
import com.prirono.bio2.usb.DeviceScanActivity;
import com.prirono.bio2.utils.Utilities;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implementing the return callback lets a return from system settings re-arm startup retries,
 * re-run device routing and restart the idle timer, through onSystemNavigationReturned.
 */
public class SignInActivity extends AppCompatActivity implements PicoSystemNavigation.OnReturn {

    private static final String TAG = "SignInActivity";
    /**
     * Written by the login branch on one pool thread and read and cleared by the parameters branch
     * on another, so volatile makes the write visible across those threads.
     */
    private volatile String picoMonitorPassword = "";
    /**
     * Holds a fresh random UUID for each acquisition attempt, set in
     * startSelectedPatientAcquisition and passed to PicoMonitorClient.create in the parameters
     * task.
     */
    private volatile String picoMonitorRequest = "";
    /**
     * Filled on the UI thread by CheckUserInput or startSelectedPatientAcquisition and read later
     * by OnWaiterWork on a pool thread, so each must be set before its task starts.
     */
    private String mStrEmail, mStrPasswd;

    /**
     * Serves as a request code for the location settings screen; onActivityResult lets this code
     * through whatever result code comes back.
     */
    private static final int LR_SIGNIN_REQ_GPS = 4129;
    /**
     * Task ids given to MyWaiter; OnWaiterWork and OnWaiterStop both switch on them, so each value
     * must stay distinct from every other id in this class.
     */
    private static final int LR_SIGNIN_TASK_REPORT = 4134;
    private static final int LR_SIGNIN_TASK_LOGIN = 4135;
    private static final int LR_SIGNIN_TASK_SHOW_SPLASH = 4136;
    private static final int LR_SIGNIN_TASK_NEAR_ME = 4137;
    private static final int LR_SIGNIN_TASK_SHOW_LOGO_ON_LOGIN_PAGE = 4144;

    /**
     * The acquisition chain uses these two ids in order: a login request, then a monitor-parameter
     * request whose success opens WebVRActivity.
     */
    private static final int LR_BIOFEED_TASK_LOGIN = 8241;
    private static final int LR_BIOFEED_TASK_USER_PARAMS = 8242;

    /**
     * The first two ids chain login and user parameters for the greenhouse flow; the third is the
     * request code used by startGreenHouseActivity.
     */
    private static final int LR_GREENHOUSE_TASK_LOGIN = 8243;
    private static final int LR_GREENHOUSE_TASK_USER_PARAMS = 8244;
    private static final int LR_GREENHOUSE_ACTIVITY = 8245;

    private final QuestApiHealthChecker mQuestApiHealthChecker = new QuestApiHealthChecker();
    /**
     * Progress dialog shown only while waiting for a first GPS fix; the location listener, and
     * also onDestroy, dismiss it and set it back to null.
     */
    private ProgressDialog mDlg = null;

    private EditText mEdtEmail, mEdtPasswd;

    /**
     * Stays true while the splash bitmap is on screen; the greenhouse parameters result opens
     * GreenHouseActivity only when this is false.
     */
    private boolean  m_bHasLoginImg = false;
    /**
     * Set true once greenhouse user parameters arrive and reset to false by each successful
     * startup report.
     */
    private boolean  m_bLoginSuccess = false;
    ImageView m_login_img_view;
    ImageView mLogoContainer = null;

    /**
     * The one request code used by every branch of checkPermission, so onRequestPermissionsResult
     * handles all permission sets in a single case.
     */
    final int BIO_PERMISSION_CHECK_CODE = 111;

    /**
     * Created in PermissionGranted after the layout exists; before that it is null, which is why
     * most callers test it for null first.
     */
    private Clinic4LoginSelector clinic4Selector;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with the chosen locale makes every resource lookup in this
        // activity resolve in the selected app language.
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }
    /**
     * onDestroy unregisters the receiver only when this is true, because registration happens in
     * PermissionGranted, which never runs if permissions are refused.
     */
    private boolean mBroadcastReceiverRegistered = false;

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing GreenHouseActivity on the stack; starting it
     * for a result lets onActivityResult repost the report when it returns RESULT_OK.
     */
    void startGreenHouseActivity() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(this, GreenHouseActivity.class);
        startActivityForResult(intent, LR_GREENHOUSE_ACTIVITY);
    }

    PowerManager.WakeLock sWakeLock = null;
    /**
     * Creates one screen-bright wake lock lazily and acquires it without a timeout only when not
     * already held, so repeated calls never stack acquisitions; onDestroy releases it.
     */
    public void acquireWakeLock() {
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GreenHouse:Sync.wakelock");
        }

        if (!sWakeLock.isHeld())
            sWakeLock.acquire();
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String permissions[], int[] grantResults) {
        // Every entry in grantResults must be PERMISSION_GRANTED; with an empty results array the
        // loop never runs and permissionsGranted stays true.
        switch (request_code) {
            case BIO_PERMISSION_CHECK_CODE:
                boolean permissionsGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                    }
                }
                if (permissionsGranted) {
                    // The break inside the if keeps the dialog below from also showing after a
                    // full grant.
                    PermissionGranted();
                    break;
                }
                // Any single denial shows the dialog, which lets the user retry, open app settings
                // or leave.
                showRequiredPermissionsDialog();
                break;
            default:
                super.onRequestPermissionsResult(request_code, permissions, grantResults);
                break;
        }
    }

    /**
     * Below API 31 the request asks for fine location and storage; the two API 31+ arrays both
     * hold the same two Bluetooth permissions.
     */
    String [] User_permissionsForBelow12 =
            {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
    String [] USER_Permissions =
            {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };

    String [] QUEST_Permissions =
            {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };

    /**
     * Lowercases four Build fields, treating null as empty, and returns true if any one of them
     * contains one of a fixed set of substrings; the result decides permission sets, location
     * lookup, provisioning logging and which scanner activity opens.
     */
    private boolean isQuestDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
        String device = Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase();

        return manufacturer.contains("pico") ||
                brand.contains("pico") ||
                manufacturer.contains("meta") ||
                manufacturer.contains("oculus") ||
                brand.contains("meta") ||
                brand.contains("oculus") ||
                model.contains("quest") ||
                device.contains("quest") ||
                model.contains("hollywood");
    }

    /**
     * Branch order matters: a present USB acquisition device is tested first and, on API 31+,
     * skips the request and continues straight to PermissionGranted. For example, a non-matching
     * device on API 30 with no USB device falls through to the last branch and asks for location
     * and storage.
     */
    void checkPermission() {
        if (PicoUsbAcquisition.present(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                this.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, BIO_PERMISSION_CHECK_CODE);
            }
            else PermissionGranted();
        }
        else if (isQuestDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(QUEST_Permissions, BIO_PERMISSION_CHECK_CODE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(USER_Permissions, BIO_PERMISSION_CHECK_CODE);
        }
        else {
            requestPermissions(User_permissionsForBelow12, BIO_PERMISSION_CHECK_CODE);
        }
    }

    private void showRequiredPermissionsDialog() {
        // Retry re-enters checkPermission, the settings button opens this app's system details
        // page, and exit finishes the activity without further setup.
        new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_required_title)
                .setMessage(R.string.permissions_required_message)
                .setPositiveButton(R.string.retry, (dialog, which) -> checkPermission())
                .setNegativeButton(R.string.open_settings, (dialog, which) -> openAppPermissionSettings())
                .setNeutralButton(R.string.exit, (dialog, which) -> finish())
                .show();
    }

    private void openAppPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme URI built from getPackageName points the settings intent at this
        // app's own details page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because && binds tighter than ||, the activity finishes when the home latch is set, or
        // when the intent carries pico_restart and the user is away in system settings.
        if (PicoSystemNavigation.isHomeLatched(this)
                || getIntent().getBooleanExtra("pico_restart", false)
                && PicoSystemNavigation.isAway(this)) {
            Log.i("PicoSystemNavigation", "Ignored automatic login while user is in system settings");
            finish();
            return;
        }
        // Only a launcher MAIN intent that did not come from a restart counts as the user
        // returning to the app.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && !getIntent().getBooleanExtra("pico_restart", false)) {
            PicoSystemNavigation.confirmUserReturn(this);
        }
        // The restart coordinator is told that login started before the language check, so the
        // redirect below still counts as a started login.
        PicoRestartCoordinator.loginStarted(this);

        // With no language chosen yet, the language screen replaces this task entirely and this
        // instance ends before any permission request.
        if (!AppLocaleManager.hasSelectedLanguage(this)) {
            startActivity(new Intent(this, PicoLanguageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }

        receiveIntent();
        // The rest of the setup happens in PermissionGranted, which runs only after the permission
        // result or directly from checkPermission.
        checkPermission();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A latched home state ends a reused instance even when a new intent arrives for it.
        if (PicoSystemNavigation.isHomeLatched(this)) {
            finish();
            return;
        }
        // setIntent comes before receiveIntent so that getIntent inside it reads the new intent
        // rather than the one the activity was created with.
        setIntent(intent);
        if (Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !intent.getBooleanExtra("pico_restart", false)) {
            PicoSystemNavigation.confirmUserReturn(this);
        }
        receiveIntent();
        // A USB attach event arriving after the clinic page finished re-runs routing, which can
        // switch between the device settings screen and the login content.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
                && clinicPageFinished) {
            routeAfterClinicPage();
        }
    }

    private void receiveIntent() {
        // Shows a toast only when the intent has a nested Bundle extra named bundle whose value1
        // string is non-empty; otherwise it does nothing.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getBundleExtra("bundle");
            if (extras != null && !TextUtils.isEmpty(extras.getString("value1"))) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.received_value_prefix)
                                + extras.getString("value1"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSystemNavigationReturned() {
        // A startup that was requested but never reached ready is retried at once, because the
        // retry loop is cancelled while the activity is paused in settings.
        if (startupRequested && !startupRetry.ready()) scheduleStartupRetry(true);
        routeAfterClinicPage();
        startLoginTimer();
    }

    /**
     * openingRequiredSettings keeps the device settings screen from opening twice until onResume
     * clears it, and openingAcquisition blocks a second acquisition start while one is in flight.
     */
    private boolean openingRequiredSettings;
    private boolean openingAcquisition;
    /**
     * clinicPageFinished becomes true in showLoginContent after the splash stage, and
     * loginExitRequested, set by the exit button or idle timeout, stops routing, retries and
     * result handling.
     */
    private boolean clinicPageFinished;
    private boolean loginExitRequested;

    private void routeAfterClinicPage() {
        // Routing waits until the clinic page is done and stops when the user is away, exit was
        // requested or the activity is finishing.
        if (PicoSystemNavigation.isAway(this) || loginExitRequested
                || !clinicPageFinished || isFinishing()) return;
        PicoDeviceBinding binding = PicoDeviceBinding.load(this);
        // An unbound or unconfigured device hides the login content and opens the device settings
        // screen once; the flag stays set until the next onResume.
        if (!binding.configuredForAcquisition(this)) {
            findViewById(R.id.pico_login_content).setVisibility(View.GONE);
            if (!openingRequiredSettings) {
                openingRequiredSettings = true;
                startActivity(new Intent(this, PicoDeviceSettingsActivity.class));
            }
            return;
        }
        findViewById(R.id.pico_login_content).setVisibility(View.VISIBLE);
        // With a configured device the content is shown and the selector reloads any clinic list
        // changes made while away.
        if (clinic4Selector != null) clinic4Selector.reloadIfChanged();
    }

    void startSelectedPatientAcquisition(int usrNum, String email) {
        // Returns silently unless the clinic page is done, no acquisition is in progress, the
        // window has focus and usrNum matches the patient the selector authenticated.
        if (loginExitRequested || !clinicPageFinished || openingAcquisition || isFinishing()
                || !hasWindowFocus()
                || clinic4Selector == null || !clinic4Selector.matchesAuthenticatedPatient(usrNum))
            return;
        PicoDeviceBinding binding = PicoDeviceBinding.load(this);
        if (!binding.configuredForAcquisition(this)) {
            routeAfterClinicPage();
            return;
        }
        // The startup and login requests both return null on an empty headset serial, so a missing
        // serial is reported here instead of producing a generic login failure.
        if (PicoHeadsetIdentity.serial().isEmpty()) {
            Toast.makeText(this, R.string.pico_headset_serial_missing,
                    Toast.LENGTH_LONG).show();
            return;
        }
        EditText identifierField = findViewById(R.id.pico_personal_identifier);
        String identifier = identifierField.getText().toString().trim();
        // Whether an identifier is required comes from PicoSessionOptions; a required but blank
        // value stops here with a field error and a toast.
        if (PicoSessionOptions.identifierMissing(PicoSessionOptions.requiresIdentifier(this), identifier)) {
            identifierField.setError(getString(R.string.pico_identifier_required));
            Toast.makeText(this, R.string.pico_identifier_required,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // validateSessionComment signals a rejected identifier by throwing
            // IllegalArgumentException, which is shown as a field error rather than propagated.
            ProtocolMessage.validateSessionComment(identifier);
        } catch (IllegalArgumentException e) {
            identifierField.setError(getString(R.string.pico_identifier_invalid));
            return;
        }

        // The idle timer is stopped before the session globals are set, so a timeout cannot
        // restart startup in the middle of the login chain.
        stopLoginTimer();
        G.picoSessionComment = identifier;
        // A new request id and cleared entry ticket and native token keep values from an earlier
        // attempt out of place until the parameters response sets them.
        picoMonitorRequest = UUID.randomUUID().toString();
        G.picoEntryTicket = "";
        G.picoNativeToken = "";
        // openingAcquisition is set before the task starts so a second tap returns at the guard
        // above; each failure path in OnWaiterStop sets it back to false.
        openingAcquisition = true;
        G.g_UsrNum = usrNum;
        G.g_Email = email;
        // The password fields stay empty because the login branch of OnWaiterWork asks the
        // selector for the password instead of reading mStrPasswd.
        G.g_Passwd = "";
        G.ble_name = binding.sensorSerial;
        G.simulating = false;
        G.use_ble_reader = true;
        mStrEmail = email;
        mStrPasswd = "";
        Log.i("PicoStartup", "Patient selection validated; requesting existing Android mobile login");
        // The task id routes the result to the acquisition login case, which chains the parameters
        // task and finally opens WebVRActivity.
        MyWaiter waiter = new MyWaiter(this, mTaskDel, getString(R.string.login_progress),
                LR_BIOFEED_TASK_LOGIN);
        waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showLoginContent() {
        // Marking the clinic page finished first lets routeAfterClinicPage and
        // loginTimeoutEligible pass, and routing may hide the content again on an unconfigured
        // device.
        clinicPageFinished = true;
        m_login_img_view.setVisibility(View.GONE);
        findViewById(R.id.pico_login_content).setVisibility(View.VISIBLE);
        routeAfterClinicPage();
        startLoginTimer();
        Log.i("PicoStartup", "Clinic page completed; routed by device configuration");
    }

    void PermissionGranted() {
        WifiManager w = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // The receiver listens for the greenhouse service event action so that a service command
        // can end the app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("biosignal.GH.SERVICE.EVT");

        // On API 33+ the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(m_BroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(m_BroadcastReceiver, intentFilter);
        }
        // The flag is set before the task-root check, so even an instance that finishes just below
        // still has its receiver unregistered in onDestroy.
        mBroadcastReceiverRegistered = true;

        if (!this.isTaskRoot()) {
            // If this is not the task root, the current activity is discarded.
            finish();
            return;
        }
        // The layout is inflated only here, so every findViewById in this class depends on
        // PermissionGranted having run first.
        setContentView(R.layout.lr_signin_layout);

        m_login_img_view = findViewById(R.id.login_img);
        // Always show the splash image first until the login info arrives from the server
        m_login_img_view.setVisibility(View.VISIBLE);

        mLogoContainer = (ImageView) findViewById(R.id.logoContainer);

        getSupportActionBar().hide();
        // Init loads saved settings into the fields and may start the startup report or a location
        // wait.
        Init();
        // The session comment is cleared so an identifier from an earlier session is not carried
        // into the next one.
        G.picoSessionComment = "";
        // The selector receives the email and password fields that CheckUserInput later reads.
        clinic4Selector = new Clinic4LoginSelector(this, mEdtEmail, mEdtPasswd);
        findViewById(R.id.pico_start_session).setOnClickListener(v -> {
            PicoSystemNavigation.confirmUserReturn(this);
            clinic4Selector.start();
        });
        // The exit handler is one-shot: it clears any pending keypad enter, disables both session
        // buttons and asks the restart coordinator to restart with the login_exit reason.
        findViewById(R.id.pico_login_exit).setOnClickListener(v -> {
            PicoSystemNavigation.confirmUserReturn(this);
            if (loginExitRequested) return;
            loginExitRequested = true;
            identifierEnterPending = false;
            v.setEnabled(false);
            findViewById(R.id.pico_start_session).setEnabled(false);
            PicoRestartCoordinator.request(this, "login_exit");
        });
        EditText identifierField = findViewById(R.id.pico_personal_identifier);
        // With no soft keyboard and no key listener, the identifier only changes through the
        // keypad dialog; turning off focus in touch mode makes the first tap a click that opens
        // it.
        identifierField.setShowSoftInputOnFocus(false);
        identifierField.setKeyListener(null);
        identifierField.setTextIsSelectable(false);
        identifierField.setFocusable(true);
        identifierField.setFocusableInTouchMode(false);
        identifierField.setOnClickListener(v -> {
            PicoSystemNavigation.confirmUserReturn(this);
            showPersonalIdentifierKeypad();
        });


        // An intent marked FromGH while greenhouse auto-load is off ends the process.
        if ( getIntent().getBooleanExtra("FromGH", false) && !G.g_AutoLoadGreenHouse )
        {
            G.ExitProcess(this);
        }

        // THIS holds a static reference to the current instance for the listeners below; onDestroy
        // clears it only if it still points to this instance.
        THIS = this;

        CheckBox cbAutoStart = findViewById(R.id.cbAutoStart);
        cbAutoStart.setChecked(G.g_AutoLoadGreenHouse);
        // Toggling auto-load saves settings and broadcasts the update action so other components
        // can re-read the setting.
        cbAutoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicoSystemNavigation.confirmUserReturn(SignInActivity.this);
                boolean bIsChecked = ((CheckBox)v).isChecked();
                G.g_AutoLoadGreenHouse = bIsChecked;
                G.SaveSetting(THIS.getApplicationContext());
                Intent intent = new Intent();
                intent.setAction("biosignal.GH.APP.UPDATE.SETTING");
                THIS.sendBroadcast(intent);
                Log.d("BIO", "auto start checked");
            }
        });

        CheckBox cbChineseSvrhbAutoStart = (CheckBox) findViewById(R.id.cbChineseSvr);
        cbChineseSvrhbAutoStart.setChecked(G.g_UseChinaSrv);
        // This checkbox saves its state into G.g_UseChinaSrv and persists it at once.
        cbChineseSvrhbAutoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicoSystemNavigation.confirmUserReturn(SignInActivity.this);
                G.g_UseChinaSrv = ((CheckBox)v).isChecked();
                G.SaveSetting(THIS.getApplicationContext());
                Log.d("BIO", "auto start checked");
            }
        });

        acquireWakeLock();
   }

    private LocationManager locationManager;

    private void Init() {
        // G.LoadSetting must run before the fields are filled and before the zero-coordinate check
        // below, since both read values it loads.
        locationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        mEdtPasswd = (EditText) findViewById(R.id.edt_passwd);
        G.LoadSetting(getApplicationContext());
        mEdtEmail.setText(G.g_Email);
        mEdtPasswd.setText(G.g_Passwd);

        // if user has not set current loc, get it now
        try {
            // Both coordinates at exactly zero are treated as never set; isQuestDevice() devices
            // skip the lookup entirely.
            if (!isQuestDevice() && G.g_fLat == 0 && G.g_fLng == 0) {
                Location lastGpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location lastNetLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastGpsLoc != null || lastNetLoc != null) {
                    if (lastGpsLoc != null) {
                        G.g_fLat = (float) lastGpsLoc.getLatitude();
                        G.g_fLng = (float) lastGpsLoc.getLongitude();
                    }
                    // When both providers have a fix, the network fix is written second and so is
                    // the one that is kept and saved.
                    if (lastNetLoc != null) {
                        G.g_fLat = (float) lastNetLoc.getLatitude();
                        G.g_fLng = (float) lastNetLoc.getLongitude();
                    }
                    G.SaveSetting(getApplicationContext());
                } else {
                    // With no last fix, GPS updates every 1000 ms are requested if GPS is on;
                    // otherwise the enable dialog is shown.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mDlg = ProgressDialog.show(this, null, getString(R.string.getting_current_location));
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocUpdater);
                    } else {
                        ShowGPSEnableDlg();
                    }
                    // This return skips the emulator check, provisioning log and Report; the
                    // location listener or the GPS settings result calls Report later.
                    return;
                }
            }
        }
        catch (SecurityException ex) {
            Toast.makeText(this.getBaseContext(), getString(R.string.please_allow_gps), Toast.LENGTH_SHORT).show();
        }
        if (isEmulator()) {
            Log.d("BVP", "Running in a emulator");
            // Setting simulating here later makes the acquisition parameters use a fixed
            // communication port instead of the server's value.
            G.simulating = true;
        }
        maybePromptQuestApiProvisioning();
        Report();
    }

    public static boolean isEmulator() {
        // Any single match among these Build field checks returns true; none of them consult
        // runtime state.
        return    Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    private void ShowGPSEnableDlg() {
        // Cancel ends the process, while OK opens the system location settings for a result
        // handled by the GPS request code.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.gps_enable_required)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(SignInActivity.this.getBaseContext(), getString(R.string.cant_continue_without_gps), Toast.LENGTH_SHORT).show();
                        G.ExitProcess( SignInActivity.this);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(gpsIntent, LR_SIGNIN_REQ_GPS);
                    }
                })
                .create()
                .show();
    }


    private void showCustomToast( String messageText)
    {
        // A null or empty message does nothing; otherwise the in-layout toast view shows for 4000
        // ms and then hides.
        if( messageText == null  || messageText.length() < 1)
            return;
        TextView customToastView = (TextView)findViewById(R.id.custom_toast);
        customToastView.setText(messageText);

        customToastView.setVisibility(View.VISIBLE);
        // new Handler() binds to the calling thread's looper, so this must be called from the main
        // thread, where it also touches the view.
        new Handler().postDelayed(() -> customToastView.setVisibility(View.GONE), 4_000);
    }

    private TextView startupMessage;
    private LinearLayout startupOverlay;
    private ConnectivityManager startupConnectivity;
    private ConnectivityManager.NetworkCallback startupNetworkCallback;
    /**
     * Both startup fields run on the main looper; startupRetryAction is one fixed Runnable so
     * removeCallbacks can cancel exactly the pending retry.
     */
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    private final PicoStartupRetry startupRetry = new PicoStartupRetry();
    private final Runnable startupRetryAction = this::Report;
    /**
     * startupRequested becomes true on the first Report call and keeps retries eligible;
     * loginResumed mirrors resumed state so retries are not posted while paused.
     */
    private boolean startupRequested;
    private boolean loginResumed;

    private void showStartupWaiting() {
        // The idle timer stops while the waiting overlay covers the login content.
        stopLoginTimer();
        // The overlay is built once and added over android.R.id.content; later calls only update
        // the message and bring it to the front.
        if (startupOverlay == null) {
            startupOverlay = new LinearLayout(this);
            startupOverlay.setOrientation(LinearLayout.VERTICAL);
            startupOverlay.setGravity(Gravity.CENTER);
            startupOverlay.setPadding(32, 24, 32, 24);
            // The background 0xFFEDF3F8 has red 0xED=237, green 0xF3=243 and blue 0xF8=248, the
            // same color setDataOnUI sets with Color.rgb.
            startupOverlay.setBackgroundColor(0xFFEDF3F8);
            // A clickable overlay consumes touches so the login controls underneath cannot be used
            // while waiting.
            startupOverlay.setClickable(true);

            TextView title = new TextView(this);
            title.setText(R.string.clinic4_title);
            title.setTextSize(28);
            title.setTextColor(0xFF101857);
            startupOverlay.addView(title);

            startupMessage = new TextView(this);
            startupMessage.setTextSize(22);
            startupMessage.setTextColor(0xFF16324B);
            startupMessage.setGravity(Gravity.CENTER);
            startupMessage.setPadding(16, 24, 16, 24);
            startupOverlay.addView(startupMessage);

            LinearLayout buttons = new LinearLayout(this);
            startupOverlay.addView(buttons);

            Button retry = new Button(this);
            retry.setText(R.string.retry);
            // Retry asks for an immediate attempt, still subject to every guard in
            // scheduleStartupRetry.
            retry.setOnClickListener(v -> scheduleStartupRetry(true));
            buttons.addView(retry);

            Button wifi = new Button(this);
            wifi.setText(R.string.pico_wifi_settings);
            wifi.setOnClickListener(v -> {
                try {
                    // Opening network settings may fail; the failure is shown as the waiting
                    // message rather than thrown.
                    PicoSystemNavigation.open(this, true);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.pico_server_waiting, Toast.LENGTH_LONG).show();
                }
            });
            buttons.addView(wifi);

            FrameLayout root = findViewById(android.R.id.content);
            root.addView(startupOverlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // An empty headset serial shows the missing-serial text, since the report request cannot
        // be built without it.
        startupMessage.setText(PicoHeadsetIdentity.serial().isEmpty()
                ? R.string.pico_headset_serial_missing
                : R.string.pico_server_waiting);
        startupOverlay.setVisibility(View.VISIBLE);
        startupOverlay.bringToFront();
    }

    private void scheduleStartupRetry(boolean immediate) {
        // Removing the pending action first keeps at most one retry queued.
        startupHandler.removeCallbacks(startupRetryAction);
        // A retry is posted only while resumed, after startup was requested, before success and
        // while the activity is alive; immediate uses a 0 ms delay, otherwise
        // startupRetry.delayMs().
        if (loginResumed && startupRequested && !startupRetry.ready()
                && !loginExitRequested && !isFinishing() && !isDestroyed()) {
            startupHandler.postDelayed(startupRetryAction,
                    immediate ? 0 : startupRetry.delayMs());
        }
    }

    private void watchStartupNetwork() {
        // Registration happens once; a failed registration leaves the callback null so the next
        // Report call tries again.
        if (startupNetworkCallback != null) return;
        startupConnectivity =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        startupNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks arrive on a connectivity thread, so scheduling is moved to the
                // UI thread where the handler state is touched.
                runOnUiThread(() -> scheduleStartupRetry(true));
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                    NetworkCapabilities capabilities) {
                // A network becoming validated also triggers an immediate retry, not only a new
                // network appearing.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    runOnUiThread(() -> scheduleStartupRetry(true));
                }
            }
        };
        try {
            startupConnectivity.registerDefaultNetworkCallback(startupNetworkCallback);
        } catch (Exception e) {
            startupNetworkCallback = null;
        }
    }

    private void Report() {
        // startupRequested is set before the guards so onResume and the settings return still
        // retry even if this call stops early.
        startupRequested = true;
        // begin() returning false stops this call without touching the overlay or the pending
        // retry.
        if (loginExitRequested || isDestroyed() || isFinishing() || !startupRetry.begin()) return;
        startupHandler.removeCallbacks(startupRetryAction);
        watchStartupNetwork();
        // Without a network the attempt is closed as failed, the waiting overlay shows and a
        // delayed retry is queued; the network callback can bring it forward.
        if (!Utilities.IsNetworkAvailable(getApplicationContext())) {
            startupRetry.complete(false);
            showStartupWaiting();
            scheduleStartupRetry(false);
            Log.i("PicoStartupNetwork", "Waiting for network; application remains running");
            return;
        }
        showStartupWaiting();
        startupMessage.setText(R.string.pico_server_connecting);
        // The report task goes to the thread pool, and its result reaches the report case in
        // OnWaiterStop.
        MyWaiter waiter = new MyWaiter(this, mTaskDel, this.getString(R.string.request_phone_status_progress), LR_SIGNIN_TASK_REPORT);
        waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void maybePromptQuestApiProvisioning() {
        // Only isQuestDevice() devices resolve the orchestration config; every branch after that
        // only writes log lines and startup continues.
        if (!isQuestDevice()) {
            return;
        }

        SharedPrefsOrchestrationConfigProvider configProvider =
                new SharedPrefsOrchestrationConfigProvider(getApplicationContext());
        RuntimeEndpointConfig config = configProvider.resolve();
        Log.i("SignInActivity", "Quest API startup mode="
                + QuestApiConfigFormatter.describeProvisioningMode(config)
                + " source=" + config.getSource()
                + " base=" + config.getOrchestrationBaseUrl()
                + " auth=" + config.getAuthSource()
                + " transitionFallback=" + config.isTransitionFallback());
        if (!config.isValid()) {
            Log.w("SignInActivity", "Quest API provisioning missing or invalid; continuing without Quest API runtime");
            return;
        }
        if (config.isTransitionFallback()) {
            Log.w("SignInActivity", "Quest API is using controlled transition fallback; continuing without blocking startup");
            return;
        }
    }

    /**
     * Set when the keypad closes through enter and consumed by startAfterIdentifierEnter, which
     * clicks the start button once.
     */
    private boolean identifierEnterPending;

    private PicoIdentifierKeypad personalIdentifierKeypad;

    private void showPersonalIdentifierKeypad() {
        // Only one keypad exists at a time, and it does not open during exit or a running
        // acquisition.
        if (loginExitRequested || personalIdentifierKeypad != null || openingAcquisition
                || isFinishing()) return;
        final EditText field = findViewById(R.id.pico_personal_identifier);
        personalIdentifierKeypad = new PicoIdentifierKeypad(this, field.getText().toString(),
                (value, enter) -> {
                    // Enter is rejected before a clinic selection is ready or when a required
                    // identifier is blank; the callback then returns false without updating the
                    // field.
                    if (enter && (clinic4Selector == null || !clinic4Selector.isReady())) {
                        Toast.makeText(this, R.string.clinic4_select_required,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (enter && PicoSessionOptions.identifierMissing(
                            PicoSessionOptions.requiresIdentifier(this), value)) {
                        Toast.makeText(this, R.string.pico_identifier_required,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    field.setError(null);
                    field.setText(value);
                    // A plain accept only updates the text, while enter also marks the session
                    // start as pending.
                    identifierEnterPending = enter;
                    return true;
                });
        // Posting the start check lets the dialog finish closing; if focus has not returned yet,
        // onWindowFocusChanged runs the same check later.
        personalIdentifierKeypad.setOnDismissListener(dialog -> {
            personalIdentifierKeypad = null;
            field.post(() -> startAfterIdentifierEnter());
        });
        personalIdentifierKeypad.show();
    }

    private void startAfterIdentifierEnter() {
        // The pending flag is cleared before performClick so a later focus change cannot start the
        // session a second time.
        if (identifierEnterPending && personalIdentifierKeypad == null
                && hasWindowFocus() && !isFinishing()) {
            identifierEnterPending = false;
            findViewById(R.id.pico_start_session).performClick();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus after the keypad closes is the second path that can consume a pending
        // enter.
        if (hasFocus) startAfterIdentifierEnter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming re-arms an unfinished startup, picks up clinic list changes and clears the
        // opening flags so settings or acquisition can open again.
        loginResumed = true;
        if (startupRequested && !startupRetry.ready()) scheduleStartupRetry(true);
        if (clinic4Selector != null) clinic4Selector.reloadIfChanged();
        openingRequiredSettings = false;
        openingAcquisition = false;
        routeAfterClinicPage();
        startLoginTimer();
    }

    @Override
    protected void onPause() {
        // Clearing loginResumed before removing the retry keeps scheduleStartupRetry from
        // reposting while paused.
        loginResumed = false;
        stopLoginTimer();
        startupHandler.removeCallbacks(startupRetryAction);
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each touch-down marks the user as back in the app, before any view handles the
            // touch.
            PicoSystemNavigation.confirmUserReturn(this);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDestroy() {
        stopLoginTimer();
        loginResumed = false;
        // Closing the retry state and clearing every startup handler message keeps retries from
        // firing after destroy.
        startupRetry.close();
        startupHandler.removeCallbacksAndMessages(null);
        // Unregister errors are ignored and the callback reference is dropped either way.
        if (startupNetworkCallback != null && startupConnectivity != null) {
            try {
                startupConnectivity.unregisterNetworkCallback(startupNetworkCallback);
            } catch (Exception ignored) {
            }
            startupNetworkCallback = null;
        }
        identifierEnterPending = false;
        if (personalIdentifierKeypad != null) personalIdentifierKeypad.dismiss();
        if (clinic4Selector != null) clinic4Selector.close();
        // mHandler is static, so this clears its pending splash and greenhouse posts no matter
        // which instance queued them.
        mHandler.removeCallbacksAndMessages(null);
        // Location updates and the progress dialog exist only if Init ran, which locationManager
        // being non-null shows.
        if (locationManager != null) {
            locationManager.removeUpdates(mLocUpdater);
            if (mDlg != null) {
                mDlg.dismiss();
                mDlg = null;
            }
        }
        // The receiver is unregistered at most once and then nulled.
        if (m_BroadcastReceiver != null && mBroadcastReceiverRegistered) {
            unregisterReceiver(m_BroadcastReceiver);
            mBroadcastReceiverRegistered = false;
            m_BroadcastReceiver = null;
        }
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
        if (THIS == this) {
            THIS = null;
        }
        super.onDestroy();

    }

    /**
     * Receives location updates requested in Init and in onActivityResult.
     */
    private final LocationListener mLocUpdater = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed on the first fix, making the request one-shot; the fix is saved
            // and Report then starts the delayed startup.
            locationManager.removeUpdates(this);
            G.g_fLat = (float)location.getLatitude();
            G.g_fLng = (float)location.getLongitude();
            G.SaveSetting(getApplicationContext());
            if (mDlg != null) {
                mDlg.dismiss();
                mDlg = null;
            }
            Report();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.i("GreenHouse", "s :" +  i);
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.i("GreenHouse", "s :" +  s);
        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The GPS request code passes whatever result code comes back; any other code needs
        // RESULT_OK to be handled here.
        if (resultCode == RESULT_OK || requestCode == LR_SIGNIN_REQ_GPS) {
            switch (requestCode) {
                case LR_SIGNIN_REQ_GPS:
                    // isQuestDevice() devices skip location entirely on return from settings and
                    // report at once.
                    if (isQuestDevice()) {
                        Report();
                        return;
                    }
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mDlg = ProgressDialog.show(this, null, getString(R.string.getting_current_location));
                        try {
                            // This retry requests updates with a 0 ms interval, unlike the 1000 ms
                            // used in Init.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocUpdater);
                        } catch (SecurityException ex) {
                            Toast.makeText(this.getBaseContext(), getString(R.string.please_allow_gps), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this.getBaseContext(), getString(R.string.cant_continue_without_gps), Toast.LENGTH_SHORT).show();
                        G.ExitProcess(this);
                    }
                    break;

                case LR_GREENHOUSE_ACTIVITY:
                    // After GreenHouseActivity returns with RESULT_OK, a report is posted 10
                    // seconds later, but only if the inputs still pass CheckUserInput.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if( CheckUserInput()) {
                                // complete(false) is called before Report, so this report starts
                                // from a failed-attempt state in the retry object.
                                startupRetry.complete(false);
                                Report();
                            }
                        }
                    }, 10000);  // Report again after 10 seconds
                    break;
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole app: G.ExitProcess, then finishAffinity, then System.exit(0), after
        // which nothing else in the process runs.
        G.ExitProcess(this);
        super.onBackPressed();
        finishAffinity();
        System.exit(0);
    }

    public void onClick(View v) {
        PicoSystemNavigation.confirmUserReturn(this);
        Log.d("Login", "Stop login timeout check due to user input");
        // Must Stop timer first.
        stopLoginTimer();
        switch( v.getId())
        {
            case R.id.cbAutoStart:
                CheckBox ckAutoStart = (CheckBox)v;
                boolean bIsChecked = ckAutoStart.isChecked();
                G.g_AutoLoadGreenHouse = bIsChecked;
                G.SaveSetting(getApplicationContext());
                break;

            case R.id.pico_manual:
                startActivity(new Intent(this, PicoManualActivity.class));
                break;

            case R.id.pico_headset_wifi:
                PicoSystemNavigation.open(this, true);
                break;

            case R.id.btn_language:
                AppLanguageSelectionUi.showLanguageDialog(this);
                break;

            // The privacy button opens the server-provided address when one is set and a fixed
            // address otherwise.
            case R.id.btn_privacy: {
                String url = !TextUtils.isEmpty(G.g_privacyPolicyUrlAddress) ?
                        G.g_privacyPolicyUrlAddress :
                        "http://www.training-portal.example/index.php/privacy/";
                Utilities.openURL(this, url);
                break;
            }

            case R.id.btn_help: {
                // Help opens the server's button 6 action when set; otherwise it opens a fixed
                // instructions page through an ACTION_VIEW intent.
                if( !TextUtils.isEmpty(G.g_button6Action)) {
                    Utilities.openURL(this, G.g_button6Action);
                }else {
                    Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.training-portal.example/index.php/instructions/"));
                    startActivity(httpIntent);
                }
                break;
            }

            // For each legacy button, a non-empty server action address replaces the built-in
            // behavior; the button numbers match those in setDataOnUI.
            case R.id.btn_near_me:
                if( !TextUtils.isEmpty(G.g_button5Action))
                    Utilities.openURL(this, G.g_button5Action);
                else if( CheckUserInput()) {
                    MyWaiter waiter = new MyWaiter(this, mTaskDel, this.getString(R.string.login_progress), LR_SIGNIN_TASK_NEAR_ME);
                    waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            case R.id.btn_bioFeedback:
                if( !TextUtils.isEmpty(G.g_button1Action))
                    Utilities.openURL(this, G.g_button1Action);
                else if (CheckUserInput()) {
                    MyWaiter waiter = new MyWaiter(this, mTaskDel, getString(R.string.login_progress), LR_BIOFEED_TASK_LOGIN);
                    waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            case R.id.btn_login:
                if( !TextUtils.isEmpty(G.g_button2Action))
                    Utilities.openURL(this, G.g_button2Action);
                else if( CheckUserInput()) {
                    MyWaiter waiter = new MyWaiter(this, mTaskDel, getString(R.string.login_progress), LR_SIGNIN_TASK_LOGIN);
                    waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            case R.id.btn_greenhouse: //Auto Load Green House
                if( !TextUtils.isEmpty(G.g_button3Action))
                    Utilities.openURL(this, G.g_button3Action);
                else {
                    // Auto-load is set before CheckUserInput, so it stays set even when validation
                    // fails.
                    G.g_AutoLoadGreenHouse = true;
                    if (CheckUserInput()) {
                        MyWaiter waiter = new MyWaiter(this, mTaskDel, getString(R.string.login_progress), LR_GREENHOUSE_TASK_LOGIN);
                        waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            case R.id.btn_register:
                if( !TextUtils.isEmpty(G.g_button4Action))
                    Utilities.openURL(this, G.g_button4Action);
                else
                {
                    startActivity(new Intent(this, SignUpActivity.class));
                    overridePendingTransition(R.anim.slide_pop_in, R.anim.slide_pop_out);
                }
                break;
            // These two buttons only request start or stop of the background audio service and
            // show a toast.
            case R.id.btn_background_audio_start:
                Log.i("BQS_AUDIO_PROOF", "BQS_AUDIO_PROOF_START_BUTTON");
                BackgroundAudioProofService.requestStart(this);
                Toast.makeText(SignInActivity.this, getString(R.string.start_background_audio_test), Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_background_audio_stop:
                Log.i("BQS_AUDIO_PROOF", "BQS_AUDIO_PROOF_STOP_BUTTON");
                BackgroundAudioProofService.requestStop(this);
                Toast.makeText(SignInActivity.this, getString(R.string.stop_background_audio_test), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private boolean CheckUserInput() {
        // Checks run in order: device binding, clinic selection, email format, then a non-empty
        // password; the first failure shows a toast and returns false.
        if (!PicoDeviceBinding.load(this).configuredForAcquisition(this)) {
            Toast.makeText(this, R.string.pico_binding_required,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (clinic4Selector == null || !clinic4Selector.isReady()) {
            Toast.makeText(this, R.string.clinic4_select_required,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // As a side effect the field values are copied into mStrEmail and mStrPasswd, which the
        // background login task reads.
        mStrEmail = mEdtEmail.getText().toString();
        if( TextUtils.isEmpty(mStrEmail) || !Utilities.ValidEmail(mStrEmail)) {
            Toast.makeText(this, getString(R.string.please_enter_valid_email), Toast.LENGTH_SHORT).show();
            mEdtEmail.requestFocus();
            return false;
        }
        mStrPasswd = mEdtPasswd.getText().toString();
        if( TextUtils.isEmpty(mStrPasswd)) {
            Toast.makeText(this, getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
            mEdtPasswd.requestFocus();
            return false;
        }
        return true;
    }

    private void setDataOnUI( Bitmap bmp)  {
        // A null bitmap, from a failed download or no logo address, falls back to the bundled
        // logo.
        if( bmp != null )
            mLogoContainer.setImageBitmap( bmp);
        else
            mLogoContainer.setImageResource(R.drawable.logo);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearlayout_parent);
        linearLayout.setBackgroundColor(Color.rgb(237, 243, 248));
        Button btn1 = findViewById(R.id.btn_bioFeedback);
        Button btn2 = findViewById(R.id.btn_login);
        Button btn3 = findViewById(R.id.btn_greenhouse);
        Button btn4 = findViewById(R.id.btn_register);
        Button btn5 = findViewById(R.id.btn_near_me);
        Button btn6 = findViewById(R.id.btn_help);
        // Each of the six buttons is shown and styled only when the server sent non-empty text for
        // it; otherwise it is hidden.
        if( !TextUtils.isEmpty(G.g_button1Text)) {
            btn1.setVisibility(View.VISIBLE);
            btn1.setText(G.g_button1Text );
            setButtonColor(btn1);
        }
        else
            btn1.setVisibility(View.GONE);
        if( !TextUtils.isEmpty(G.g_button2Text)) {
            btn2.setVisibility(View.VISIBLE);
            btn2.setText(G.g_button2Text);
            setButtonColor(btn2);
        }
        else
            btn2.setVisibility(View.GONE);
        if( !TextUtils.isEmpty(G.g_button3Text)) {
            btn3.setVisibility(View.VISIBLE);
            btn3.setText(G.g_button3Text );
            setButtonColor(btn3);
        }
        else
            btn3.setVisibility(View.GONE);
        if( !TextUtils.isEmpty(G.g_button4Text)) {
            btn4.setVisibility(View.VISIBLE);
            btn4.setText(G.g_button4Text);
            setButtonColor(btn4);
        }
        else
            btn4.setVisibility(View.GONE);
        if( !TextUtils.isEmpty(G.g_button5Text)) {
            btn5.setVisibility(View.VISIBLE);
            btn5.setText(G.g_button5Text );
            setButtonColor(btn5);
        }
        else
            btn5.setVisibility(View.GONE);
        if( !TextUtils.isEmpty(G.g_button6Text)) {
            btn6.setVisibility(View.VISIBLE);
            btn6.setText(G.g_button6Text );
            setButtonColor(btn6);
        }
        else
            btn6.setVisibility(View.GONE);
        // The legacy action container is hidden regardless of which buttons were just made
        // visible.
        findViewById(R.id.pico_legacy_login_actions).setVisibility(View.GONE);
        CheckBox ckAutoLoad = (CheckBox) findViewById(R.id.cbAutoStart);
        if( !TextUtils.isEmpty(G.g_check1Text)) {
            ckAutoLoad.setVisibility(View.VISIBLE);
            ckAutoLoad.setText(G.g_check1Text );
        }
        else
            ckAutoLoad.setVisibility(View.GONE);
    }

    private void setButtonColor( Button btn )
    {
        // Setting the selector first makes getBackground return a StateListDrawable, which the
        // cast below depends on.
        btn.setBackgroundResource(R.drawable.botton_selector);
        StateListDrawable bkObj = (StateListDrawable)btn.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) bkObj.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        // Only the child at index 2 of the selector's drawables gets the server color;
        // G.g_buttonsColor must be a string Color.parseColor accepts, such as #1E88E5.
        GradientDrawable gradientDrawablePressed = (GradientDrawable) drawableItems[2];
        gradientDrawablePressed.setColor(Color.parseColor( G.g_buttonsColor));
    }

    //Start from here, we handling the background processing

    private MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {

        // Does the network or download work for each task id on a pool thread and returns its
        // result to OnWaiterStop; an unknown id returns null.
        @Override
        public Object OnWaiterWork(MyWaiter waiter, Object... param) {

            if( waiter.GetTaskId() == LR_SIGNIN_TASK_REPORT)
            {
                try {
                    Context context = getApplicationContext();
                    boolean networkUp = Utilities.IsNetworkAvailable(context);
                    Map<String, String> map = new HashMap<>();
                    map.put("storeprocedure", "mobile_request_service");
                    map.put("param1", Build.MODEL);
                    String serial = PicoHeadsetIdentity.serial();
                    // An empty headset serial returns null, which OnWaiterStop treats as a failed
                    // report and retries.
                    if (serial.isEmpty()) return null;
                    map.put("param2", serial);

                    map.put("param3", "Need To Fix IMEI Android Code");

                    // Online, coordinates use six decimals; for example 32.0853 and 34.7818 become
                    // "32.085300, 34.781800" in an English locale.
                    if( networkUp ) {
                        map.put("param4", Utilities.GetLocalIpAddress(true));
                        map.put("param5", String.format("%1$,.6f, %2$,.6f", G.g_fLat, G.g_fLng));
                    }
                    else {
                        map.put("param4", "NO Wifi");
                        map.put("param5", "NO GPS");
                    }

                    map.put("param6", Float.toString(Utilities.GetBatteryLevel(context)));
                    map.put("param7", Utilities.GetCurrentLanguage());
                    map.put("param8", networkUp ? "Y":"N");
                    map.put("param9", Utilities.GetCurrentAppVersion(context));

                    // The report always goes to the fixed startup endpoint through startupManager,
                    // because the regional server address is only known after this response.
                    return G.CheckAndGetData(WebManager.startupManager().PostRequest("https://www.startup-service.example/bfa/Data/DBInterface.ashx", map, List.class));
                } catch (Exception e) {
                    Log.w("PicoStartupNetwork", "Startup request failed: " + e.getClass().getSimpleName());
                    return null;
                }
            }
            else if( waiter.GetTaskId() == LR_SIGNIN_TASK_LOGIN  || waiter.GetTaskId() == LR_SIGNIN_TASK_NEAR_ME
               || waiter.GetTaskId() == LR_BIOFEED_TASK_LOGIN  || waiter.GetTaskId() == LR_GREENHOUSE_TASK_LOGIN )
            {
                String password;
                try {
                    // The selector must confirm the email still matches its selected identity and
                    // supplies the password; any exception or mismatch makes the task return null.
                    if (clinic4Selector == null
                            || !clinic4Selector.verifyLoginIdentity(mStrEmail)) return null;
                    password = clinic4Selector.loginPassword(mStrEmail);
                    // The password is kept for the parameters task that follows an acquisition
                    // login and is cleared there.
                    picoMonitorPassword = password;
                } catch (Exception e) {
                    return null;
                }
                Context context = getApplicationContext();
                boolean networkUp = Utilities.IsNetworkAvailable(context);
                Map<String, String> map = new HashMap<>();
                map.put("storeprocedure", "login_user_android");
                map.put("param1", mStrEmail);
                map.put("param2", password);
                map.put("param3", Build.MODEL);
                String serial = PicoHeadsetIdentity.serial();
                if (serial.isEmpty()) return null;
                map.put("param4", serial);
                map.put("param5", "");

                if (networkUp) {
                    map.put("param6", Utilities.GetLocalIpAddress(true));
                    // Unlike the report, this login formats coordinates through G.GetString inside
                    // parentheses.
                    map.put("param7", String.format("(%s, %s)", G.GetString(G.g_fLat), G.GetString(G.g_fLng)));
                }
                else {
                    map.put("param6", "NO Wifi");
                    map.put("param7", "NO GPS");
                }

                map.put("param8", Float.toString(Utilities.GetBatteryLevel(context)));
                map.put("param9", Utilities.GetCurrentLanguage());
                map.put("param10",networkUp ? "Y": "N");
                map.put("param11", Utilities.GetCurrentAppVersion(context));

                // Login uses G.g_ServerUrl, the regional database address set by the last
                // successful report.
                return G.CheckAndGetData(WebManager.sharedManager().PostRequest(G.g_ServerUrl, map, List.class));
            }
            else if( waiter.GetTaskId() == LR_BIOFEED_TASK_USER_PARAMS)
            {
                try {
                    // Builds the monitor parameters from the authenticated user number, the
                    // selected email, the stored password, the headset serial and the current
                    // request id.
                    return PicoMonitorClient.create(
                            G.g_UsrNum,
                            mStrEmail,
                            picoMonitorPassword,
                            PicoHeadsetIdentity.serial(),
                            picoMonitorRequest);
                } catch (Exception e) {
                    return null;
                } finally {
                    // The finally block clears the stored password whether create succeeds or
                    // throws, so it serves one request only.
                    picoMonitorPassword = "";
                }
            }
            else if( waiter.GetTaskId() == LR_GREENHOUSE_TASK_USER_PARAMS)
            {
                Map<String, String> map = new HashMap<>();
                map.put("storeprocedure", "get_user_parameters");
                // The greenhouse parameter request sends only the user number as text.
                map.put("param1", ""+G.g_UsrNum);

                return G.CheckAndGetData(WebManager.sharedManager().PostRequest(G.g_ServerUrl, map, List.class));
            }
            else if( waiter.GetTaskId() == LR_SIGNIN_TASK_SHOW_SPLASH )
            {
                Bitmap icon = null;
                // A failed or missing splash address yields a null bitmap, which OnWaiterStop
                // turns into showing the login content directly.
                String imgurl = G.g_login_page_url;
                try {
                    InputStream in = new URL(imgurl).openStream();
                    icon = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                return icon;
            }
            else if( waiter.GetTaskId() == LR_SIGNIN_TASK_SHOW_LOGO_ON_LOGIN_PAGE)
            {
                Bitmap icon = null;
                // Downloads the login logo the same way; a null result makes setDataOnUI use the
                // bundled logo.
                String imgurl = G.g_loginLogoUrl;
                try {
                    InputStream in = new URL(imgurl).openStream();
                    icon = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                return icon;
            }

            return null;
        }

        // Handles each task's result; nothing is done once exit was requested or the activity is
        // finishing or destroyed.
        @Override
        public void OnWaiterStop(MyWaiter waiter, Object obj) {

            if (loginExitRequested || isDestroyed() || isFinishing()) return;
            int taskId = waiter.GetTaskId();
            // For login tasks, a positive user_number that does not match the selector's
            // authenticated patient stops here with a mismatch toast; zero or a non-number result
            // goes on to the task case.
            if ((taskId == LR_SIGNIN_TASK_LOGIN || taskId == LR_SIGNIN_TASK_NEAR_ME
                    || taskId == LR_BIOFEED_TASK_LOGIN || taskId == LR_GREENHOUSE_TASK_LOGIN)
                    && obj instanceof Map) {
                Object authenticated = ((Map<?, ?>) obj).get("user_number");
                if (authenticated instanceof Number) {
                    int number = ((Number) authenticated).intValue();
                    if (number > 0 && (clinic4Selector == null
                            || !clinic4Selector.matchesAuthenticatedPatient(number))) {
                        openingAcquisition = false;
                        Toast.makeText(SignInActivity.this, R.string.clinic4_identity_mismatch,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            switch (waiter.GetTaskId()) {
                case LR_SIGNIN_TASK_REPORT:
                {
                    Map<String, Object> result = obj instanceof Map ? (Map<String, Object>) obj : null;
                    // Only a map that PicoStartupRetry.validResponse accepts counts as success;
                    // anything else falls to the failure path after this block.
                    if (result != null && PicoStartupRetry.validResponse(result)) {
                        startupRetry.complete(true);
                        startupHandler.removeCallbacks(startupRetryAction);
                        if (startupOverlay != null) startupOverlay.setVisibility(View.GONE);
                        Log.i("PicoStartupNetwork", "Server startup configuration received");
                        String last_software_version = (String) result.get("last_software_version");
                        if (last_software_version != null) {
                            String current_software_version = Utilities.GetCurrentAppVersion(getApplicationContext());
                            // A version mismatch ends the activity only when the server also sent
                            // a message; a mismatch with no message continues.
                            if (!current_software_version.equals(last_software_version)) {
                                String revision_message = (String) result.get("wrong_version_message");
                                if (revision_message != null) {
                                    Toast.makeText(getBaseContext(), revision_message, Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                            }
                        }
                        String allow = (String) result.get("service_allow");
                        String not_allow_message = (String) result.get("not_allow_message");
                        // Only the first character of service_allow is checked: "no" blocks the
                        // app with the server's message, "yes" continues.
                        char c = allow.charAt(0);
                        if (c == 'n') {
                            Toast.makeText(getBaseContext(), not_allow_message, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        //update the global variables
                        G.g_UploadUrl = (String) result.get("regional_upload_url");
                        G.g_ServerUrl = (String) result.get("regional_database_url");
                        G.g_UploadPicUrl = (String) result.get("files_upload_page_url");

                        // login_page_timer counts seconds and login_page_timeout counts minutes; a
                        // timer of 5 shows the splash for 5000 ms and a timeout of 3 arms a 180000
                        // ms idle timer.
                        G.g_login_page_timer = (Integer) result.get("login_page_timer");
                        G.g_login_page_url = (String) result.get("login_page_url");
                        G.g_loginLogoUrl = (String) result.get("login_logo_url");

                        G.g_pageBackgroundColor = (String) result.get("page_background_color");
                        G.g_buttonsColor = (String) result.get("buttons_color");

                        G.g_button1Text = (String) result.get("button_1_text");
                        G.g_button1Action = (String) result.get("button_1_action");

                        G.g_button2Text = (String) result.get("button_2_text");
                        G.g_button2Action = (String) result.get("button_2_action");

                        G.g_button3Text = (String) result.get("button_3_text");
                        G.g_button3Action = (String) result.get("button_3_action");

                        G.g_button4Text = (String) result.get("button_4_text");
                        G.g_button4Action = (String) result.get("button_4_action");

                        G.g_button5Text = (String) result.get("button_5_text");
                        G.g_button5Action = (String) result.get("button_5_action");

                        G.g_button6Text = (String) result.get("button_6_text");
                        G.g_button6Action = (String) result.get("button_6_action");

                        G.g_check1Text = (String) result.get("check_1_text");

                        G.g_privacyPolicyUrlAddress = (String) result.get("privacy_policy_url_address");

                        G.g_firstPageTopButtonText = (String) result.get("first_page_top_button_text");
                        G.g_firstPageTopButtonAction = (String) result.get("first_page_top_button_action");
                        G.g_secondPageMiddleButtonText = (String) result.get("second_page_middle_button_text");
                        G.g_secondPageRightButtonText = (String) result.get("second_page_right_button_text");
                        G.g_load_page_message = (String) result.get("load_page_message");
                        G.g_second_page_middle_button_action = (String) result.get("second_page_middle_button_action");

                        G.g_login_page_timeout = (Integer) result.get("login_page_timeout");
                        // The selector retries its own loading now that server addresses are
                        // known.
                        if (clinic4Selector != null) clinic4Selector.retryAfterStartup();

                        showCustomToast(G.g_load_page_message);
                        m_bLoginSuccess = false;
                        m_bHasLoginImg = false;
                        // The logo is downloaded when an address exists; otherwise the UI is laid
                        // out at once with the bundled logo.
                        if (!TextUtils.isEmpty(G.g_loginLogoUrl)) {
                            MyWaiter thumb_waiter = new MyWaiter(SignInActivity.this, mTaskDel, getString(R.string.show_login_info_progress), LR_SIGNIN_TASK_SHOW_LOGO_ON_LOGIN_PAGE);
                            thumb_waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            setDataOnUI(null);
                        }
                        // Show the splash image
                        if (G.g_login_page_timer > 0) {
                            MyWaiter waiter2 = new MyWaiter(SignInActivity.this, mTaskDel, getString(R.string.show_splash_progress), LR_SIGNIN_TASK_SHOW_SPLASH);
                            waiter2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showLoginContent();
                        }
                        return;
                    }
                    // Any invalid or missing report closes the attempt as failed, shows the
                    // waiting overlay and queues a delayed retry.
                    startupRetry.complete(false);
                    showStartupWaiting();
                    scheduleStartupRetry(false);
                }
                break;

                case LR_SIGNIN_TASK_LOGIN:
                {
                    if (obj == null) {
                        Toast.makeText(SignInActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> result2 = (Map<String, Object>) obj;
                        int usr_num = (int) result2.get("user_number");
                        // user_number 0 means the credentials were rejected; otherwise the
                        // credentials are saved and the next screen opens.
                        if (usr_num == 0) {
                            Toast.makeText(SignInActivity.this, getString(R.string.incorrect_email_password), Toast.LENGTH_SHORT).show();
                        } else {
                            G.g_Email = mStrEmail;
                            G.g_Passwd = mStrPasswd;
                            G.g_UsrNum = usr_num;
                            G.SaveSetting(getApplicationContext());
                            startActivity(new Intent(SignInActivity.this, KinesiologyActivity.class));
                        }
                    }
                }
                break;

                case LR_BIOFEED_TASK_LOGIN:
                {
                    if (obj == null) {
                        openingAcquisition = false;
                        Toast.makeText(SignInActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Map<String, Object> result2 = (Map<String, Object>) obj;
                        int usr_num = (int) result2.get("user_number");

                        // The sensor name comes from the saved device binding, not from the login
                        // response.
                        G.ble_name = PicoDeviceBinding.load(SignInActivity.this).sensorSerial;
                        String loginUrl = (String) result2.get("login_url_address");
                        try {
                            // The return value is not used; a thrown exception from the login URL
                            // check counts as a failed login.
                            PicoPatientLogin.passwordFromWebEntry(mStrEmail, loginUrl);
                        } catch (Exception ignored){
                            openingAcquisition = false;
                            Toast.makeText(SignInActivity.this, R.string.login_failed,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        G.login_url_address = loginUrl;

                        if (usr_num == 0) {
                            openingAcquisition = false;
                            Toast.makeText(SignInActivity.this, getString(R.string.incorrect_email_password), Toast.LENGTH_SHORT).show();
                        } else if( G.ble_name == null || G.ble_name.length() < 1) {
                            if (!PicoUsbAcquisition.present(SignInActivity.this)) {
                                openingAcquisition = false;
                                Toast.makeText(SignInActivity.this, getString(R.string.no_ble_name_from_server), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            G.g_Email = mStrEmail;
                            G.g_Passwd = "";
                            G.g_UsrNum = usr_num;

                            MyWaiter paramsWaiter = new MyWaiter(SignInActivity.this, mTaskDel, getString(R.string.fetching_params_progress), LR_BIOFEED_TASK_USER_PARAMS);
                            paramsWaiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else {
                            G.g_Email = mStrEmail;
                            G.g_Passwd = "";
                            G.g_UsrNum = usr_num;

                            MyWaiter paramsWaiter = new MyWaiter(SignInActivity.this, mTaskDel, getString(R.string.fetching_params_progress), LR_BIOFEED_TASK_USER_PARAMS);
                            paramsWaiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                break;

                case LR_BIOFEED_TASK_USER_PARAMS:
                {
                    // The patient is checked again because the selection may have changed while
                    // the parameters request ran.
                    if (openingAcquisition && (clinic4Selector == null
                            || !clinic4Selector.matchesAuthenticatedPatient(G.g_UsrNum))) {
                        openingAcquisition = false;
                        return;
                    }
                    if (obj == null) {
                        openingAcquisition = false;
                        openingAcquisition = false;
                        Toast.makeText(SignInActivity.this, getString(R.string.fetching_params_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Map result = (Map<String, Object>) obj;

                        G.session_number = (int)result.get("session_number");
                        G.login_url_address = (String)result.get("entry_url");
                        G.picoEntryTicket = (String) result.get("entry_ticket");
                        G.picoNativeToken = (String) result.get("native_token");
                        G.first_name = (String)result.get("first_name");
                        G.family_name = (String)result.get("family_name");
                        G.max_session_length = (int)result.get("max_session_length");
                        // A simulated run uses the fixed port string 720 instead of the server's
                        // communication_port.
                        if (G.simulating) G.communication_port = "720";
                        else  G.communication_port = (String)result.get("communication_port");
                        G.communication_ip = (String)result.get("communication_ip");
                        // use_ble_reader is switched off before WebVRActivity opens;
                        // openingAcquisition stays true until the next onResume.
                        G.use_ble_reader = false;
                        startActivity(new Intent(SignInActivity.this, WebVRActivity.class));
                    }
                }
                break;

                case LR_SIGNIN_TASK_NEAR_ME: //Near ME
                {
                    if (obj == null) {
                        Toast.makeText(SignInActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> result2 = (Map<String, Object>) obj;
                        int usr_num = (int) result2.get("user_number");

                        if (usr_num == 0) {
                            Toast.makeText(SignInActivity.this, getString(R.string.incorrect_email_password), Toast.LENGTH_SHORT).show();
                        } else {
                            G.g_Email = mStrEmail;
                            G.g_Passwd = mStrPasswd;
                            G.g_UsrNum = usr_num;
                            G.SaveSetting(getApplicationContext());

                            // isQuestDevice() devices open the device scan screen and others the
                            // Bluetooth screen; this activity then finishes.
                            if (isQuestDevice())
                                startActivity(new Intent(SignInActivity.this, DeviceScanActivity.class));
                            else
                                startActivity(new Intent(SignInActivity.this, BleMainActivity.class));
                            finish();
                        }
                    }
                }
                break;

                case LR_SIGNIN_TASK_SHOW_SPLASH:              //Load the splash image
                {
                    Bitmap bmp = (Bitmap) obj;
                    if( bmp == null ){
                        showLoginContent();
                        return;
                    }

                    m_login_img_view.setVisibility(View.VISIBLE);
                    m_login_img_view.setImageBitmap(bmp);
                    Log.i("PicoStartup", "Marketing page visible for " + G.g_login_page_timer + " seconds");
                    m_bHasLoginImg = true;
                    // mHandler shows the login content after g_login_page_timer seconds, turning
                    // the value into milliseconds with a long multiply.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLoginContent();
                            m_bHasLoginImg = false;
                        }
                    }, G.g_login_page_timer * 1000L);
                    // At this point clinicPageFinished is still false, so startLoginMonitor arms
                    // no timer yet and only attaches the text watchers.
                    if (G.g_login_page_timeout > 0) {
                        startLoginMonitor();
                    }
                }
                break;

                case LR_SIGNIN_TASK_SHOW_LOGO_ON_LOGIN_PAGE:              //Load the login page logo
                {
                    Bitmap bmp = (Bitmap) obj;
                    // setDataOnUI accepts the null from a failed download and uses the bundled
                    // logo.
                    setDataOnUI(bmp);
                }
                break;

                case LR_GREENHOUSE_TASK_LOGIN:
                {
                    if (obj == null) {
                        Toast.makeText(SignInActivity.this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> result3 = (Map<String, Object>) obj;
                        // A non-zero user number saves the credentials and chains the greenhouse
                        // parameters request.
                        int usr_num2 = (int) result3.get("user_number");

                        if (usr_num2 == 0) {
                            Toast.makeText(SignInActivity.this, getString(R.string.incorrect_email_password), Toast.LENGTH_SHORT).show();
                        } else {
                            G.g_Email = mStrEmail;
                            G.g_Passwd = mStrPasswd;
                            G.g_UsrNum = usr_num2;
                            G.SaveSetting(getApplicationContext());

                            MyWaiter paramsWaiter = new MyWaiter(SignInActivity.this, mTaskDel, getString(R.string.fetching_params_progress), LR_GREENHOUSE_TASK_USER_PARAMS);
                            paramsWaiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                break;

                case LR_GREENHOUSE_TASK_USER_PARAMS:
                {
                    if (obj == null) {
                        Toast.makeText(SignInActivity.this, getString(R.string.fetching_params_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Map result = (Map<String, Object>) obj;

                        G.session_number = (int)result.get("session_number");
                        G.first_name = (String)result.get("first_name");
                        G.family_name = (String)result.get("family_name");
                        G.max_session_length = (int)result.get("max_session_length");
                        G.communication_ip = (String)result.get("communication_ip");
                        G.communication_port = (String)result.get("communication_port");

                        m_bLoginSuccess = true;
                        // GreenHouseActivity opens here only when no splash is showing.
                        if( !m_bHasLoginImg )
                            startGreenHouseActivity();
                    }
                }
                break;
            }
        }
    };

    /**
     * Static handler created when the class loads and shared by every instance; used for the
     * splash delay and the greenhouse repost.
     */
    public static Handler mHandler  = new Handler();

    static SignInActivity THIS = null;

    /**
     * The receiver ends the app only for the service event action carrying a CMD extra of 1000;
     * other actions are only logged.
     */
    private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( action == null ) return;

            Log.i("GreenHouse", "Action:" +  action);

            if (action.equals("biosignal.GH.SERVICE.EVT") && intent.getIntExtra("CMD", -1) == 1000) {
                GreenHouseService.SaveEvent("Exit APP" );
                // The exit event is saved before finish and System.exit end the process.
                finish();
                System.exit(0);
            }
        }
    };

    /**
     * The idle handler runs only the login timer, so stopLoginTimer can clear every message on it.
     */
    private final Handler loginIdleHandler = new Handler(Looper.getMainLooper());
    private final PicoLoginIdleGuard loginIdleGuard = new PicoLoginIdleGuard();

    private void stopLoginTimer() {
        // Cancelling the guard makes any timer already queued fail its generation check even if it
        // runs.
        loginIdleGuard.cancel();
        loginIdleHandler.removeCallbacksAndMessages(null);
    }

    private boolean loginTimeoutEligible() {
        View content = findViewById(R.id.pico_login_content);
        // The timeout applies only while resumed, after the clinic page, with no acquisition or
        // exit in progress, with window focus and with the login content actually on screen.
        return loginResumed && clinicPageFinished && !openingAcquisition
                && !loginExitRequested && !isFinishing() && !isDestroyed()
                && hasWindowFocus() && content != null && content.isShown();
    }

    private void startLoginTimer() {
        stopLoginTimer();
        // The timer re-checks eligibility, and a timeout of zero or less disables it.
        if (!loginTimeoutEligible() || G.g_login_page_timeout <= 0) return;
        // Each arm returns a new generation; consume succeeds only for the latest one and only if
        // still eligible when the delay ends.
        long generation = loginIdleGuard.arm();
        loginIdleHandler.postDelayed(() -> {
            if (!loginIdleGuard.consume(generation, loginTimeoutEligible())) return;
            Log.i("PicoLoginIdle", "Visible login idle timeout; restarting startup");
            loginExitRequested = true;
            PicoRestartCoordinator.request(this, "login_idle_timeout");
        }, TimeUnit.MINUTES.toMillis(G.g_login_page_timeout));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any key or touch cancels the timer; it is armed again only from onResume,
        // showLoginContent, the settings return or startLoginMonitor.
        stopLoginTimer();
    }

    private void setupEditTextListeners() {
        // Every call adds another pair of watchers; typing in either field cancels the idle timer.
        mEdtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BVP", "User input, reset login timer");
                stopLoginTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEdtPasswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BVP", "User input, reset login timer");
                stopLoginTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // Start the login timer check
    private void startLoginMonitor() {
        // Arms the timer when eligible and then attaches the text watchers that cancel it on
        // typing.
        startLoginTimer();
        setupEditTextListeners();
    }
}
