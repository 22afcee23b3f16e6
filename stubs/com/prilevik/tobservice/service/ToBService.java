// Stand-in for the headset's ToB service (component com.prilevik.tobservice/.service.ToBService):
// it keeps the device settings, packages, Wi-Fi, keys, screen, wake lock and a small video player's
// state that the calls change, and answers the queries and callbacks from that state.
package com.prilevik.tobservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.prilevik.tobservice.enums.PBS_DeviceControlEnum;
import com.prilevik.tobservice.enums.PBS_HomeEventEnum;
import com.prilevik.tobservice.enums.PBS_HomeFunctionEnum;
import com.prilevik.tobservice.enums.PBS_PackageControlEnum;
import com.prilevik.tobservice.enums.PBS_PowerOnOffLogoEnum;
import com.prilevik.tobservice.enums.PBS_ScreenOffDelayTimeEnum;
import com.prilevik.tobservice.enums.PBS_SleepDelayTimeEnum;
import com.prilevik.tobservice.enums.PBS_SwitchEnum;
import com.prilevik.tobservice.enums.PBS_SystemFunctionSwitchEnum;
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum;
import com.prilevik.tobservice.enums.PBS_USBConfigModeEnum;
import com.prilevik.tobservice.enums.PBS_VideoPlayMode;
import com.prilevik.tobservice.interfaces.IBoolCallback;
import com.prilevik.tobservice.interfaces.IIntCallback;
import com.prilevik.tobservice.interfaces.ILongCallback;
import com.prilevik.tobservice.interfaces.IToBService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToBService extends Service {
    /** Player states reported by pbsPlayerGetCurPlayState. */
    public static final int IDLE = 0, PREPARED = 1, PLAYING = 2, PAUSED = 3, STOPPED = 4;

    public int batteryLevel = 100;
    public final List<PBS_DeviceControlEnum> deviceActions = new ArrayList<>();
    public final Set<String> installed = new HashSet<>();
    public String wifiSsid, wifiPassword;
    public final Map<PBS_PowerOnOffLogoEnum, String> logos = new HashMap<>();
    public final Map<PBS_HomeEventEnum, String> homeKey = new HashMap<>();
    public final Map<String, Boolean> keysEnabled = new HashMap<>();
    public final Map<PBS_SystemFunctionSwitchEnum, PBS_SwitchEnum> functions = new HashMap<>();
    public Object powerOffWithUsb, screenOffDelay, sleepDelay, usbMode, playerMode, homeApp;
    public boolean screenOn = true, wakeLockHeld, controlUi = true, finishLauncherOnComplete, singleLoop, multiLoop;
    public int recenters;
    /** The videos the headset holds, path to duration in ms; the host adds them. */
    public final Map<String, Long> videos = new HashMap<>();
    private List<String> playlist = new ArrayList<>();
    private String video;
    private int state = IDLE;
    private long played, startedAt;

    private long progress() {
        long p = played + (state == PLAYING ? SystemClock.uptimeMillis() - startedAt : 0);
        Long d = videos.get(video);
        return d == null ? p : Math.min(p, d);
    }

    private void play(String path, int newState) {
        if (state == PLAYING) played = progress();
        if (path != null && !path.equals(video)) {
            video = path;
            played = 0;
        }
        state = newState;
        startedAt = SystemClock.uptimeMillis();
    }

    public final IToBService.Stub binder = new IToBService.Stub() {
        @Override
        public String pbsStateGetDeviceInfo(PBS_SystemInfoEnum info, int reset) {
            switch (info) {
                case BATTERY_LEVEL: return String.valueOf(batteryLevel);
                case SYSTEM_VERSION: return Build.DISPLAY;
                default: return Build.MODEL;
            }
        }

        @Override
        public void pbsControlSetDeviceAction(PBS_DeviceControlEnum action, IIntCallback cb) throws RemoteException {
            deviceActions.add(action);
            if (action == PBS_DeviceControlEnum.SHUTDOWN) screenOn = false;
            cb.callback(0);
        }

        @Override
        public void pbsControlAPPManger(PBS_PackageControlEnum control, String pkg, int flags, IIntCallback cb)
                throws RemoteException {
            boolean ok = control == PBS_PackageControlEnum.INSTALL ? installed.add(pkg) : installed.remove(pkg);
            cb.callback(ok ? 0 : 1);
        }

        @Override
        public void pbsControlSetPowerOffwithUSBCable(PBS_SwitchEnum on, int time) {
            powerOffWithUsb = on + "," + time;
        }

        @Override
        public void pbsControlSetAutoConnectWIFI(String ssid, String password, int connect, IBoolCallback cb)
                throws RemoteException {
            boolean ok = ssid != null && !ssid.isEmpty();
            if (ok) {
                wifiSsid = ssid;
                wifiPassword = password;
            }
            cb.callBack(ok);
        }

        @Override
        public void pbsControlClearAutoConnectWIFI(IBoolCallback cb) throws RemoteException {
            boolean had = wifiSsid != null;
            wifiSsid = wifiPassword = null;
            cb.callBack(had);
        }

        @Override
        public void pbsPropertySetPowerOnOffLogo(PBS_PowerOnOffLogoEnum logo, String path, int flags, IBoolCallback cb)
                throws RemoteException {
            boolean ok = path != null && new File(path).isFile();
            if (ok) logos.put(logo, path);
            cb.callBack(ok);
        }

        @Override
        public void pbsPropertySetHomeKey(PBS_HomeEventEnum event, PBS_HomeFunctionEnum function, IBoolCallback cb)
                throws RemoteException {
            homeKey.put(event, function.name());
            cb.callBack(true);
        }

        @Override
        public void pbsPropertySetHomeKeyAll(PBS_HomeEventEnum event, PBS_HomeFunctionEnum function, int delay,
                String pkg, String cls, IBoolCallback cb) throws RemoteException {
            homeKey.put(event, function == PBS_HomeFunctionEnum.OPEN_APP ? pkg + "/" + cls : function.name());
            cb.callBack(true);
        }

        @Override
        public void pbsPropertyDisablePowerKey(boolean softKey, boolean pcbKey, IIntCallback cb) throws RemoteException {
            keysEnabled.put("power.soft", !softKey);
            keysEnabled.put("power.pcb", !pcbKey);
            cb.callback(0);
        }

        @Override
        public void pbsPropertySetScreenOffDelay(PBS_ScreenOffDelayTimeEnum delay, IIntCallback cb) throws RemoteException {
            screenOffDelay = delay;
            cb.callback(0);
        }

        @Override
        public void pbsPropertySetSleepDelay(PBS_SleepDelayTimeEnum delay) {
            sleepDelay = delay;
        }

        @Override
        public void pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum function, PBS_SwitchEnum on, int delay) {
            functions.put(function, on);
        }

        @Override
        public void pbsSwitchSetUsbConfigurationOption(PBS_USBConfigModeEnum mode, int backToDefaultTime) {
            usbMode = mode;
        }

        @Override
        public void pbsAppSetAPPAsHome(String pkg, String cls, int delay) {
            homeApp = pkg + "/" + cls;
        }

        @Override
        public void pbsPlayerOpenPlayer(String info) {
            state = IDLE;
        }

        @Override
        public void pbsPlayerSetPlayerMode(PBS_VideoPlayMode mode) {
            playerMode = mode;
        }

        @Override
        public void pbsPlayerPrepare(String path) {
            if (videos.containsKey(path)) play(path, PREPARED);
        }

        @Override
        public void pbsPlayerStart(String path) {
            if (videos.containsKey(path)) play(path, PLAYING);
        }

        @Override
        public void pbsPlayerPause(String path) {
            if (state == PLAYING) play(null, PAUSED);
        }

        @Override
        public void pbsPlayerContinuePlay(String path) {
            if (state == PAUSED) play(null, PLAYING);
        }

        @Override
        public void pbsPlayerStopPlayer(String path) {
            play(null, STOPPED);
            played = 0;
        }

        @Override
        public void pbsPlayerGetDuration(String path, ILongCallback cb) throws RemoteException {
            Long d = videos.get(path);
            cb.callback(d == null ? -1 : d);
        }

        @Override
        public void pbsPlayerGetCurProgress(String path, ILongCallback cb) throws RemoteException {
            cb.callback(progress());
        }

        @Override
        public void pbsPlayerSetSingleVideoLoop(PBS_SwitchEnum on) {
            singleLoop = on == PBS_SwitchEnum.ON;
        }

        @Override
        public void pbsPlayerSetMultiVideoLoop(PBS_SwitchEnum on) {
            multiLoop = on == PBS_SwitchEnum.ON;
        }

        @Override
        public void pbsPlayerSetMultiVideoList(String list, IIntCallback cb) throws RemoteException {
            playlist = new ArrayList<>(Arrays.asList(list.split(",")));
            playlist.retainAll(videos.keySet());
            cb.callback(playlist.size());
        }

        @Override
        public void pbsPlayerSetMultiVideoJump(boolean toNext) {
            if (playlist.isEmpty()) return;
            int i = playlist.indexOf(video) + (toNext ? 1 : -1);
            play(playlist.get((i + playlist.size()) % playlist.size()), state == PLAYING ? PLAYING : PREPARED);
        }

        @Override
        public void pbsPlayerSeekVideo(long time) {
            played = time;
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        public void pbsPlayerGetCurPlayState(IIntCallback cb) throws RemoteException {
            cb.callback(state);
        }

        @Override
        public void pbsPlayerSetControlUI(PBS_SwitchEnum on) {
            controlUi = on == PBS_SwitchEnum.ON;
        }

        @Override
        public void pbsPlayerPlayCompleteFinishLauncher(PBS_SwitchEnum on) {
            finishLauncherOnComplete = on == PBS_SwitchEnum.ON;
        }

        @Override
        public void pbsPlayerDeviceRecenter() {
            recenters++;
        }

        @Override
        public void pbsScreenOn() {
            screenOn = true;
        }

        @Override
        public void pbsScreenOff() {
            screenOn = false;
        }

        @Override
        public void pbsAcquireWakeLock() {
            wakeLockHeld = true;
        }

        @Override
        public void pbsReleaseWakeLock() {
            wakeLockHeld = false;
        }

        @Override
        public void pbsWriteConfigFileToDataLocal(String file, String content, IBoolCallback cb) throws RemoteException {
            boolean ok;
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), new File(file).getName()))) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                ok = true;
            } catch (IOException e) {
                ok = false;
            }
            cb.callBack(ok);
        }

        @Override
        public void pbsResetAllKeyToDefault(IBoolCallback cb) throws RemoteException {
            homeKey.clear();
            keysEnabled.clear();
            cb.callBack(true);
        }

        @Override
        public void pbsEnableEnterKey() {
            keysEnabled.put("enter", true);
        }

        @Override
        public void pbsDisableEnterKey() {
            keysEnabled.put("enter", false);
        }

        @Override
        public void pbsEnableVolumeKey() {
            keysEnabled.put("volume", true);
        }

        @Override
        public void pbsDisableVolumeKey() {
            keysEnabled.put("volume", false);
        }

        @Override
        public void pbsEnableBackKey() {
            keysEnabled.put("back", true);
        }

        @Override
        public void pbsDisableBackKey() {
            keysEnabled.put("back", false);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
