package com.prirono.bio2.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;

import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {
    private static final String SENSOR = "00:11:22:33:44:55";

    private static ScanResult advertisement(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -60, 0);
    }

    @Test
    public void scanOpensTheSessionOnTheBoundSensorOnly() {
        G.use_ble_reader = false;
        PicoDeviceBinding.save(RuntimeEnvironment.getApplication(), 11, "Dr. Maya Adler", "PriroNo-AB12", 1001);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        Activity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();

        callback.onScanResult(0, advertisement(adapter, "00:11:22:33:44:66", "PriroNo-CD34"));
        assertNull(shadowOf(scan).getNextStartedActivity());

        callback.onScanResult(0, advertisement(adapter, SENSOR, "PriroNo-AB12"));
        Intent session = shadowOf(scan).getNextStartedActivity();
        assertEquals(BioFeedbackActivity.class.getName(), session.getComponent().getClassName());
        assertEquals(SENSOR, session.getStringExtra("DEVICE_ADDRESS"));
        assertTrue(G.use_ble_reader);
        assertTrue(scan.isFinishing());
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void notifiedBytesReachTheParser() {
        List<Bundle> frames = new ArrayList<>();
        BfaDeviceController.ConnectionListener listener = new BfaDeviceController.ConnectionListener() {
            @Override public void onConnected() {}
            @Override public void onAttached() {}
            @Override public void onDetached() {}
            @Override public void onDataReceived2(Bundle data) { frames.add(data); }
            @Override public void onPermissionDenied() {}
            @Override public void onNoData() {}
        };
        Activity session = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("DEVICE_ADDRESS", SENSOR)).get();
        BleDeviceController controller = new BleDeviceController(session, listener);
        controller.m_activity = session;
        controller.openDevice();

        BluetoothDevice sensor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR);
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        assertTrue(controller.m_isRunning);

        byte[] frame = new byte[BfaDeviceController.PACKET_SIZE_IN_BYTES];
        frame[0] = 'B'; frame[1] = 'F'; frame[2] = 'A';
        frame[7] = 2;
        frame[8] = 0x34; frame[9] = 0x12;
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, java.util.Arrays.copyOf(frame, 25));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data,
                java.util.Arrays.copyOfRange(frame, 25, frame.length));

        assertEquals(1, frames.size());
        assertEquals(0x1234, frames.get(0).getInt(BfaDeviceController.DATA_BVP));
    }
}
