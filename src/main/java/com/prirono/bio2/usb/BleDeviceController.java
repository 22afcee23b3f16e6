package com.prirono.bio2.usb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Reads the sensor over BLE: connects to the address the scan gave (extra DEVICE_ADDRESS of the
 * session's intent), subscribes to every notifying characteristic and feeds the notified bytes
 * to the packet parser.
 */
@SuppressLint("MissingPermission")
public class BleDeviceController extends BfaDeviceController {
    private static final String TAG = "BleDeviceController";
    /** Client Characteristic Configuration descriptor of the Bluetooth specification. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public Activity m_activity;
    public volatile boolean m_isRunning = false;
    private BluetoothGatt gatt;
    private final ArrayDeque<BluetoothGattDescriptor> pendingSubscriptions = new ArrayDeque<>();

    public BleDeviceController(Context ctx, ConnectionListener connectionListener) {
        super(ctx, connectionListener);
    }

    @Override
    public void openDevice() {
        if (gatt != null) return;
        String address = m_activity == null ? null : m_activity.getIntent().getStringExtra("DEVICE_ADDRESS");
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (address == null || adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "No BLE sensor address");
            connectionListener.onNoData();
            return;
        }
        closing = false;
        m_isRunning = true;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public void close() {
        m_isRunning = false;
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        super.close();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                if (gatt == g) {
                    gatt = null;
                    g.close();
                    if (m_isRunning) connectionListener.onDetached();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            pendingSubscriptions.clear();
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                    g.setCharacteristicNotification(c, true);
                    BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                    if (d != null) pendingSubscriptions.add(d);
                }
            }
            connected = true;
            connectionListener.onConnected();
            subscribeNext(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            subscribeNext(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (!closing) processDataStream(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (!closing) processDataStream(c.getValue());
        }
    };

    private void subscribeNext(BluetoothGatt g) {
        BluetoothGattDescriptor d = pendingSubscriptions.poll();
        if (d == null) return;
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(d);
    }
}
