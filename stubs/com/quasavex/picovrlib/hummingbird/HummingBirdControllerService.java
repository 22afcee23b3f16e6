// Stand-in for the hummingbird controller service (package com.quasavex.hummingbirdsvc, bound with
// action com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService; its AutoConnectService start
// intents go to onStartCommand). The host puts controllers in range and moves them; the service
// scans (averaging RSSI in HbDeviceInfo), connects, keeps the controller's keys, pose, handedness
// and firmware state, answers from them and sends the broadcasts the client listens for.
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.quasavex.hummingbirdsvc.HbDeviceInfo;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HummingBirdControllerService extends Service {
    /** Controllers in range: MAC to RSSI. */
    public final Map<String, Integer> inRange = new LinkedHashMap<>();
    /** What the scans found, with averaged RSSI. */
    public final List<HbDeviceInfo> scanned = new ArrayList<>();
    private final List<HummingBirdAIDLCallback> callbacks = new ArrayList<>();
    public int[] platformAbility;
    public int platformType = -1, state, handedness, deviceType = 2, temperature = 30;
    public boolean scanning, triggerEnabled = true, homeKeyEnabled = true, calibrationEnabled, bootReconnect;
    public String connectedMac, sn = "HB2-0001", controllerVersion = "1.0,1.0", binPath;
    public String bleImageType = "A", fileImageType = "B";
    public long bleVersion = 1, fileVersion = 2;
    /** Touchpad x, y (0..255), home, app, touchpad click, volume up, volume down, last key. */
    public int[] keys = new int[8];
    public int trigger;
    public float[] pose = {1, 0, 0, 0}, acceleration = new float[3], angularVelocity = new float[3];

    private void setState(int newState) {
        state = newState;
        for (HummingBirdAIDLCallback cb : new ArrayList<>(callbacks)) {
            try {
                cb.onConnectionStateChanged(newState);
            } catch (RemoteException e) {
                callbacks.remove(cb);
            }
        }
    }

    private void scan(boolean enable) {
        scanning = enable;
        if (!enable) return;
        for (Map.Entry<String, Integer> e : inRange.entrySet()) {
            HbDeviceInfo seen = new HbDeviceInfo();
            seen.setDeviceMacAddress(e.getKey());
            seen.setDeviceRssi(e.getValue());
            HbDeviceInfo known = null;
            for (HbDeviceInfo d : scanned) if (e.getKey().equals(d.getDeviceMacAddress())) known = d;
            if (known == null) {
                seen.setScanCount(1);
                seen.setSumDeviceRssi(e.getValue());
                scanned.add(known = seen);
            } else known.updateExistDeviceRssi(seen);
            sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_DEVICE_INFO)
                    .putExtra("DeviceMac", known.getDeviceMacAddress()).putExtra("DeviceRssi", known.getDeviceRssi()));
        }
    }

    private void connect(String address) {
        if (address == null || !inRange.containsKey(address)) {
            setState(0);
            sendBroadcast(new Intent(HbClientReceiver.ACTION_BLE_TIMEOUT));
            return;
        }
        connectedMac = address;
        setState(2);
        sendBroadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_CONNECTED));
    }

    public final HummingBirdAIDLService.Stub binder = new HummingBirdAIDLService.Stub() {
        @Override
        public void registerCallback(HummingBirdAIDLCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void setPlatformAbility(int configFile, int sysproc) {
            platformAbility = new int[]{configFile, sysproc};
        }

        @Override
        public void setPlatformType(int type) {
            platformType = type;
        }

        @Override
        public void scanBleDevice(boolean enable) {
            scan(enable);
        }

        @Override
        public void connectHummingBird(String address) {
            connect(address);
        }

        @Override
        public void disconnectHummingBird() {
            if (state == 0) return;
            connectedMac = null;
            setState(0);
            sendBroadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_DISCONNECTED));
        }

        @Override
        public int getConnectionState() {
            return state;
        }

        @Override
        public String getConnectDeviceMac() {
            return connectedMac == null ? "" : connectedMac;
        }

        @Override
        public int getDeviceType() {
            return deviceType;
        }

        @Override
        public int[] getHBKeyEvent() {
            return state == 2 ? keys.clone() : new int[8];
        }

        @Override
        public int getTriggerKeyEvent() {
            return state == 2 && triggerEnabled ? trigger : 0;
        }

        @Override
        public boolean isEnbleTrigger() {
            return triggerEnabled;
        }

        @Override
        public float[] getHBSensorState() {
            return pose.clone();
        }

        @Override
        public float[] getAcceleration() {
            return acceleration.clone();
        }

        @Override
        public float[] getAngularVelocity() {
            return angularVelocity.clone();
        }

        @Override
        public void resetHBSensor() {
            pose = new float[]{1, 0, 0, 0};
        }

        @Override
        public int getHbHandness() {
            return handedness;
        }

        @Override
        public int getHbHandednessBySharedPref() {
            return getSharedPreferences("hummingbird", MODE_PRIVATE).getInt("handedness", -1);
        }

        @Override
        public void setHbHandednessInSharedPref(int hand) {
            handedness = hand;
            getSharedPreferences("hummingbird", MODE_PRIVATE).edit().putInt("handedness", hand).apply();
        }

        @Override
        public int getTemperature() {
            return temperature;
        }

        @Override
        public String getHummingBird2SN() {
            return state == 2 ? sn : null;
        }

        @Override
        public String getControllerVersion() {
            return controllerVersion;
        }

        @Override
        public String getHBServiceVersion() {
            return "1.0";
        }

        @Override
        public int getHBServiceVersionCode() {
            return 1;
        }

        @Override
        public long getBLEVersion() {
            return bleVersion;
        }

        @Override
        public String getBLEImageType() {
            return bleImageType;
        }

        @Override
        public long getFileVersion() {
            return fileVersion;
        }

        @Override
        public String getFileImageType() {
            return fileImageType;
        }

        @Override
        public void setBinPath(String path, boolean isCv) {
            binPath = path;
        }

        /** Writes the image at the bin path to the connected controller, broadcasting its progress. */
        @Override
        public boolean startUpgrade() {
            if (state != 2 || binPath == null || !new File(binPath).isFile()) {
                sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_FAILED).putExtra("erroCode", state != 2 ? 1 : 2));
                return false;
            }
            for (int p = 50; p <= 100; p += 50)
                sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_UPGRADE_PROGRES).putExtra("progress", p));
            bleVersion = fileVersion;
            bleImageType = fileImageType;
            sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_SUCCESS));
            return true;
        }

        @Override
        public void setBootReconnect() {
            bootReconnect = true;
        }

        @Override
        public void setIsEnbleHomeKey(boolean enable) {
            homeKeyEnabled = enable;
        }

        @Override
        public void setcalibrationIsEnable(boolean enable) {
            calibrationEnabled = enable;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sendBroadcast(new Intent(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** AutoConnect: scans for ScanTimeMs, connects the strongest controller found, reports the result. */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null || !intent.getBooleanExtra("AutoConnect", false)) return START_NOT_STICKY;
        scan(true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            scan(false);
            HbDeviceInfo best = null;
            for (HbDeviceInfo d : scanned)
                if (inRange.containsKey(d.getDeviceMacAddress()) && (best == null || d.getDeviceRssi() > best.getDeviceRssi()))
                    best = d;
            if (best != null) connect(best.getDeviceMacAddress());
            sendBroadcast(new Intent(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)
                    .putExtra("UnityObjName", intent.getStringExtra("UnityObjName"))
                    .putExtra("AutoConnectState", state == 2 ? 1 : 0));
        }, intent.getIntExtra("ScanTimeMs", 5000));
        return START_NOT_STICKY;
    }
}
