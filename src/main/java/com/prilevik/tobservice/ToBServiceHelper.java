/*
 * Wraps a remote service behind one lazily created helper, so that callers, including a Unity
 * scene, can send device, app, key, power and video-player requests through a single object.
 * bindTobService starts an explicit bind. The connection callback then stores the typed binder
 * proxy and, if a Unity object name has been set, tells that object with a toBServiceBind message.
 * Each request method checks the stored proxy, forwards its arguments unchanged and only logs an
 * error when no proxy is present, so requests must wait until the bind completes. When a request
 * takes a callback and the caller passes null, an anonymous stub sends the result to the named
 * Unity object as a string. unBindTobService releases the connection and clears the proxy, after
 * which requests are only logged again.
 */
package com.prilevik.tobservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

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
import com.prilevik.tobservice.interfaces.IPBS;
import com.prilevik.tobservice.interfaces.IToBService;
import com.unity3d.player.UnityPlayer;

/**
 * ToBService辅助类，任何对ToBService的操作都通过这个类进行
 */
public class ToBServiceHelper implements IPBS {

    /**
     * Log tag shared by every message in this class, so filtering on "ToBService" shows the whole
     * bind and request trace.
     */
    private static final String TAG = "ToBService";
    /**
     * Single shared helper, created on the first getInstance call and never replaced afterwards.
     */
    private static ToBServiceHelper instance = null;
    /**
     * Typed proxy set by onServiceConnected and cleared by unBindTobService. Every request method
     * tests it for null before calling, so while it is null each request does nothing but write an
     * error log.
     */
    private IToBService serviceBinder = null;
    /**
     * Static flag that decides whether unBindTobService may call unbindService. It is set by the
     * connection callback, not by bindTobService, so an unbind requested before the connection
     * arrives only logs and leaves the bind in place.
     */
    private static boolean isbinded = false;
    /**
     * Name of the Unity GameObject that receives result messages; null or empty turns off every
     * Unity message. The stubs read it when the service calls back, not when the request is made,
     * so changing it between request and reply sends the reply to the new name.
     */
    public String unityObjectName = null;

    /**
     * One connection object is used for both binding and unbinding, because unbindService must
     * receive the same ServiceConnection instance that was passed to bindService.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; serviceBinder and isbinded keep their current values here.
            Log.d(TAG, "onServiceDisconnected: ");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw IBinder into the typed proxy the request methods use; it
            // yields null when the binder it receives is null.
            serviceBinder = IToBService.Stub.asInterface(service);
            // Set before the null check, so a later unBindTobService still reaches unbindService
            // even when no usable proxy was obtained.
            isbinded = true;
            if (serviceBinder == null) {
                Log.e(TAG, "onServiceConnected: bind failed");
                return;
            }
            // The Unity notice is sent only if setUnityObjectName ran before the connection
            // arrived. The empty payload means the message call itself is the signal that requests
            // can now go through.
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "toBServiceBind" , "");
            }
            Log.e(TAG, "onServiceConnected: bind success");
        }
    };
    /**
     * Private, so getInstance is the only way to obtain the helper and all callers share its
     * proxy, connection and Unity name.
     */
    private ToBServiceHelper() {
    }

    /**
     * The first call creates the helper and every later call returns that same object.
     */
    public static ToBServiceHelper getInstance() {
        if (instance == null) {
            instance = new ToBServiceHelper();
        }
        return instance;
    }

    /**
     * 绑定客户端到ToBService上，进行pbs的交互
     * @param context 客户端的上下文
     */
    public void bindTobService(Context context) {
        Log.d(TAG, "bindTobService");
        // Targets the ToBService class in the com.prilevik.tobservice package by explicit component.
        ComponentName componentName = new ComponentName("com.prilevik.tobservice", "com.prilevik.tobservice.service" +
                ".ToBService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setPackage(context.getPackageName());
        // BIND_AUTO_CREATE starts the service if needed, but the proxy arrives later through
        // conn.onServiceConnected. serviceBinder is therefore still null when this returns, and a
        // request issued right away is only logged.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void unBindTobService(Context context) {
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // so the flag keeps repeated unbinds, or unbinds before a connection, down to a log line.
        if (isbinded) {
            isbinded = false;
            context.unbindService(conn);
            // Cleared after unbinding so every request method falls back to the not-bound log
            // instead of using the released proxy.
            serviceBinder = null;
        } else {
            Log.i(TAG, "service is not binded");
        }

    }

    /**
     * May return null before the bind completes or after unbind, with only an error log as
     * warning, so callers that use the proxy directly must null-check it.
     */
    public IToBService getServiceBinder() {
        if (serviceBinder == null) {
            Log.e(TAG, "getServiceBinder: please bind ToBService first");
        }
        return serviceBinder;
    }
    //给unity使用
    public void setUnityObjectName(String objectname) {
        // Call this before bindTobService to receive toBServiceBind; the name also routes every
        // later Int, Bool and Long callback message.
        unityObjectName = objectname;
    }

    /**
     * Only request that returns a value, and it does so synchronously. It returns null both when
     * no proxy is bound and when the remote call throws, so a null result does not say which of
     * the two happened.
     */
    @Override
    public String pbsStateGetDeviceInfo(PBS_SystemInfoEnum systemInfoEnum, int reset) {
        if (serviceBinder != null) {
            try {
                return serviceBinder.pbsStateGetDeviceInfo(systemInfoEnum, reset);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsStateGetDeviceInfo: not bind ToBService");
        }
        return null;
    }

    /**
     * Sets up the callback pattern used by the methods that follow. A caller-supplied callback
     * goes to the service as is; with null, a stub sends each int result to the Unity method
     * "IntCallback" as decimal text, for example state 3 becomes "3". The result arrives through
     * the callback after this method has returned.
     */
    @Override
    public void pbsControlSetDeviceAction(PBS_DeviceControlEnum controlEnum, IIntCallback intCallback) {
        if (serviceBinder != null) {
            try {
                if (intCallback != null) {
                    serviceBinder.pbsControlSetDeviceAction(controlEnum, intCallback);
                } else {
                    serviceBinder.pbsControlSetDeviceAction(controlEnum, new IIntCallback.Stub() {
                        @Override
                        public void callback(int state) throws RemoteException {
                            // Checked each time the service calls back, so results received while
                            // no Unity name is set are dropped without notice.
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "IntCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsControlSetDeviceAction: not bind ToBService");
        }

    }

    /**
     * The package name and integer go to the service untouched, with no checks here; the int
     * result reaches Unity as "IntCallback" text when no callback is given.
     */
    @Override
    public void pbsControlAPPManger(PBS_PackageControlEnum packageControlEnum, String _packageName, int _int, IIntCallback intCallback) {
        if (serviceBinder != null) {
            try {
                if (intCallback != null) {
                    serviceBinder.pbsControlAPPManger(packageControlEnum, _packageName, _int, intCallback);
                } else {
                    serviceBinder.pbsControlAPPManger(packageControlEnum, _packageName, _int, new IIntCallback.Stub() {
                        @Override
                        public void callback(int state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "IntCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsControlAPPManger: not bind ToBService");
        }
    }

    /**
     * The proxy method is spelled pbsControlSetPowerOffwithUSBCable with a lowercase w, unlike
     * this override, so a rename on either side must keep both names in step. It takes no
     * callback, so success is known only from the absence of a stack trace.
     */
    @Override
    public void pbsControlSetPowerOffWithUSBCable(PBS_SwitchEnum switchEnum, int time) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsControlSetPowerOffwithUSBCable(switchEnum, time);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsControlSetPowerOffWithUSBCable: not bind ToBService");
        }
    }

    /**
     * The SSID and password pass through as given. Without a caller callback, the boolean result
     * goes to the Unity method "BoolCallback" as "true" or "false".
     */
    @Override
    public void pbsControlSetAutoConnectWIFI(String ssid, String password, int connect, IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            try {
                if (boolCallback != null) {
                    serviceBinder.pbsControlSetAutoConnectWIFI(ssid, password, connect, boolCallback);
                } else {
                    serviceBinder.pbsControlSetAutoConnectWIFI(ssid, password, connect, new IBoolCallback.Stub() {
                        // The method here is callBack with a capital B, while the int and long
                        // callbacks use callback, so stubs written by hand must match each
                        // interface's spelling.
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsControlSetAutoConnectWIFI: not bind ToBService");
        }
    }

    /**
     * Takes only a callback. With null, the boolean outcome reaches Unity through "BoolCallback".
     */
    @Override
    public void pbsControlClearAutoConnectWIFI(IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            try {
                if (boolCallback != null) {
                    serviceBinder.pbsControlClearAutoConnectWIFI(boolCallback);
                } else {
                    serviceBinder.pbsControlClearAutoConnectWIFI(new IBoolCallback.Stub() {
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsControlClearAutoConnectWIFI: not bind ToBService");
        }
    }

    /**
     * The string and int are forwarded with the logo enum unchanged; how they are read depends on
     * the enum value the service receives.
     */
    @Override
    public void pbsPropertySetPowerOnOffLogo(PBS_PowerOnOffLogoEnum powerOnOffLogoEnum, String _string, int _int, IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            try {
                if (boolCallback != null) {
                    serviceBinder.pbsPropertySetPowerOnOffLogo(powerOnOffLogoEnum, _string, _int, boolCallback);
                } else {
                    serviceBinder.pbsPropertySetPowerOnOffLogo(powerOnOffLogoEnum, _string, _int, new IBoolCallback.Stub() {
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPropertySetPowerOnOffLogo: not bind ToBService");
        }
    }

    /**
     * Pairs a home-key event with a function. The boolean result goes to the caller's callback or,
     * with null, to Unity as "BoolCallback" text.
     */
    @Override
    public void pbsPropertySetHomeKey(PBS_HomeEventEnum eventEnum, PBS_HomeFunctionEnum functionEnum, IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            try {
                if (boolCallback != null) {
                    serviceBinder.pbsPropertySetHomeKey(eventEnum, functionEnum, boolCallback);
                } else {
                    serviceBinder.pbsPropertySetHomeKey(eventEnum, functionEnum, new IBoolCallback.Stub() {
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPropertySetHomeKey: not bind ToBService");
        }
    }

    /**
     * Extended home-key setup that also forwards a delay, a package name and a class name in that
     * order; the argument order must match the proxy method exactly.
     */
    @Override
    public void pbsPropertySetHomeKeyAll(PBS_HomeEventEnum eventEnum, PBS_HomeFunctionEnum functionEnum, int delay, String _packageName, String _className, IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            try {
                if (boolCallback != null) {
                    serviceBinder.pbsPropertySetHomeKeyAll(eventEnum, functionEnum, delay, _packageName, _className, boolCallback);
                } else {
                    serviceBinder.pbsPropertySetHomeKeyAll(eventEnum, functionEnum, delay, _packageName, _className, new IBoolCallback.Stub() {
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPropertySetHomeKeyAll: not bind ToBService");
        }
    }

    /**
     * The two key flags go through separately, and the result comes back as an int rather than a
     * boolean, so Unity receives it on "IntCallback", not "BoolCallback".
     */
    @Override
    public void pbsPropertyDisablePowerKey(boolean softKey, boolean pcbKey, IIntCallback intCallback) {
        if (serviceBinder != null) {
            try {
                if (intCallback != null) {
                    serviceBinder.pbsPropertyDisablePowerKey(softKey, pcbKey, intCallback);
                } else {
                    serviceBinder.pbsPropertyDisablePowerKey(softKey, pcbKey, new IIntCallback.Stub() {
                        @Override
                        public void callback(int state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "IntCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPropertyDisablePowerKey: not bind ToBService");
        }
    }

    /**
     * The delay is chosen from an enum, not given as a raw number. With null, the int result
     * reaches Unity through "IntCallback".
     */
    @Override
    public void pbsPropertySetScreenOffDelay(PBS_ScreenOffDelayTimeEnum screenOffDelayTimeEnum, IIntCallback intCallback) {
        if (serviceBinder != null) {
            try {
                if (intCallback != null) {
                    serviceBinder.pbsPropertySetScreenOffDelay(screenOffDelayTimeEnum, intCallback);
                } else {
                    serviceBinder.pbsPropertySetScreenOffDelay(screenOffDelayTimeEnum, new IIntCallback.Stub() {
                        @Override
                        public void callback(int state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "IntCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPropertySetScreenOffDelay: not bind ToBService");
        }
    }

    /**
     * Unlike the screen-off delay, this takes no callback, so the caller gets no confirmation.
     */
    @Override
    public void pbsPropertySetSleepDelay(PBS_SleepDelayTimeEnum sleepDelayTimeEnum) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPropertySetSleepDelay(sleepDelayTimeEnum);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPropertySetSleepDelay: not bind ToBService");
        }
    }

    /**
     * The function, on/off switch and delay go to the service in one call with no result returned.
     */
    @Override
    public void pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum switchFunction, PBS_SwitchEnum ifOpen, int delay) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsSwitchSystemFunction(switchFunction, ifOpen, delay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsSwitchSystemFunction: not bind ToBService");
        }
    }

    /**
     * Forwards the USB mode together with the backToDefaultTime value, unchanged and with no
     * result returned.
     */
    @Override
    public void pbsSwitchSetUsbConfigurationOption(PBS_USBConfigModeEnum mode, int backToDefaultTime) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsSwitchSetUsbConfigurationOption(mode, backToDefaultTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsSwitchSetUsbConfigurationOption: not bind ToBService");
        }
    }

    /**
     * Package, class and delay are forwarded as given, with no result; an error on the service
     * side shows only as a printed stack trace.
     */
    @Override
    public void pbsAppSetAPPAsHome(String _packageName, String _className, int delay) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsAppSetAPPAsHome(_packageName, _className, delay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsAppSetAPPAsHome: not bind ToBService");
        }
    }

    /**
     * The player methods from here on take an opaque info string that this class passes through
     * without parsing.
     */
    @Override
    public void pbsPlayerOpenPlayer(String _stringInfo) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerOpenPlayer(_stringInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerOpenPlayer: not bind ToBService");
        }
    }

    /**
     * One-way call that sets the play mode from an enum and returns nothing.
     */
    @Override
    public void pbsPlayerSetPlayerMode(PBS_VideoPlayMode videoPlayMode) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerSetPlayerMode(videoPlayMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSetPlayerMode: not bind ToBService");
        }
    }

    /**
     * Prepare, start, pause, continue and stop each pass the same kind of video info string
     * straight to the service with no callback.
     */
    @Override
    public void pbsPlayerPrepare(String _stringVideoInfo) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerPrepare(_stringVideoInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerPrepare: not bind ToBService");
        }
    }

    /**
     * One-way forward of the info string.
     */
    @Override
    public void pbsPlayerStart(String _stringVideoInfo) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerStart(_stringVideoInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerStart: not bind ToBService");
        }
    }

    /**
     * One-way forward of the info string.
     */
    @Override
    public void pbsPlayerPause(String _stringVideoInfo) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerPause(_stringVideoInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerPause: not bind ToBService");
        }
    }

    /**
     * One-way forward of the info string.
     */
    @Override
    public void pbsPlayerContinuePlay(String _stringVideoInfo) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerContinuePlay(_stringVideoInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerContinuePlay: not bind ToBService");
        }
    }

    /**
     * One-way forward of the info string.
     */
    @Override
    public void pbsPlayerStopPlayer(String _stringVideoInfo) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerStopPlayer(_stringVideoInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerStopPlayer: not bind ToBService");
        }
    }

    /**
     * The duration comes back as a long. With null, the stub sends it to the Unity method
     * "LongCallback" as text, for example 125000 becomes "125000", and the Unity side must parse
     * it as a 64-bit value.
     */
    @Override
    public void pbsPlayerGetDuration(String _StringVideoInfo, ILongCallback longCallback) {
        if (serviceBinder != null) {
            try {
                if (longCallback != null) {
                    serviceBinder.pbsPlayerGetDuration(_StringVideoInfo, longCallback);
                } else {
                    serviceBinder.pbsPlayerGetDuration(_StringVideoInfo, new ILongCallback.Stub() {
                        @Override
                        public void callback(long state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "LongCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerGetDuration: not bind ToBService");
        }
    }

    /**
     * Same long relay as the duration request, sent to the Unity method "LongCallback".
     */
    @Override
    public void pbsPlayerGetCurProgress(String _stringVideoInfo, ILongCallback longCallback) {
        if (serviceBinder != null) {
            try {
                if (longCallback != null) {
                    serviceBinder.pbsPlayerGetCurProgress(_stringVideoInfo, longCallback);
                } else {
                    serviceBinder.pbsPlayerGetCurProgress(_stringVideoInfo, new ILongCallback.Stub() {
                        @Override
                        public void callback(long l) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "LongCallback" , l + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerGetCurProgress: not bind ToBService");
        }
    }

    /**
     * Single-video looping is switched with the shared on/off enum and returns no result.
     */
    @Override
    public void pbsPlayerSetSingleVideoLoop(PBS_SwitchEnum singleVideoLoop) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerSetSingleVideoLoop(singleVideoLoop);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSetSingleVideoLoop: not bind ToBService");
        }
    }

    /**
     * Multi-video looping uses the same on/off enum and also returns no result.
     */
    @Override
    public void pbsPlayerSetMultiVideoLoop(PBS_SwitchEnum multiVideoLoop) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerSetMultiVideoLoop(multiVideoLoop);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSetMultiVideoLoop: not bind ToBService");
        }
    }

    /**
     * The list string is passed through without parsing. With null, the int result goes to Unity
     * on "IntCallback".
     */
    @Override
    public void pbsPlayerSetMultiVideoList(String _multiVideolist, IIntCallback intCallback) {
        if (serviceBinder != null) {
            try {
                if (intCallback != null) {
                    serviceBinder.pbsPlayerSetMultiVideoList(_multiVideolist, intCallback);
                } else {
                    serviceBinder.pbsPlayerSetMultiVideoList(_multiVideolist, new IIntCallback.Stub() {
                        @Override
                        public void callback(int state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "IntCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSetMultiVideoList: not bind ToBService");
        }
    }

    /**
     * true and false pick the jump direction that the service applies; no result is returned.
     */
    @Override
    public void pbsPlayerSetMultiVideoJump(boolean toNext) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerSetMultiVideoJump(toNext);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSetMultiVideoJump: not bind ToBService");
        }
    }

    /**
     * The seek position is forwarded as a raw long with no range check here.
     */
    @Override
    public void pbsPlayerSeekVideo(long time) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerSeekVideo(time);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSeekVideo: not bind ToBService");
        }
    }

    /**
     * Takes only a callback. With null, the state int reaches Unity as "IntCallback" text.
     */
    @Override
    public void pbsPlayerGetCurPlayState(IIntCallback intCallback) {
        if (serviceBinder != null) {
            try {
                if (intCallback != null) {
                    serviceBinder.pbsPlayerGetCurPlayState(intCallback);
                } else {
                    serviceBinder.pbsPlayerGetCurPlayState(new IIntCallback.Stub() {
                        @Override
                        public void callback(int state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "IntCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerGetCurPlayState: not bind ToBService");
        }
    }

    /**
     * One-way on/off switch for the player control UI.
     */
    @Override
    public void pbsPlayerSetControlUI(PBS_SwitchEnum playerControlUIShow) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerSetControlUI(playerControlUIShow);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerSetControlUI: not bind ToBService");
        }
    }

    /**
     * One-way on/off switch that the service applies when playback completes.
     */
    @Override
    public void pbsPlayerPlayCompleteFinishLauncher(PBS_SwitchEnum playerPlayCompleteFinishLauncher) {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerPlayCompleteFinishLauncher(playerPlayCompleteFinishLauncher);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerPlayCompleteFinishLauncher: not bind ToBService");
        }
    }

    /**
     * No arguments and no result; the request is forwarded only when a proxy is bound.
     */
    @Override
    public void pbsPlayerDeviceRecenter() {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsPlayerDeviceRecenter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsPlayerDeviceRecenter: not bind ToBService");
        }
    }

    /**
     * Screen on and screen off are separate no-argument calls with no confirmation.
     */
    @Override
    public void pbsScreenOn() {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsScreenOn();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsScreenOn: not bind ToBService");
        }
    }

    /**
     * Mirror of pbsScreenOn.
     */
    @Override
    public void pbsScreenOff() {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsScreenOff();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsScreenOff: not bind ToBService");
        }
    }

    /**
     * Acquire and release are separate calls, and this class keeps no count, so matching them is
     * left to the caller.
     */
    @Override
    public void pbsAcquireWakeLock() {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsAcquireWakeLock();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsAcquireWakeLock: not bind ToBService");
        }
    }

    /**
     * Mirror of pbsAcquireWakeLock.
     */
    @Override
    public void pbsReleaseWakeLock() {
        if (serviceBinder != null) {
            try {
                serviceBinder.pbsReleaseWakeLock();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsReleaseWakeLock: not bind ToBService");
        }
    }

    /**
     * The file name and content are forwarded as given. With null, the boolean outcome reaches
     * Unity as "BoolCallback" text.
     */
    @Override
    public void pbsWriteConfigFileToDataLocal(String file, String fileContent, IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            try {
                if (boolCallback != null) {
                    serviceBinder.pbsWriteConfigFileToDataLocal(file, fileContent, boolCallback);
                } else {
                    serviceBinder.pbsWriteConfigFileToDataLocal(file, fileContent, new IBoolCallback.Stub() {
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsWriteConfigFileToDataLocal: not bind ToBService");
        }
    }

    /**
     * Resets all keys through the service. With null, the boolean result goes to Unity on
     * "BoolCallback".
     */
    @Override
    public void pbsResetAllKeyToDefault(IBoolCallback boolCallback) {
        if (serviceBinder != null) {
            Log.i(TAG, "1111111111111");
            try {
                if (boolCallback != null) {
                    Log.i(TAG, "3333333");
                    serviceBinder.pbsResetAllKeyToDefault(boolCallback);
                } else {
                    serviceBinder.pbsResetAllKeyToDefault(new IBoolCallback.Stub() {
                        @Override
                        public void callBack(boolean state) throws RemoteException {
                            if (unityObjectName != null && !unityObjectName.equals("")) {
                                UnityPlayer.UnitySendMessage(unityObjectName, "BoolCallback" , state + "");
                            }
                        }
                    });
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pbsResetAllKeyToDefault: not bind ToBService");
        }
    }

	/**
	 * The enable and disable key calls below are no-argument, one-way requests that share the same
	 * null check and error handling.
	 */
	@Override
	public void pbsEnableEnterKey(){
		if(serviceBinder != null) {
			try{
				serviceBinder.pbsEnableEnterKey();
			}catch (RemoteException e){
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "pbsEnableEnterKey: not bind ToBService");
		}

	}

	/**
	 * Mirror of pbsEnableEnterKey.
	 */
	@Override
	public void pbsDisableEnterKey(){
		if(serviceBinder != null) {
			try{
				serviceBinder.pbsDisableEnterKey();
			}catch (RemoteException e){
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "pbsDisableEnterKey: not bind ToBService");
		}

	}

	/**
	 * One-way request with no result.
	 */
	@Override
	public void pbsEnableVolumeKey(){
		if(serviceBinder != null) {
			try{
				serviceBinder.pbsEnableVolumeKey();
			}catch (RemoteException e){
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "pbsEnableVolumeKey: not bind ToBService");
		}

	}

	/**
	 * Mirror of pbsEnableVolumeKey.
	 */
	@Override
	public void pbsDisableVolumeKey(){
		if(serviceBinder != null) {
			try{
				serviceBinder.pbsDisableVolumeKey();
			}catch (RemoteException e){
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "pbsDisableVolumeKey: not bind ToBService");
		}

	}

	/**
	 * One-way request with no result.
	 */
	@Override
	public void pbsEnableBackKey(){
		if(serviceBinder != null) {
			try{
				serviceBinder.pbsEnableBackKey();
			}catch (RemoteException e){
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "pbsEnableBackKey: not bind ToBService");
		}

	}

	/**
	 * Mirror of pbsEnableBackKey.
	 */
	@Override
	public void pbsDisableBackKey(){
		if(serviceBinder != null) {
			try{
				serviceBinder.pbsDisableBackKey();
			}catch (RemoteException e){
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, "pbsDisableBackKey: not bind ToBService");
		}

	}
}
