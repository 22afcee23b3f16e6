/*
 * Entry screen for the BLE feature. It renames the local Bluetooth adapter to "BSS" followed by
 * G.g_UsrNum, makes sure Bluetooth is on and multi-advertisement is supported, and checks location
 * services before adding the scanner and advertiser fragments. Each gate that needs the user, such
 * as enabling Bluetooth or opening location settings, is an activity launched for a result.
 * onActivityResult re-runs the same checks, so setupFragments is reached only after every gate
 * passes. The static THIS reference lets the scan list start the next screen and finish this one.
 */
package com.prirono.bio2.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;

@SuppressLint("MissingPermission")
public class BleMainActivity extends AppCompatActivity {

    private BluetoothAdapter mBluetoothAdapter;
    Toolbar toolbar;


    /**
     * Request code for the app details settings screen opened by enableLocationPermission;
     * onActivityResult has no case of its own for it, so its result goes to the default branch.
     */
    private static final int PERMISSION_REQUEST_CODE=2;
    /**
     * Set in onCreate to the current instance. ScanResultAdapter's row click handler uses it to
     * start BioFeedbackActivity and to finish this activity, so it must point at a live instance
     * while the list is shown.
     */
    public static BleMainActivity THIS;

    SharedPreferences shared;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale handling before any resources are loaded,
        // so strings on this screen come from the wrapped context.
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    /**
     * Compares the lowercased manufacturer, brand, model and device strings against a fixed set of
     * substrings, and a null field becomes empty so it never matches. A true result lets the
     * location-services check be skipped on API 31 and later.
     */
    private boolean isQuestDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
        String device = Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase();
        return manufacturer.contains("pico")
                || brand.contains("pico")
                || manufacturer.contains("meta")
                || manufacturer.contains("oculus")
                || brand.contains("meta")
                || brand.contains("oculus")
                || model.contains("quest")
                || device.contains("quest")
                || model.contains("hollywood");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        THIS = this;
        initBLEAdapter(savedInstanceState);
    }


    @SuppressLint({"MissingPermission","HardwareIds"})
    private void initBLEAdapter(Bundle savedInstanceState) {
        // Runs only on first creation. After recreation, the fragment manager restores the
        // fragments added earlier, so this setup is skipped and only mBluetoothAdapter is set.
        if (savedInstanceState!=null) {
            mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            return;
        }
        // Scanning devices parse this name back: ScanResultAdapter removes "BSS" and reads the
        // rest as an integer user number, so the suffix must stay purely numeric.
        String BLEName = "BSS"+G.g_UsrNum;
        Log.i("GreenHouse", "G_USR_NUM:" + G.g_UsrNum);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // A null adapter ends setup here with an error message, and no fragments are added.
        if (mBluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            showErrorText(R.string.bt_not_supported);
            return;
        } else {
            // From API 31 renaming the adapter needs BLUETOOTH_CONNECT. Without it the rename is
            // skipped silently, the adapter keeps its current name, and scanners will not find a
            // BSS number in it.
            if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                // Do nothing. Requires Bluetooth connect permission.

            }else{
                BluetoothAdapter.getDefaultAdapter().setName(BLEName);
            }
        }

        // When Bluetooth is off, the user is asked to enable it with request code 1.
        // onActivityResult then repeats the advertisement and location checks, or finishes the
        // activity if the user refuses.
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            if (mBluetoothAdapter.isMultipleAdvertisementSupported()){

                    // Location services are required unless the device matched isQuestDevice and
                    // runs API 31 or later. Otherwise the non-cancelable location dialog is shown,
                    // and the return from settings comes back through onActivityResult. The same
                    // test is repeated at every place where setupFragments can be reached.
                    if (((this.isQuestDevice() && Build.VERSION.SDK_INT >= 31) || (this.locationEnabled(this)))) {
                        setupFragments();
                    } else {
                        this.enableLocation();
                    }

            } else {
                showErrorText(R.string.bt_ads_not_supported);
            }
        }
    }

    // Listen for user enabling Bluetooth.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the enable-Bluetooth prompt and 3 (ACTION_LOCATION_SOURCE_SETTINGS) is
        // the location settings screen. Any other code, including 2, goes to the default branch.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (mBluetoothAdapter.isMultipleAdvertisementSupported()) {

                        if (((this.isQuestDevice() && Build.VERSION.SDK_INT >= 31) || (this.locationEnabled(this)))) {
                            setupFragments();
                        } else {
                            this.enableLocation();
                        }

                    } else {
                        showErrorText(R.string.bt_ads_not_supported);
                    }
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            // The result code is not consulted here; only the provider state decides. If location
            // is still off, the dialog is shown again, so the user loops until location is on or
            // presses cancel, which finishes the activity.
            case ACTION_LOCATION_SOURCE_SETTINGS:
                if (((this.isQuestDevice() && Build.VERSION.SDK_INT >= 31) || (this.locationEnabled(this)))) {
                    setupFragments();
                } else {
                    this.enableLocation();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Adds a ScannerFragment and an AdvertiserFragment to their containers in one transaction. The
     * scanner gets the adapter before commit because it reads the LE scanner from it immediately
     * and starts scanning once its view is created.
     */
    private void setupFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ScannerFragment scannerFragment = new ScannerFragment();
        scannerFragment.setBluetoothAdapter(mBluetoothAdapter);
        ft.replace(R.id.scanner_fragment_container, scannerFragment);
        ft.replace(R.id.advertiser_fragment_container, new AdvertiserFragment());
        ft.commit();
    }

    /**
     * Determine whether the device has Location Services enabled or not.
     */
    public static boolean locationEnabled(Context context) {
        // Returns true if either the GPS or the network provider is enabled; if the
        // LocationManager service is unavailable, the result stays false.
        boolean locationEnabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            locationEnabled = isGpsProvider || isNetworkProvider;
        }
        return locationEnabled;
    }

    /**
     * Location Services should be enabled to retrieve results for Bluetooth scans.
     * A warning is shown to the user if they are disabled.
     */
    public void enableLocation() {
        // The dialog is non-cancelable, so the user must choose. Cancel finishes the activity, and
        // enable opens location settings with request code 3, whose return re-runs the location
        // test in onActivityResult.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.title_location_services)
                .setCancelable(false)
                .setMessage(R.string.message_location_services)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.action_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, ACTION_LOCATION_SOURCE_SETTINGS);
                    }
                })
                .show();
    }

    public void enableLocationPermission() {
        // Uses the same dialog pattern as enableLocation, but enable opens this app's details
        // settings screen with PERMISSION_REQUEST_CODE, while cancel finishes the activity.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.title_location_permission)
                .setCancelable(false)
                .setMessage(R.string.message_location_permission)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.action_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(i, PERMISSION_REQUEST_CODE);
                    }
                })
                .show();
    }

    private static final int ACTION_LOCATION_SOURCE_SETTINGS = 3;

    /**
     * Show an error when Bluetooth adapter is not found or not enabled.
     * @param messageId - Message to display.
     */
    private void showErrorText(int messageId) {
        // Writes into the layout's error view. On these error paths the fragments are not added,
        // so this text is what the user sees.
        TextView view = (TextView) findViewById(R.id.error_textview);
        view.setText(getString(messageId));
    }
}
