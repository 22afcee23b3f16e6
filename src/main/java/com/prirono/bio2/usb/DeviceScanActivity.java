package com.prirono.bio2.usb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.core.PicoUiCatalog;

import java.util.List;

/**
 * Scans BLE for the sensor bound to this headset and opens the session on it. A scan ends after
 * SCAN_PERIOD_MS; tapping the screen scans again.
 */
@SuppressLint("MissingPermission")
public class DeviceScanActivity extends Activity {
    private static final long SCAN_PERIOD_MS = 30_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private TextView status;
    private boolean scanning, opened;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) found(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            handler.removeCallbacksAndMessages(null);
            status.setText(PicoUiCatalog.text(DeviceScanActivity.this,
                    "Scan failed with error:", "הסריקה נכשלה, קוד שגיאה:") + " " + errorCode);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setTextSize(24);
        status.setGravity(Gravity.CENTER);
        status.setOnClickListener(v -> startScan());
        setContentView(status);
        startScan();
    }

    private void startScan() {
        if (scanning || opened) return;
        PicoDeviceBinding binding = PicoDeviceBinding.load(this);
        if (!binding.configured()) {
            status.setText(PicoUiCatalog.text(this, "No sensor is bound to this headset",
                    "לא הוגדר חיישן למשקפת זו"));
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            status.setText(PicoUiCatalog.text(this, "Bluetooth is off", "הבלוטות' כבוי"));
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        scanning = true;
        status.setText(PicoUiCatalog.text(this, "Searching for sensor", "מחפש את החיישן")
                + " " + binding.sensorSerial);
        scanner.startScan(null, new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
        handler.postDelayed(() -> {
            stopScan();
            status.setText(PicoUiCatalog.text(this, "Sensor not found. Tap to search again.",
                    "החיישן לא נמצא. הקישו לחיפוש נוסף.") + " " + binding.sensorSerial);
        }, SCAN_PERIOD_MS);
    }

    private void stopScan() {
        handler.removeCallbacksAndMessages(null);
        if (scanning) scanner.stopScan(callback);
        scanning = false;
    }

    private void found(ScanResult result) {
        if (opened || !scanning) return;
        String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                ? result.getScanRecord().getDeviceName() : result.getDevice().getName();
        if (!PicoDeviceBinding.load(this).permits(name)) return;
        opened = true;
        stopScan();
        G.simulating = false;
        G.use_ble_reader = true;
        startActivity(new Intent(this, BioFeedbackActivity.class)
                .putExtra("DEVICE_ADDRESS", result.getDevice().getAddress()));
        finish();
    }

    @Override
    protected void onDestroy() {
        stopScan();
        super.onDestroy();
    }
}
