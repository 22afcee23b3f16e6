/*
 * Runs a low-power BLE scan limited to advertisements carrying Constants.Service_UUID and feeds
 * each result into a ScanResultAdapter shown as this fragment's list. A repeating handler task
 * drops results not seen for about four seconds. The fragment is retained across configuration
 * changes, keeping the adapter, scanner and running callback, and a non-null mScanCallback marks a
 * scan as active. The static handler also carries the adapter's redraws from its fetch threads.
 * The stop menu item ends scanning and advertising and closes the activity.
 */
package com.prirono.bio2.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.prirono.bio2.R;
import com.prirono.bio2.core.PicoUiCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that scans for BLE advertisements and provides a list of nearby
 * devices.
 */
@SuppressLint({"MissingPermission", "ResourceType"})
public class ScannerFragment extends ListFragment {

    private static final String TAG = "ScannerFragment";

    // Interval for pruning stale scan results.
    private static final int BLE_SCAN_TIMEOUT = 3000;

    // Static so that ScanResultAdapter can post to it. It is recreated in each onCreate, and every
    // pending task on it is cleared in onDestroy and on stop.
    public static Handler handler;

    // BLE
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanResultAdapter mAdapter;
    private ScanCallback mScanCallback;

    // Must be called before the view is created, because startScanning uses mBluetoothLeScanner
    // right away. With the retained instance, the scanner survives recreation without another
    // call.
    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, the scanner and the active scan callback
        // across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mAdapter = new ScanResultAdapter(getActivity().getApplicationContext(), LayoutInflater.from
                (getActivity()));
        handler = new Handler();
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        setEmptyText(getString(R.string.empty_list));
        // Called each time the view is created. After a configuration change the retained callback
        // is still set, so this shows the "already scanning" toast instead of starting a second
        // scan.
        startScanning();
    }

    public void startScanning() {
        // From API 31 scanning needs BLUETOOTH_SCAN; without it nothing starts and no message is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                getActivity().checkSelfPermission(
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Do nothing. Requires Bluetooth scan permission.

        }
        else {
            if (mScanCallback == null) {
                Log.d(TAG, "Starting Scanning");

                // Kick off a new scan.
                mScanCallback = new SampleScanCallback();
                mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(),
                        mScanCallback);
                // Pruning loop that runs every BLE_SCAN_TIMEOUT ms and reposts itself until the
                // handler's callbacks are removed on stop or destroy.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performRepeatingTask();
                        // Repeat this runnable code again every few seconds
                        handler.postDelayed(this, BLE_SCAN_TIMEOUT);
                    }
                }, BLE_SCAN_TIMEOUT);
            } else {
                Toast.makeText(this.getActivity(), R.string.already_scanning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scanner_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Stops the scan, stops the advertiser service, drops the pruning loop and any posted
            // redraws, then finishes the activity.
            case R.id.stop:
                stopScanning();
                stopAdvertising();
                handler.removeCallbacksAndMessages(null);
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void stopScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                getActivity().checkSelfPermission(
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Do nothing. Requires Bluetooth scan permission.

        } else {
            Log.d(TAG, "Stopping Scanning");
            // Clearing the callback afterward lets startScanning begin a new scan. When the
            // permission is missing this branch is skipped and the callback stays set.
            mBluetoothLeScanner.stopScan(mScanCallback);
            mScanCallback = null;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a list with a Bluetooth LE scan filter for the service UUID.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Comment out the below line to see all BLE devices around you
        builder.setServiceUuid(Constants.Service_UUID);
        scanFilters.add(builder.build());

        return scanFilters;
    }

    /**
     * Return a ScanSettings object set to use low power (to preserve battery life).
     */
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        return builder.build();
    }

    /**
     * Custom ScanCallback object.
     */
    private class SampleScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Every result in the batch is merged before a single redraw.
            for (ScanResult result : results) {
                mAdapter.add(result);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            mAdapter.add(result);
            mAdapter.notifyDataSetChanged();

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Shows the localized failure text followed by the numeric error code; the scan is not
            // restarted here.
            Toast.makeText(getActivity(), PicoUiCatalog.text(getActivity(),
                    "Scan failed with error:", "הסריקה נכשלה, קוד שגיאה:") + " " + errorCode,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void performRepeatingTask() {
        // Iterates a copy because remove changes the adapter's list. Seconds are truncated, so a
        // result 3.9 s old counts as 3 and stays, while one 4.0 s old is removed.
        ArrayList<ScanResult> onSeeResults = (ArrayList<ScanResult>) mAdapter.getItems().clone();
        for (ScanResult result : onSeeResults) {
            long timeSince = SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos();
            long secondsSince = TimeUnit.SECONDS.convert(timeSince, TimeUnit.NANOSECONDS);
            if (secondsSince > 3) {
                mAdapter.remove(result);
            }
        }
    }

    /**
     * Returns an intent for the AdvertiserService.
     */
    private static Intent getServiceIntent(Context context) {
        return new Intent(context, AdvertiserService.class);
    }

    /**
     * Stops the AdvertiserService from advertising.
     */
    private void stopAdvertising() {
        // Stops the Service from advertising.
        Context context = getActivity();
        context.stopService(getServiceIntent(context));
    }

    @Override
    public void onDestroy() {
        // Stops a scan only if one is still marked active, then clears every task on the static
        // handler, including the pruning loop and any posted redraws.
        if (mScanCallback != null) {
            stopScanning();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
