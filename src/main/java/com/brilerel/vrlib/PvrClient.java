/*
 * Wraps a shared PvrServiceManager so native code and Unity can query the headset (display, lens,
 * battery, tracking, brightness, USB audio) and switch VR mode, with most wrappers returning 0, -1
 * or null when no manager exists. The constructor stores the context, checks whether the service
 * package is installed, registers a disconnect receiver when hosted by the Unity activity, and
 * only then obtains the manager. Service callbacks arrive in onClientStatusChanged and
 * onDisplayInterrupt; status and key events are re-posted to PvrMessageHandler, which turns them
 * into broadcasts, Unity messages, launcher starts, synthetic key events or volume changes. Two
 * helper threads poll the top activity and the headset battery while a second HDMI screen exists.
 */
package com.brilerel.vrlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import com.brilerel.aosoperation.SysActivity;
import com.prilevik.pvrservice.BatteryInfo;
import com.prilevik.pvrservice.ClientStatusCallback;
import com.prilevik.pvrservice.DisplayInfo;
import com.prilevik.pvrservice.DisplayInterruptCallback;
import com.prilevik.pvrservice.LensParameters;
import com.prilevik.pvrservice.PvrServiceManager;
import com.prilevik.pvrservice.TrackingData;
import com.prilevik.pvrservice.VersionInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

public class PvrClient implements ClientStatusCallback, DisplayInterruptCallback {
    /**
     * Static and shared by every PvrClient; assigned only in the constructor when a Java service
     * is detected, so it stays null otherwise and most wrappers below return a default value in
     * that case.
     */
    public static PvrServiceManager mManager;

    private PvrReceiver receiver = null;

    public static final String TAG = "PvrClient";

    /**
     * Static and overwritten by each construction; many methods cast it to Activity, so it must be
     * an Activity for receivers, key handling and launcher code to work.
     */
    static Context appContext;

    /**
     * True when the service package checked in the constructor is installed on the device.
     */
    public static boolean isJavaService = false;

    /**
     * Static, so all instances share one value; only setPSensorStatus writes it.
     */
    private static int psensorStatus = 0;

    private static long pendingTimestamp = 0;

    private static String grantPermissionPackage = "com.google.android.packageinstaller";
    /**
     * Compared against the top activity's class name in CheckThread to detect that the runtime
     * permission dialog is in front.
     */
    private static String grantPermissionActivity =
        "com.android.packageinstaller.permission.ui.GrantPermissionsActivity";


    // description: server apk action and class name
    public static final String serviceAction = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
    public static final String serviceClassName = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    /**
     * Action and package are combined in handleKeyEvent to start the service with the
     * startBlackScreen extra before the delayed startUVR launch.
     */
    public static final String servicePackageName = "com.quasavex.hummingbirdsvc";

    /**
     * Native entry points: displayInterrupt receives each vsync forwarded by onDisplayInterrupt,
     * and updateDisplayInfo runs after the callbacks are registered in the MSG_OPEN_DISPLAY case.
     */
    public native void initNative();
    public native void clientStatusNotify(int type,int[] arg, int cnt);
    public native void displayInterrupt(long vsyncBase);
    public native void updateDisplayInfo();

    /**
     * Static natives used without an instance: the battery thread polls getHmdBatteryLevel, and
     * handleKeyEvent calls resetTrackingForHmd on a long press.
     */
    public static native int getHmdBatteryLevel();
    public static native int getHmdBatteryStatus();
    public static native void resetTrackingForHmd(int m_reoirentUpdatedFunctionOné);

    /**
     * Kept outside the 0..13 status range so the handler's switch can tell key messages from
     * status messages.
     */
    public static final int MSG_KEY_EVENT = 1000;

    /**
     * Status codes received as the type argument of onClientStatusChanged; only 4, 11, 12 and 13
     * trigger any action there.
     */
    public static final int PVR_CLIENT_STATUS_CONNECTED = 0;
    public static final int PVR_CLIENT_STATUS_DISCONNECTED = 1;
    public static final int PVR_CLIENT_STATUS_PERFORMACE_CHANGE = 2;
    public static final int PVR_CLIENT_STATUS_EXTERNAL_HMD_CONNECTED = 3;
    public static final int PVR_CLIENT_STATUS_EXTERNAL_HMD_DISCONNECTED = 4;
    public static final int PVR_CLIENT_STATUS_CONTROLLER_CONNECTED = 5;
    public static final int PVR_CLIENT_STATUS_CONTROLLER_DISCONNECTED = 6;
    public static final int PVR_CLIENT_STATUS_PLATFORM_DISPLAY_ON = 7;
    public static final int PVR_CLIENT_STATUS_PLATFORM_DISPLAY_OFF = 8;
    public static final int PVR_CLIENT_STATUS_PLATFORM_SYSTEM_WAKEUP = 9;
    public static final int PVR_CLIENT_STATUS_PLATFORM_SYSTEM_SLEEP = 10;
    public static final int PVR_CLIENT_STATUS_ORIENTATION_RESETTED = 11;
    public static final int PVR_CLIENT_STATUS_KEY_EVENT = 12;
    public static final int PVR_CLIENT_STATUS_PSENSOR_EVENT = 13;

    /**
     * Value that getMainDisplayId compares with VRDataUtils.getDisplayType to pick the built-in
     * screen.
     */
    public static final int DISPLAY_TYPE_BUILT_IN = 1;
    private static final int MSG_OPEN_DISPLAY = 1;


    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so
     * PvrClient must be created on a thread that has one; all handled messages run there.
     */
    PvrMessageHandler handler = new PvrMessageHandler();

    /**
     * Lifecycle calls are forwarded only when a manager was obtained; otherwise they only log.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        if (mManager == null)
            return;
        mManager.onPause();
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        if (mManager == null)
            return;
        mManager.onResume();
    }

    /**
     * The receiver is unregistered only in the Unity-activity case, matching the constructor's
     * registration; because both steps share one try block, an exception from unregistering skips
     * the manager's onDestroy.
     */
    public void onDestroy() {
        Log.d(TAG, "PvrClient destroyed!");
        try
        {
            if (!isNotUnityActivity())
            {
                Log.d(TAG, "PvrClient destroyed mReceiver!");
                appContext.unregisterReceiver(receiver);
            }
            if (mManager != null)
            {
                mManager.onDestroy();
            }
        }
        catch(Exception e)
        {
            Log.d(TAG,e.toString());
        }
    }

    /**
     * Always reports a connected headset, whatever activity is passed.
     */
    public static boolean assertHmdConnect(Activity act) {
        return true;
    }

    /**
     * Returns the descriptor of the manager's shared memory, or 0 when the manager is null or any
     * call throws, since every exception is caught and fid keeps its initial value.
     */
    public int getShareMemFd() {
        int fid = 0;
        try
        {
            Log.d(TAG, "getShareMemFd 00 ");
            String managerStatus = "mManager is null ";

            if (mManager == null)
            {
                managerStatus = "mManager is null ";
            }
            else
            {
                Log.d(TAG, "mManager is not null ");
                mManager.getShareMemoryFd();
                managerStatus = "mManager is not null  2";
            }

            Log.d(TAG, managerStatus);


            Log.d(TAG, "getShareMemFd 11 ");

            fid = mManager.getShareMemoryFd().getFd();

            Log.d(TAG, "getShareMemFd =" + fid);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return fid;
    }

    /**
     * The cast runs before the instanceof test, so appContext must be an Activity or this throws
     * ClassCastException.
     */
    private boolean isNotUnityActivity()
    {
        return !(((Activity)appContext) instanceof UnityPlayerNativeActivityPico);
    }

    /**
     * constructor with context as input
     */
    public PvrClient(Context env) {
        appContext  = env;

        // The result also decides, together with VRConfigUtils, whether a manager is obtained
        // below.
        isJavaService = checkAppInstalled(appContext, "com.prilevik.pvrservice");

        // Registered only for the Unity activity; onDestroy unregisters under the same condition,
        // so the two must stay in step.
        if (!isNotUnityActivity())
        {
            receiver = new PvrReceiver();
            IntentFilter filter = new IntentFilter("pvr.action.intent.hmd.disconnected");
            appContext.registerReceiver(receiver, filter);
        }

        // Either the installed package or the configuration flag is enough; with neither, mManager
        // keeps whatever an earlier instance set, or null.
        if(isJavaService || VRConfigUtils.isJavaService())
        {
            mManager = PvrServiceManager.getInstance(env,handler);
        }
    }

    /**
     * Final step of the disconnect path: status 4 reaches PvrMessageHandler, which sends this
     * broadcast, and this receiver finishes the Unity activity.
     */
    public class PvrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"onReceive = " + intent.getAction());
            if(intent.getAction().equals("pvr.action.intent.hmd.disconnected") &&
               appContext != null &&
               appContext instanceof UnityPlayerNativeActivityPico)
            {
                ((Activity)appContext).finish();
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when the package manager reports it missing; flag
     * 0 requests no extra package details.
     */
    public static boolean checkAppInstalled(Context context,
            String packageName) {
        if (null == packageName || "".equals(packageName))
            return false;
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG,e.toString());
        }
        if (info == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * get the top activity
     */
    public static ComponentName getCurrentActivity(Context context) {
        // Reads the top activity of the most recent task; returns null when the task list is empty
        // or the call throws, because the IndexOutOfBoundsException from get(0) is caught too.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = null;

        try {
            cn = am.getRunningTasks(1).get(0).topActivity;
        } catch(Exception e) {
            Log.d(TAG,"CheckThread " + e.toString());
        }

        return cn;
    }

    /**
     * Polls the native headset battery level while a second HDMI screen exists and sends a
     * low-battery message to Unity; it stops only after setNeedQuit(true) is seen at the next loop
     * check.
     */
    public static class HmdBatteryCheckThread extends Thread
    {
        public static final String TAG = "HmdBatteryCheckThread";
        public volatile boolean needQuit = false;
        public Context mContext = null;

        /**
         * 4 seconds normally; raised to 60 seconds after a low-battery warning so Unity is
         * notified about once a minute instead of every poll.
         */
        private int batteryCheckIntervalMs = 1000 * 4;

        public HmdBatteryCheckThread(Context context)
        {
            mContext = context;
        }


        public void setNeedQuit(boolean flag)
        {
            needQuit = flag;
        }

        @Override
        public void run() {
            Log.d(TAG, "HmdBatteryCheckThread start");
            String goTo = "HmdBatteryCheckThread";
            // Without a second screen the thread logs and ends at once, without polling.
            if(!VRDataUtils.isHDMISecondScreenExist(mContext))
            {
                goTo = "HmdBatteryCheckThread return";
            }
            else
            {
                try
                {
                    // Initial 4-second delay before the first battery reading.
                    Thread.sleep(batteryCheckIntervalMs);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                Log.d(TAG, "HmdBatteryCheckThread start1");
                while(!needQuit) {
                    int hmdBatteryLevelTmp = getHmdBatteryLevel();
                    // Warns only for levels 1 to 5, so a reading of 0 never triggers it; it also
                    // needs an active Unity activity and a non-empty Unity object name. Example:
                    // level 3 sends "5" and sets 60000 ms; a later reading of 6 restores 4000 ms.
                    if(UnityPlayerNativeActivityPico.isActivated &&
                       hmdBatteryLevelTmp <= 5 && hmdBatteryLevelTmp > 0 &&
                       HomeKeyReceiver.unityObjectName != null &&
                       !HomeKeyReceiver.unityObjectName.equals(""))
                    {
                        Log.d(TAG, "hmd battery level = " + hmdBatteryLevelTmp + " Unity = " + HomeKeyReceiver.unityObjectName);
                        UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "hmdLowBatteryCallback", "5");
                        batteryCheckIntervalMs = 1000 * 60;
                    }

                    // Levels of 0 or below keep the previous interval, whichever it was.
                    if (hmdBatteryLevelTmp > 5)
                    {
                        batteryCheckIntervalMs = 1000 * 4;
                    }

                    try
                    {
                        // An interrupt only cuts the sleep short; the loop ends only through
                        // needQuit, so quitting can take up to one full interval, at most 60
                        // seconds.
                        Thread.sleep(batteryCheckIntervalMs);
                    }catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                goTo = "HmdBatteryCheckThread exit";
            }

            Log.d(TAG, goTo);
        }
    }

    /**
     * While a second screen exists and presentation is not bypassed, watches for the permission
     * dialog; when found, it copies the system brightness to the app window, starts the toast
     * activity and then blocks on the shared lock until notified.
     */
    public static class CheckThread extends Thread
    {
        private Context context = null;
        private volatile boolean needQuit = false;
        private ComponentName cn = null;
        /**
         * Starts true, so after its first check the thread waits on the lock before checking
         * again.
         */
        private boolean needWait = true;
        /**
         * Lock supplied by the creator; the thread wakes only when another thread calls notify on
         * this same object, which is also needed after setNeedQuit(true).
         */
        private Object waitLock = null;

        public CheckThread(Context context, Object lock)
        {
            super();
            this.context = context;
            this.waitLock = lock;
        }

        public void setNeedWait(boolean flag)
        {
            needWait = flag;
        }

        public void setNeedQuit(boolean flag)
        {
            needQuit = flag;
        }

        @Override
        public void run() {
            String goTo = "CheckThread";
            // Exits at once when bypass_presentation equals 1 or no second HDMI screen is present.
            if(UnityPlayerNativeActivityPico.bypass_presentation != 1 &&
                VRDataUtils.isHDMISecondScreenExist(context))
            {
                while(!needQuit) {
                    cn = getCurrentActivity(context);

                    // Only the class name is compared, so the dialog is recognised whatever
                    // package hosts it.
                    if (cn != null && cn.getClassName().equals(grantPermissionActivity)) {
                        if (UnityPlayerNativeActivityPico.activitypico != null) {
                            UnityPlayerNativeActivityPico.activitypico.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Runs on the UI thread of the Unity activity; context is
                                        // cast to Activity here and in startToastActivity, so it
                                        // must be one.
                                        int brightness = SysActivity.Pvr_GetScreen_Brightness(context);
                                        SysActivity.Pvr_setAPPScreen_Brightness((Activity) context, brightness);
                                    } catch (Exception e) {
                                        Log.d(TAG,e.toString());
                                    }
                                }
                            });
                        }

                        UnityPlayerNativeActivityPico.startToastActivity((Activity) context,
                                null, null, null, null);
                        Log.d(TAG, "go to toast");
                        // Forces a wait after launching the toast, so the same dialog does not
                        // start the toast again on every pass.
                        needWait = true;
                    }


                    if (needWait) {
                        synchronized (waitLock) {
                            try {
                                Log.d(TAG, "wait start");
                                // needQuit is checked again inside the lock, so a quit flag that
                                // is set and then notified under the same lock cannot leave the
                                // thread waiting forever.
                                if (!needQuit) {
                                    waitLock.wait();
                                }
                                Log.d(TAG, "wait end");
                            } catch (InterruptedException e) {
                                e.toString();
                            }
                        }
                        // After waking, the thread leaves only if a quit was requested; otherwise
                        // it checks the top activity again.
                        if(needQuit) {
                            Log.d(TAG,"go to quit");
                            break;
                        }
                    }
                }
                goTo = "CheckThread exit";
            }
            else
            {
                goTo = "mirroring or not lg return";
            }
            Log.d(TAG, goTo);
        }
    }

    @Override
    public void onClientStatusChanged(int type, int[] args) {
        Log.d(TAG, "args0 = " + type);
        switch (type) {
            case PVR_CLIENT_STATUS_CONNECTED:
                break;
            case PVR_CLIENT_STATUS_DISCONNECTED:
                break;
            case PVR_CLIENT_STATUS_PERFORMACE_CHANGE:
                break;
            case PVR_CLIENT_STATUS_EXTERNAL_HMD_CONNECTED:
                break;
            case PVR_CLIENT_STATUS_EXTERNAL_HMD_DISCONNECTED:
                handler.sendEmptyMessage(PVR_CLIENT_STATUS_EXTERNAL_HMD_DISCONNECTED);
                break;
            case PVR_CLIENT_STATUS_CONTROLLER_CONNECTED:
                break;
            case PVR_CLIENT_STATUS_CONTROLLER_DISCONNECTED:
                break;
            case PVR_CLIENT_STATUS_PLATFORM_DISPLAY_ON:
                break;
            case PVR_CLIENT_STATUS_PLATFORM_DISPLAY_OFF:
                break;
            case PVR_CLIENT_STATUS_PLATFORM_SYSTEM_WAKEUP:
                break;
            case PVR_CLIENT_STATUS_PLATFORM_SYSTEM_SLEEP:
                break;
            case PVR_CLIENT_STATUS_ORIENTATION_RESETTED:
                handler.sendEmptyMessage(PVR_CLIENT_STATUS_ORIENTATION_RESETTED);
                break;
            case PVR_CLIENT_STATUS_KEY_EVENT:
                Log.d(TAG, "arg1[0] = " + args[0] + "arg1[1] = " + args[1]);
                // A key event needs at least three entries in args: key value, action and repeat
                // count.
                dispatchKeyEvent(args[0], args[1], args[2]);
                break;
            case PVR_CLIENT_STATUS_PSENSOR_EVENT:
                // Only logged here; the stored psensorStatus changes only through
                // setPSensorStatus.
                Log.d(TAG, "psensor status callback: " + args[0]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDisplayInterrupt(long vsyncBase) {
        // Passes the vsync base straight to the native side.
        displayInterrupt(vsyncBase);
    }

    /**
     * Registers this object for vsync callbacks; returns 0 without a manager, otherwise the
     * manager's result.
     */
    public int setDisplayInterruptCallback() {
        if (mManager == null)
            return 0;
        return mManager.setDisplayInterruptCallback(this);
    }

    public int setClientStatusCallback() {
        if (mManager == null)
            return 0;
        return mManager.setClientStatusCallback(this);
    }

    /**
     * There is no null check on mManager; the resulting NullPointerException is caught, so a
     * missing manager or a failing call both return null. The same holds for getLensInfo and
     * getTrackingDataExt.
     */
    public DisplayInfo getDisplayInfo() {
        DisplayInfo displayInfo = null;
        try {
            displayInfo = mManager.getDisplayInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return displayInfo;
    }

    public LensParameters getLensInfo() {
        LensParameters lensParameters = null;
        try {
            lensParameters = mManager.getLensInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return lensParameters;
    }

    /**
     * Returns null when the manager is missing or returns null, since toString then throws inside
     * the try and the caught path returns the still-null value.
     */
    public BatteryInfo getHmdBatteryInfo() {
        BatteryInfo batteryInfo = null;
        try {
            batteryInfo = mManager.getBatteryInfo();
            Log.d(TAG, "getBatteryInfo " + batteryInfo.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return batteryInfo;
        }

        return batteryInfo;
    }

    public VersionInfo getVersionInfo() {
        VersionInfo versionInfo = null;
        try {
            versionInfo = mManager.getVersionInfo();
            Log.d(TAG, "getVersionInfo " + versionInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return versionInfo;
        }
        return versionInfo;
    }

    public int hmdIsExist() {
        if (mManager == null)
            return 0;
        return mManager.hmdIsExist();
    }

    public int hmdSetScreenBrightness(int brightness) {
        if (mManager == null)
            return 0;
        return mManager.hmdSetScreenBrightness(brightness);
    }

    public int hmdGetScreenBrightness() {
        if (mManager == null)
            return 0;
        return mManager.hmdGetScreenBrightness();
    }

    public int hmdGetProximitySensorStatus() {
        if (mManager == null)
            return 0;
        return mManager.hmdGetProximitySensorStatus();
    }

    public int setUsbAudioStatus(int status) {
        if (mManager == null)
            return 0;
        Log.d(TAG, "setUsbAudioStatus called status = " + status);
        return mManager.setUsbAudioStatus(status);
    }

    public int getUsbAudioStatus() {
        if (mManager == null)
            return 0;

        return mManager.getUsbAudioStatus();
    }

    /**
     * Always returns null whatever frame index is passed; tracking is fetched through
     * getTrackingDataExt.
     */
    public TrackingData getTrackingData(long frameIndex) {
        return null;
    }

    public TrackingData getTrackingDataExt(long frameIndex) {
        TrackingData trackingData = null;
        try {
            trackingData = mManager.getTrackingDataExt(frameIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return trackingData;
    }

    public int startVRMode() {
        if (mManager == null)
            return 0;
        return mManager.startVRMode();
    }

    public int stopVRMode() {
        if (mManager == null)
            return 0;
        return mManager.stopVRMode();
    }

    public int setTrackingMode(int m_reoirentUpdatedFunctionOné) {
        if (mManager == null)
            return 0;
        return mManager.setTrackingMode(m_reoirentUpdatedFunctionOné);
    }

    public int resetTracking(int m_reoirentUpdatedFunctionOné) {
        if (mManager == null)
            return 0;
        return mManager.resetTracking(m_reoirentUpdatedFunctionOné);
    }

    /**
     * Unlike most wrappers, returns -1 rather than 0 when there is no manager.
     */
    public int setParameter(String name, String value) {
        if (mManager == null) {
            return -1;
        }
        Log.d(TAG, "setParameter name = " + name + " value = " + value);
        return mManager.setParameter(name, value);
    }

    /**
     * Returns null without a manager and "fail" when the manager returns null or an empty string.
     * Example: "" gives "fail", while "1" is returned as is.
     */
    public String getParameter(String name, long timeStamp) {
        String str = null;
        if (mManager == null) {
            return str;
        }
        Log.d(TAG, "getParameter name = " + name);
        str = mManager.getParameter(name);
        if (str != null && !str.equals("")) {
            return str;
        } else {
            return "fail";
        }
    }

    public int setThreadAffinity(int tid, int cpuSet, boolean needEnable) {
        if (mManager == null)
            return 0;
        return mManager.setThreadAffinity(tid, cpuSet, needEnable);
    }

    /**
     * Delegates to setThreadNiceProperty and always returns 0.
     */
    public int setThreadPriority(int tid, int needEnable, int priority) {
        setThreadNiceProperty(tid, priority);
        return 0;
    }

    public void setThreadNiceProperty(int tid, int priority) {
        try
        {
            // Any exception from setVrThread is caught, so the nice value below is still applied.
            ActivityManager.setVrThread(tid);
            Log.d(TAG, "setVrThread tid = " + tid);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // the requested priority is ignored, the thread always gets the highest nice value
        android.os.Process.setThreadPriority(tid, -20);


        Log.d(TAG, "setThreadNiceProperty tid = " + tid + " nice = -20");
    }

    public int setSensorEventCallback() {
        return 0;
    }

    /**
     * Runs on the Looper of the thread that constructed PvrClient; it receives status codes,
     * MSG_OPEN_DISPLAY and MSG_KEY_EVENT, all sharing one what field.
     */
    class PvrMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PVR_CLIENT_STATUS_EXTERNAL_HMD_CONNECTED: {

                    break;
                }
                case PVR_CLIENT_STATUS_EXTERNAL_HMD_DISCONNECTED: {
                    // Broadcast only when the host is the Unity activity, the same case in which
                    // the constructor registered PvrReceiver to catch it.
                    if (appContext != null && appContext instanceof UnityPlayerNativeActivityPico) {
                        Log.d(TAG, "HMD_DISCONNECTED");
                        Intent intent = new Intent("pvr.action.intent.hmd.disconnected");
                        appContext.sendBroadcast(intent);
                    }
                    break;
                }
                case PVR_CLIENT_STATUS_ORIENTATION_RESETTED: {
                    // Unity is notified only when HomeKeyReceiver holds a non-empty object name to
                    // address.
                    if (appContext != null && HomeKeyReceiver.unityObjectName != null &&
                        !HomeKeyReceiver.unityObjectName.equals("")) {
                        Log.d(TAG, "notify the orientation reseted");
                        UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName,
                            "onHmdOrientationReseted", "");
                    }
                    break;
                }
                case MSG_OPEN_DISPLAY: {
                    // Registers both service callbacks, each returning 0 without a manager, then
                    // lets the native side refresh its display data.
                    int ret = setDisplayInterruptCallback();
                    Log.d(TAG, "setDisplayInterruptCallback ret = " + ret);
                    ret = setClientStatusCallback();
                    Log.d(TAG, "setClientStatusCallback ret = " + ret);
                    updateDisplayInfo();
                    break;
                }
                case MSG_KEY_EVENT: {
                    // The object is the PvrKeyEvent built in dispatchKeyEvent.
                    PvrKeyEvent event = (PvrKeyEvent) msg.obj;
                    handleKeyEvent(event);
                    break;
                }

            }
        }
    }

    /**
     * Immutable holder that carries one key event through Message.obj to handleKeyEvent.
     */
    public static class PvrKeyEvent {
        public final int keyValue;
        public final int keyAction;
        public final int repeatCount;

        public PvrKeyEvent(int keyValue, int keyAction, int repeatCount) {
            this.keyValue = keyValue;
            this.keyAction = keyAction;
            this.repeatCount = repeatCount;
        }
    }

    public void dispatchKeyEvent(int keyValue, int keyAction, int repeatCount) {
        // In the Unity activity, events pass only in phone HMD mode; in any other activity, only
        // key value 2 passes. Example: key 0 in a non-Unity activity is dropped.
        if((!isNotUnityActivity() || keyValue == 2) && (isNotUnityActivity() || VRConfigUtils.isPhoneHmdMode()))
        {
            // Message.obtain takes a pooled message; handleKeyEvent then runs later on the
            // handler's thread, not on the callback thread.
            Message msg = Message.obtain();
            msg.what = MSG_KEY_EVENT;
            msg.obj = new PvrKeyEvent(keyValue, keyAction, repeatCount);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Set when a long press on key 0 resets tracking, so the release that follows clears it
     * instead of starting the launcher.
     */
    public boolean reset = false;
    /**
     * Posted 400 ms after the service start in handleKeyEvent; acts only when bypass_presentation
     * equals 1, launching the launcher on the built-in display and then finishing the activity
     * even if the launch throws.
     */
    public Runnable startUVR = new Runnable() {
        @Override
        public void run() {
            if (UnityPlayerNativeActivityPico.bypass_presentation == 1) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.cyvarel.vrlauncher", "com.quasavex.launcherlib.MainActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setLaunchDisplayId(getMainDisplayId());
                    Log.d(TAG, "start launcher for mirroring");
                    appContext.startActivity(intent, options.toBundle());
                    Log.d(TAG, "mirroring - finish self");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((Activity) appContext).finish();
            }
        }
    };

    /**
     * Returns the id of the first display whose type is built-in, or 0 when none matches. Example:
     * displays with ids 0 and 2 where only 2 is built-in give 2.
     */
    public int getMainDisplayId() {
        DisplayManager mDisplayManager = (DisplayManager)appContext
                .getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();
        int ret = 0;
        for (Display d: displays) {
            if (VRDataUtils.getDisplayType(d) == DISPLAY_TYPE_BUILT_IN) {
                ret = d.getDisplayId();
                break;
            }
        }
        Log.d(TAG,"main display id is " + ret);
        return ret;
    }

    /**
     * The service's keyAction 1 means held and 0 means released, as the (keyAction + 1) % 2
     * mapping below shows. Key 0 handles tracking reset and the launcher, keys 1 and 2 become Back
     * or confirm key events, and keys 3 and 4 change the volume.
     */
    public void handleKeyEvent(PvrKeyEvent event) {
        int keyValue = event.keyValue;
        int keyAction = event.keyAction;
        int repeatCount = event.repeatCount;
        switch (keyValue) {
            case 0:
                // Example: holding key 0 sends repeat counts 0, 1, ... 10; at 10 tracking is reset
                // once, and reset blocks further resets at 11, 12 and so on.
                if (keyAction == 1 && repeatCount >= 10 && !reset) {
                    resetTrackingForHmd(1);
                    reset = true;
                }
                if (keyAction == 0)
                {
                    if (!reset)
                    {
                        // One specific host package returns early here, and reset is left as it
                        // is.
                        if (appContext.getPackageName().equals("com.lguplus.vr5gPicoHybrid"))
                        {
                            Log.d(TAG, "current is vr launcher,return");
                            return;
                        }

                        // In bypass mode the service is told to show a black screen first;
                        // removeCallbacks ensures that repeated presses leave only one pending
                        // startUVR run.
                        if (UnityPlayerNativeActivityPico.bypass_presentation == 1) {
                            Intent myserviceIntent = new Intent();
                            myserviceIntent.setAction(serviceAction);
                            myserviceIntent.setPackage(servicePackageName);
                            myserviceIntent.putExtra("startBlackScreen", true);
                            appContext.startService(myserviceIntent);
                            Log.d(TAG, "post startUVR");
                            handler.removeCallbacks(startUVR);
                            handler.postDelayed(startUVR, 400);
                        } else {


                            // Without bypass, the launcher is started at once on the default
                            // display.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setClassName("com.cyvarel.vrlauncher", "com.quasavex.launcherlib.MainActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            try {
                                Log.d(TAG, "start launcher");
                                appContext.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        reset = false;
                    }
                }
                break;
            case 1:
            case 2: {
                // Key 1 maps to Back; key 2 maps to BUTTON_A outside the Unity activity and to
                // DPAD_CENTER inside it.
                int posKeyCode = KeyEvent.KEYCODE_BACK;

                if (keyValue != 1)
                {
                    posKeyCode = isNotUnityActivity() ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_DPAD_CENTER;
                }
                // Maps the service action to Android's: 0 (released) becomes 1, ACTION_UP, and 1
                // (held) becomes 0, ACTION_DOWN.
                final KeyEvent keyEvent = new KeyEvent((keyAction + 1) % 2, posKeyCode);
                ((Activity) appContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) appContext).dispatchKeyEvent(keyEvent);
                    }
                });
                break;
            }
            case 3:
            case 4: { // Volume key
                // Adjusts only while held, on every third repeat count: counts 0 through 7 give
                // three steps, at 0, 3 and 6. Key 3 raises and key 4 lowers the music stream,
                // showing the volume UI and playing a sound.
                if (keyAction == 1 && repeatCount % 3 == 0) {
                    AudioManager mAudioManager = (AudioManager) appContext
                            .getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            keyValue == 3 ?  AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                }
                break;
            }


            default:
                break;
        }
    }

    /**
     * Writes the shared static value that getPSensorStatus returns to every caller.
     */
    public void setPSensorStatus(int pSensorStatus)
    {
        psensorStatus = pSensorStatus;
    }

    public static int getPSensorStatus()
    {
        return psensorStatus;
    }
}
