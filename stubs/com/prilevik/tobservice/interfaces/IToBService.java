// Stand-in for the headset ToB service's AIDL interface IToBService (not served here).
// In-process binder form: asInterface answers only for a Stub in this process.
package com.prilevik.tobservice.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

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

public interface IToBService extends IInterface {
    String pbsStateGetDeviceInfo(PBS_SystemInfoEnum systemInfoEnum, int reset) throws RemoteException;
    void pbsControlSetDeviceAction(PBS_DeviceControlEnum controlEnum, IIntCallback intCallback) throws RemoteException;
    void pbsControlAPPManger(PBS_PackageControlEnum packageControlEnum, String _packageName, int _int, IIntCallback intCallback) throws RemoteException;
    void pbsControlSetPowerOffwithUSBCable(PBS_SwitchEnum switchEnum, int time) throws RemoteException;
    void pbsControlSetAutoConnectWIFI(String ssid, String password, int connect, IBoolCallback boolCallback) throws RemoteException;
    void pbsControlClearAutoConnectWIFI(IBoolCallback boolCallback) throws RemoteException;
    void pbsPropertySetPowerOnOffLogo(PBS_PowerOnOffLogoEnum powerOnOffLogoEnum, String _string, int _int, IBoolCallback boolCallback) throws RemoteException;
    void pbsPropertySetHomeKey(PBS_HomeEventEnum eventEnum, PBS_HomeFunctionEnum functionEnum, IBoolCallback boolCallback) throws RemoteException;
    void pbsPropertySetHomeKeyAll(PBS_HomeEventEnum eventEnum, PBS_HomeFunctionEnum functionEnum, int delay, String _packageName, String _className, IBoolCallback boolCallback) throws RemoteException;
    void pbsPropertyDisablePowerKey(boolean softKey, boolean pcbKey, IIntCallback intCallback) throws RemoteException;
    void pbsPropertySetScreenOffDelay(PBS_ScreenOffDelayTimeEnum screenOffDelayTimeEnum, IIntCallback intCallback) throws RemoteException;
    void pbsPropertySetSleepDelay(PBS_SleepDelayTimeEnum sleepDelayTimeEnum) throws RemoteException;
    void pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum switchFunction, PBS_SwitchEnum ifOpen, int delay) throws RemoteException;
    void pbsSwitchSetUsbConfigurationOption(PBS_USBConfigModeEnum mode, int backToDefaultTime) throws RemoteException;
    void pbsAppSetAPPAsHome(String _packageName, String _className, int delay) throws RemoteException;
    void pbsPlayerOpenPlayer(String _stringInfo) throws RemoteException;
    void pbsPlayerSetPlayerMode(PBS_VideoPlayMode videoPlayMode) throws RemoteException;
    void pbsPlayerPrepare(String _stringVideoInfo) throws RemoteException;
    void pbsPlayerStart(String _stringVideoInfo) throws RemoteException;
    void pbsPlayerPause(String _stringVideoInfo) throws RemoteException;
    void pbsPlayerContinuePlay(String _stringVideoInfo) throws RemoteException;
    void pbsPlayerStopPlayer(String _stringVideoInfo) throws RemoteException;
    void pbsPlayerGetDuration(String _StringVideoInfo, ILongCallback longCallback) throws RemoteException;
    void pbsPlayerGetCurProgress(String _stringVideoInfo, ILongCallback longCallback) throws RemoteException;
    void pbsPlayerSetSingleVideoLoop(PBS_SwitchEnum singleVideoLoop) throws RemoteException;
    void pbsPlayerSetMultiVideoLoop(PBS_SwitchEnum multiVideoLoop) throws RemoteException;
    void pbsPlayerSetMultiVideoList(String _multiVideolist, IIntCallback intCallback) throws RemoteException;
    void pbsPlayerSetMultiVideoJump(boolean toNext) throws RemoteException;
    void pbsPlayerSeekVideo(long time) throws RemoteException;
    void pbsPlayerGetCurPlayState(IIntCallback intCallback) throws RemoteException;
    void pbsPlayerSetControlUI(PBS_SwitchEnum playerControlUIShow) throws RemoteException;
    void pbsPlayerPlayCompleteFinishLauncher(PBS_SwitchEnum playerPlayCompleteFinishLauncher) throws RemoteException;
    void pbsPlayerDeviceRecenter() throws RemoteException;
    void pbsScreenOn() throws RemoteException;
    void pbsScreenOff() throws RemoteException;
    void pbsAcquireWakeLock() throws RemoteException;
    void pbsReleaseWakeLock() throws RemoteException;
    void pbsWriteConfigFileToDataLocal(String file, String fileContent, IBoolCallback boolCallback) throws RemoteException;
    void pbsResetAllKeyToDefault(IBoolCallback boolCallback) throws RemoteException;
    void pbsEnableEnterKey() throws RemoteException;
    void pbsDisableEnterKey() throws RemoteException;
    void pbsEnableVolumeKey() throws RemoteException;
    void pbsDisableVolumeKey() throws RemoteException;
    void pbsEnableBackKey() throws RemoteException;
    void pbsDisableBackKey() throws RemoteException;

    abstract class Stub extends Binder implements IToBService {
        static final String DESCRIPTOR = "com.prilevik.tobservice.interfaces.IToBService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IToBService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IToBService ? (IToBService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
