package com.prirono.bio2.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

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
}
