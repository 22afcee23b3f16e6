package com.prirono.bio2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;

import com.prirono.bio2.core.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BleMainActivityTest {
    @Test
    public void nearMeAdvertisesTheUserAsBssNumber() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        G.g_UsrNum = 1001;
        Robolectric.buildActivity(BleMainActivity.class).setup();
        assertEquals("BSS1001", adapter.getName());

        Intent advertise = shadowOf(app).getNextStartedService();
        assertEquals(AdvertiserService.class.getName(), advertise.getComponent().getClassName());
        ServiceController<AdvertiserService> service = Robolectric.buildService(AdvertiserService.class, advertise).create();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        assertEquals(Collections.singletonList(Constants.Service_UUID), data.getServiceUuids());
        assertTrue(data.getIncludeDeviceName());

        service.destroy();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
