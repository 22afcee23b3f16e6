package com.prirono.bio2.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Advertises Constants.Service_UUID with the adapter's name ("BSS" plus the user number, set by
 * BleMainActivity) until the service is stopped.
 */
@SuppressLint("MissingPermission")
public class AdvertiserService extends Service {
    private static final String TAG = "AdvertiserService";
    private BluetoothLeAdvertiser advertiser;

    private final AdvertiseCallback callback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "Advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "Advertising failed: " + errorCode);
            advertiser = null;
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            Log.e(TAG, "BLE advertising unavailable");
            stopSelf();
            return;
        }
        advertiser.startAdvertising(new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                        .setConnectable(false)
                        .setTimeout(0)
                        .build(),
                new AdvertiseData.Builder()
                        .addServiceUuid(Constants.Service_UUID)
                        .setIncludeDeviceName(true)
                        .build(),
                callback);
    }

    @Override
    public void onDestroy() {
        if (advertiser != null) advertiser.stopAdvertising(callback);
        advertiser = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
