package com.prirono.bio2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.activities.SignInActivity;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoDeviceBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NearMeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void phone() {
        ShadowSystemProperties.override("ro.serialno", "PA7H10MGH4040001");
        AppLocaleManager.confirmFirstLanguage(app, "en");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter.enable();
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Location on, where the phone is now. */
    private static void located(Context context) {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.08);
        here.setLongitude(34.78);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** A peer's advertisement, with or without the near-me service UUID, seen now. */
    private ScanResult advert(String address, String name, boolean service, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ByteBuffer data = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        UUID uuid = Constants.Service_UUID.getUuid();
        if (service) data.put((byte) 17).put((byte) 7).putLong(uuid.getLeastSignificantBits())
                .putLong(uuid.getMostSignificantBits());
        data.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes(StandardCharsets.US_ASCII));
        // Sent at -59 dBm, as received one metre away.
        return new ScanResult(device, 0x13, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT,
                -59, rssi, ScanResult.PERIODIC_INTERVAL_NOT_PRESENT,
                ScanRecord.parseFromBytes(Arrays.copyOf(data.array(), data.position())), SystemClock.elapsedRealtimeNanos());
    }

    private static String name(ListView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.usr_name)).getText().toString();
    }

    @Test
    public void nearMeListsThePeersWithTheirDetailsAndOpensTheTappedOnesSession() throws Exception {
        StubServer server = StubServer.start();
        try {
            nearMe();
        } finally {
            server.stop();
        }
    }

    private void nearMe() throws Exception {
        PicoDeviceBinding.save(app, 12, "Yoav Peretz", "PriroNo-AB12", 1004);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        located(signIn);
        ShadowActivity.PermissionsRequest asked = shadowOf(signIn).getLastRequestedPermission();
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        signIn.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        await(() -> "tamar.biton@clinic4.test".contentEquals(((TextView) signIn.findViewById(R.id.edt_email)).getText()));
        signIn.findViewById(R.id.btn_near_me).performClick();
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null
                && shadowOf(signIn).peekNextStartedActivity().getComponent() != null);
        Intent near = shadowOf(signIn).getNextStartedActivity();
        assertEquals(BleMainActivity.class.getName(), near.getComponent().getClassName());

        located(app);
        BleMainActivity nearMe = Robolectric.buildActivity(BleMainActivity.class, near).setup().get();
        assertEquals("BSS1004", adapter.getName());
        assertEquals(AdvertiserService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        ScanFilter filter = scan.scanFilters().get(0);
        assertFalse(filter.matches(advert("00:11:22:33:44:99", "BSS7", false, -50)));

        ScanCallback peers = scan.scanCallback();
        ScanResult noa = advert("00:11:22:33:44:01", "BSS1001", true, -70);
        ScanResult dana = advert("00:11:22:33:44:03", "BSS1003", true, -55);
        assertTrue(filter.matches(noa));
        peers.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, noa);
        peers.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, dana);
        ListView rows = nearMe.findViewById(android.R.id.list);
        // Strongest first: Dana, then Noa, each with gender, age, rank and distance.
        await(() -> rows.getChildCount() == 2 && name(rows, 0).equals("Dana Mizrahi") && name(rows, 1).equals("Noa Cohen"));
        String details = ((TextView) rows.getChildAt(1).findViewById(R.id.usr_detail)).getText().toString();
        // -70 dBm received from -59 dBm sent: 10^(11/20), about 3.5 m.
        assertTrue(details, details.matches("F \\d\\d R03 3"));
        assertTrue(((ImageView) rows.getChildAt(1).findViewById(R.id.usr_avatar)).getDrawable() instanceof BitmapDrawable);

        // Noa is seen again; Dana, not seen for six seconds, is pruned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        peers.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("00:11:22:33:44:01", "BSS1001", true, -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, rows.getCount());

        rows.getChildAt(0).performClick();
        Intent session = shadowOf(nearMe).getNextStartedActivity();
        assertEquals(BioFeedbackActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", session.getStringExtra("DEVICE_ADDRESS"));
        assertTrue(G.use_ble_reader);
        assertTrue(nearMe.isFinishing());
    }

    @Test
    public void stopEndsTheScanAndTheAdvertising() {
        G.g_UsrNum = 1004;
        located(app);
        BleMainActivity nearMe = Robolectric.buildActivity(BleMainActivity.class).setup().get();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        Intent advertising = shadowOf(app).getNextStartedService();
        ServiceController<AdvertiserService> service = Robolectric.buildService(AdvertiserService.class, advertising).create();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        assertEquals(Collections.singletonList(Constants.Service_UUID), advertiser.getLastAdvertisingData().getServiceUuids());

        assertTrue(shadowOf(nearMe).clickMenuItem(R.id.stop));
        assertTrue(scanner.getActiveScans().isEmpty());
        assertEquals(advertising.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(nearMe.isFinishing());
        service.destroy();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void leavingTheScreenEndsTheScan() {
        G.g_UsrNum = 1004;
        located(app);
        ActivityController<BleMainActivity> nearMe = Robolectric.buildActivity(BleMainActivity.class).setup();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        nearMe.pause().destroy();
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
