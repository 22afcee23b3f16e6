package com.prirono.bio2.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoRestartCoordinator;
import com.prirono.bio2.core.PicoRestartService;
import com.prirono.bio2.core.PicoSessionOptions;
import com.prirono.bio2.network.PicoMonitorClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import keystore.AndroidKeyStoreProvider;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.Store;
import server.StubServer;

/** The host's side of a biofeedback session: sign-in's results, the sensors, time passing. */
final class Sessions {
    static final String SENSOR = "00:11:22:33:44:55";

    private Sessions() {}

    /** Leaves what sign-in leaves once the monitor created the session; returns its number. */
    static int signedIn(int baselineSeconds) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fresh process: no restart requested yet.
        ReflectionHelpers.<AtomicBoolean>getStaticField(PicoRestartCoordinator.class, "requested").set(false);
        AndroidKeyStoreProvider.install();
        AppLocaleManager.setLanguage(app, "en");
        app.getSharedPreferences(PicoSessionOptions.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(PicoSessionOptions.BASELINE_SECONDS, baselineSeconds).commit();
        Map<String, Object> created = PicoMonitorClient.create(1001, "noa.cohen@clinic4.test", "noa4512",
                "PA7H10MGH4040001", UUID.randomUUID().toString());
        G.g_UsrNum = 1001;
        G.g_ServerUrl = "http://www.data-server.example/bfa/Data/DBInterface.ashx";
        G.session_number = (Integer) created.get("session_number");
        G.picoNativeToken = (String) created.get("native_token");
        G.max_session_length = (Integer) created.get("max_session_length");
        G.communication_ip = (String) created.get("communication_ip");
        G.communication_port = (String) created.get("communication_port");
        G.simulating = false;
        G.use_ble_reader = false;
        return G.session_number;
    }

    /** Lets real time pass while the main looper runs what the app's threads post to it. */
    static void pump(long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The therapist provisions the Quest API from the session's menu. */
    static void provisionQuestApi(BioFeedbackActivity a) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.menu_quest_api);
        pump(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("https://training.example/quest-runtime/v1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** The session that the runtime host started on the orchestration API. */
    static Store.Session runtimeSession(StubServer server) {
        Store.Session runtime = null;
        for (Store.Session s : server.store.sessions.values()) if (s.runtimeId != null) runtime = s;
        return runtime;
    }

    static String text(BioFeedbackActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String notice(BioFeedbackActivity a) {
        return ((TextView) ReflectionHelpers.getField(a, "calibrationNotice")).getText().toString();
    }

    /** The first packets of the demo recording, as the sensor sends them. */
    static byte[] recording(int packets) throws Exception {
        byte[] bytes = new byte[packets * 40];
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demo_com5.bin")) {
            new DataInputStream(in).readFully(bytes);
        }
        return bytes;
    }

    /** A USB serial reader (CDC data interface with a bulk IN endpoint) as UsbManager lists it. */
    static UsbDevice usbReader() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 40, 0);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/007", 0x0483, 0x5740, 2, 0, 0, "PriroNo", "BFA reader", "1.0",
                new UsbConfiguration[]{config}, "1205", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1205"; }
                });
    }

    /** Opens a session on the BLE sensor the scan found and lets the sensor connect. */
    static ActivityController<BioFeedbackActivity> bleSession() {
        G.use_ble_reader = true;
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<BioFeedbackActivity> session = Robolectric.buildActivity(BioFeedbackActivity.class,
                new Intent().putExtra("DEVICE_ADDRESS", SENSOR)).setup();
        BluetoothGatt gatt = gatt();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        return session;
    }

    static BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The BLE sensor notifies the bytes in 20-byte notifications. */
    static void notifyBle(byte[] bytes) {
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        for (int at = 0; at < bytes.length; at += 20) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data,
                    Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
        }
    }

    /** A client of the app's local WebSocket (what Unity and the live relay's readers connect). */
    static final class Socket extends WebSocketClient {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Socket() throws Exception {
            super(new URI("ws://127.0.0.1:8080/ws"));
        }

        static Socket open() throws Exception {
            for (int i = 0; i < 50; i++) {
                Socket s = new Socket();
                if (s.connectBlocking(1, TimeUnit.SECONDS)) return s;
                Thread.sleep(100);
            }
            throw new AssertionError("local WebSocket not reachable");
        }

        /** The next message that contains the text, within five seconds. */
        String next(String containing) throws InterruptedException {
            long until = System.currentTimeMillis() + 5000;
            for (String m; (m = messages.poll(Math.max(1, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                if (m.contains(containing)) return m;
            }
            throw new AssertionError("no message with " + containing);
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { messages.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) {}
    }

    /** The start of the restart worker that the app asked for, if any. */
    static Intent restartWorker() {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(PicoRestartService.class.getName())) return started;
        }
        return null;
    }
}
