// Stand-in for the headset's "pvr_manager" system service (register it with Robolectric's
// ShadowServiceManager.addBinderService). It keeps the registered callbacks, the per-eye brightness,
// the system features, the LED, the added services and the user settings, and answers from them.
package com.prilevik;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PvrManagerService extends IPvrManagerService.Stub {
    /** The device's one pvr_manager, which a host registers under that name. */
    public static final PvrManagerService INSTANCE = new PvrManagerService();
    /** The configuration whose value "key,value" sets a system property. */
    public static final int SET_SYSTEM_PROP = 0x0064;

    private static final class Registration {
        final String pkgName;
        final IPvrCallback callback;
        final int type;

        Registration(String pkgName, IPvrCallback callback, int type) {
            this.pkgName = pkgName;
            this.callback = callback;
            this.type = type;
        }
    }

    private final List<Registration> callbacks = new ArrayList<>();
    private final int[] brightness = {50, 50};
    private final Map<Integer, String> features = new HashMap<>();
    public final Map<String, IBinder> services = new HashMap<>();
    public final Map<String, Boolean> userSettings = new HashMap<>();
    public final Map<String, Boolean> distributionChannels = new HashMap<>();
    /** color, mod, brightness, times, interval of the last setLedStatus. */
    public int[] led;
    /** What the head strap sensor reports; the host sets it. */
    public int headstrapStatus;

    @Override
    public synchronized void addPvrCallbacks(IPvrCallback callback) {
        callbacks.add(new Registration(null, callback, 0));
    }

    @Override
    public synchronized void addPvrCallback(String pkgName, IPvrCallback callback, int callbackType) {
        callbacks.add(new Registration(pkgName, callback, callbackType));
    }

    @Override
    public synchronized boolean addSystemService(String name, IBinder service, IBinder token) {
        if (name == null || service == null || services.containsKey(name)) return false;
        services.put(name, service);
        return true;
    }

    @Override
    public int getHeadstrapStatus() {
        return headstrapStatus;
    }

    @Override
    public synchronized int[] getScreenBrightnessLevel() {
        return brightness.clone();
    }

    @Override
    public synchronized String getSystemFeatures(int configuration, IBinder token) {
        String value = features.get(configuration);
        return value == null ? "" : value;
    }

    @Override
    public synchronized void removePvrCallbacks(int callbackType) {
        for (Iterator<Registration> it = callbacks.iterator(); it.hasNext(); )
            if (it.next().type == callbackType) it.remove();
    }

    @Override
    public synchronized void removePvrCallback(String pkgName) {
        for (Iterator<Registration> it = callbacks.iterator(); it.hasNext(); )
            if (pkgName != null && pkgName.equals(it.next().pkgName)) it.remove();
    }

    @Override
    public void sendPvrMessages(String eventType, String eventMessage) throws RemoteException {
        sendPvrMessage(eventType, eventMessage, 0);
    }

    /** Type 0 (all) on either side matches every registration; otherwise the types must be equal. */
    @Override
    public void sendPvrMessage(String eventType, String eventMessage, int callbackType) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("eventType", eventType);
        bundle.putString("eventMessage", eventMessage);
        List<Registration> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks);
        }
        for (Registration r : targets)
            if (callbackType == 0 || r.type == 0 || r.type == callbackType) r.callback.onEventChanged(bundle);
    }

    /** eye 0 or 1 sets that eye, any other value both; UP and DOWN step by one within 1..100. */
    @Override
    public synchronized void setCurrentScreenBrightnessLevel(int eye, int level) {
        for (int i = 0; i < 2; i++) {
            if (eye != i && (eye == 0 || eye == 1)) continue;
            if (level == PvrManager.VR_BRIGHTNESS_LEVEL_UP)
                brightness[i] = Math.min(PvrManager.VR_BRIGHTNESS_LEVEL_MAX, brightness[i] + 1);
            else if (level == PvrManager.VR_BRIGHTNESS_LEVEL_DOWN)
                brightness[i] = Math.max(PvrManager.VR_BRIGHTNESS_LEVEL_MIN, brightness[i] - 1);
            else brightness[i] = level;
        }
    }

    @Override
    public synchronized int setLedStatus(int color, int mod, int brightness, int times, int interval) {
        led = new int[]{color, mod, brightness, times, interval};
        return 0;
    }

    @Override
    public synchronized boolean setSystemFeatures(int configuration, String value, IBinder token) {
        if (value == null) return false;
        if (configuration == SET_SYSTEM_PROP) {
            int comma = value.indexOf(',');
            if (comma <= 0) return false;
            SystemProperties.set(value.substring(0, comma), value.substring(comma + 1));
        }
        features.put(configuration, value);
        return true;
    }

    @Override
    public synchronized void updateDistributionChannel(String name, boolean isInvalid) {
        distributionChannels.put(name, isInvalid);
    }

    @Override
    public synchronized void updateUserSettings(String key, boolean value) {
        userSettings.put(key, value);
    }
}
