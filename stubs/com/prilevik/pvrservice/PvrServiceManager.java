// Stand-in for the headset pvr service and its client library (not served here): a plain HMD that
// keeps its state (display, lens, battery, versions, pose, VR mode, brightness, proximity) and
// answers from it; the host raises its events (status, vsync) through the last methods.
package com.prilevik.pvrservice;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PvrServiceManager {
    private static final int MSG_OPEN_DISPLAY = 1;
    private static final int STATUS_ORIENTATION_RESETTED = 11;
    private static final int STATUS_PSENSOR_EVENT = 13;
    private static PvrServiceManager instance;

    private final Context context;
    private Handler handler;
    private ClientStatusCallback statusCallback;
    private DisplayInterruptCallback displayCallback;
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<Integer, Integer> affinities = new HashMap<>();
    private final DisplayInfo display = new DisplayInfo();
    private final LensParameters lens = new LensParameters();
    private final BatteryInfo battery = new BatteryInfo();
    private final VersionInfo version = new VersionInfo();
    private float[] orientation = {0f, 0f, 0f, 1f};
    private float[] position = {0f, 0f, 0f};
    public boolean paused;
    public boolean vrMode;
    public int trackingMode;
    private int hmdExist = 1;
    private int hmdBrightness = 128;
    private int proximity = 0;
    private int usbAudioStatus = 0;

    private PvrServiceManager(Context context) {
        this.context = context;
        display.width = 2560;
        display.height = 1440;
        display.refreshRate = 72f;
        lens.fov = 101f;
        lens.ipd = 0.063f;
        battery.level = 100;
        version.hardware = "HMD-1";
        version.firmware = "1.0";
    }

    /** Connects to the service; the display is open once the handler gets MSG_OPEN_DISPLAY. */
    public static synchronized PvrServiceManager getInstance(Context context, Handler handler) {
        if (instance == null) instance = new PvrServiceManager(context);
        instance.handler = handler;
        handler.sendEmptyMessage(MSG_OPEN_DISPLAY);
        return instance;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public synchronized void onDestroy() {
        statusCallback = null;
        displayCallback = null;
        synchronized (PvrServiceManager.class) {
            if (instance == this) instance = null;
        }
    }

    public ParcelFileDescriptor getShareMemoryFd() throws IOException {
        File file = new File(context.getCacheDir(), "pvr_shared_memory");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public synchronized int setClientStatusCallback(ClientStatusCallback callback) {
        statusCallback = callback;
        return 0;
    }

    public synchronized int setDisplayInterruptCallback(DisplayInterruptCallback callback) {
        displayCallback = callback;
        return 0;
    }

    public DisplayInfo getDisplayInfo() {
        return display;
    }

    public LensParameters getLensInfo() {
        return lens;
    }

    public synchronized BatteryInfo getBatteryInfo() {
        BatteryInfo info = new BatteryInfo();
        info.level = battery.level;
        info.status = battery.status;
        return info;
    }

    public VersionInfo getVersionInfo() {
        return version;
    }

    public synchronized int hmdIsExist() {
        return hmdExist;
    }

    public synchronized int hmdSetScreenBrightness(int brightness) {
        if (hmdExist == 0) return 0;
        hmdBrightness = brightness;
        return 1;
    }

    public synchronized int hmdGetScreenBrightness() {
        return hmdBrightness;
    }

    public synchronized int hmdGetProximitySensorStatus() {
        return proximity;
    }

    public synchronized int setUsbAudioStatus(int status) {
        usbAudioStatus = status;
        return 0;
    }

    public synchronized int getUsbAudioStatus() {
        return usbAudioStatus;
    }

    public synchronized TrackingData getTrackingDataExt(long frameIndex) {
        TrackingData data = new TrackingData();
        data.frameIndex = frameIndex;
        data.orientation = orientation.clone();
        data.position = position.clone();
        return data;
    }

    public synchronized int startVRMode() {
        vrMode = true;
        return 0;
    }

    public synchronized int stopVRMode() {
        vrMode = false;
        return 0;
    }

    public synchronized int setTrackingMode(int mode) {
        trackingMode = mode;
        return 0;
    }

    /** Turns the current heading back to straight ahead and reports it to the client. */
    public int resetTracking(int mode) {
        synchronized (this) {
            orientation = new float[]{0f, 0f, 0f, 1f};
        }
        clientStatus(STATUS_ORIENTATION_RESETTED, new int[]{mode});
        return 0;
    }

    public synchronized int setParameter(String name, String value) {
        parameters.put(name, value);
        return 0;
    }

    public synchronized String getParameter(String name) {
        return parameters.get(name);
    }

    public synchronized int setThreadAffinity(int tid, int cpuSet, boolean needEnable) {
        if (needEnable) affinities.put(tid, cpuSet);
        else affinities.remove(tid);
        return 0;
    }

    // The headset's side, raised by the host.

    public synchronized void setHmd(boolean connected) {
        hmdExist = connected ? 1 : 0;
    }

    public synchronized void setBattery(int level, int status) {
        battery.level = level;
        battery.status = status;
    }

    public synchronized void setPose(float[] orientation, float[] position) {
        this.orientation = orientation.clone();
        this.position = position.clone();
    }

    public void setProximity(int status) {
        synchronized (this) {
            proximity = status;
        }
        clientStatus(STATUS_PSENSOR_EVENT, new int[]{status});
    }

    public void clientStatus(int type, int[] args) {
        ClientStatusCallback callback;
        synchronized (this) {
            callback = statusCallback;
        }
        if (callback != null) callback.onClientStatusChanged(type, args);
    }

    public void vsync(long vsyncBase) {
        DisplayInterruptCallback callback;
        synchronized (this) {
            callback = displayCallback;
        }
        if (callback != null) callback.onDisplayInterrupt(vsyncBase);
    }
}
