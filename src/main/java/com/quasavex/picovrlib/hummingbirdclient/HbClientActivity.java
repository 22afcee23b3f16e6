/*
 * Wraps the controller's background service, reached through the HummingBirdAIDLService binder, in
 * static methods that a Unity or Java app calls without owning an instance. bindHbService stores
 * the caller's context in mContext and binds through the shared serviceConnection. Every query or
 * command then checks msHbService and isBound, and returns a fixed default such as 0, null, "N/A"
 * or a zero array when either is missing or the remote call throws. Several device-type queries
 * ask ControllerClient when this binder is absent. getHBKeyEventUnityExt keeps previous key
 * states, press times and a swipe tracker in static fields between calls, so its timing results
 * depend on how often it is polled.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.hummingbirdsvc.Utils;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class HbClientActivity extends Activity {
    /**
     * Application context captured in onCreate; it stays null until an instance of this activity
     * has been created.
     */
    public static Context msAppContext;
    /**
     * Binder to the remote service; the methods here only read it, and each one treats null as
     * unbound.
     */
    public static HummingBirdAIDLService msHbService;

    /**
     * Service-state codes; isHbServiceExisted reports 0 when the platform mode is not 0 and 2 when
     * starting the service could not be attempted.
     */
    public final static int HB_NOTRUN_NOTPHONE = 0;
    public final static int HB_NOTRUN_TRY_START_ON_PHONE = 1;
    public final static int HB_NOT_INSTALLED_ON_PHONE = 2;

    /**
     * Connection-state values; getHbConnectionState remaps the service's 1 and 2 onto the 0/1
     * scale its callers see.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;

    public final static String TAG = "HbClientActivity";

    public final static String HB_SERVICE_PACKAGE_NAME =
            "com.quasavex.hummingbirdsvc";
    public final static String ACTION_HB_SERVICE =
            "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
    public final static String ACTION_AUTO_CONNECT_SERVICE =
            "com.quasavex.hummingbirdsvc.AutoConnectService";

    public final static String HB_SERVICE_CLASS_NAME =
            "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public final static String AUTO_CONNECT_SERVICE_CLASS_NAME =
            "com.quasavex.hummingbirdsvc.AutoConnectService";

    /**
     * One connection object is shared by every bind and unbind, so unbindHbService releases
     * exactly the binding made by bindHbService.
     */
    private static ServiceConnection serviceConnection = new HbServiceConnection();
    /**
     * isBound is only cleared in this class, and together with msHbService it gates every remote
     * call. isBindFinished is lowered and raised around the bindService call in bindHbService.
     */
    static boolean isBound = false;
    static boolean isBindFinished = true;
    /**
     * Set through waitForBindFinished; when it is true at the end of bindHbService and the binder
     * is already present, the platform ability is pushed to the service and the flag is cleared.
     */
    private static boolean platformAbilityPending = false;
    private static AudioManager audioManager = null;
    /**
     * Nine slots, one per entry of the key-state row built in getHBKeyEventUnityExt: touch
     * coordinates at 0 and 1, other service values at 2 to 6, the trigger at 7 and the service's
     * last value at 8. It holds the previous poll so that presses and releases can be detected as
     * edges.
     */
    private static int[] prevKeyStates = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Time of the most recent press-down edge per slot. A value of 0 means no press is being
     * timed, and both a click and a long press reset it to 0.
     */
    private static long[] keyPressTimes = new long[9];/* Press times for each key. */

    static BindCallback bindCallback = null;

    /**
     * Tracks one touch gesture across polls: the start time and first position when the touch
     * begins, and the last position while it lasts.
     */
    private static Utils.SwipeDataHelper swipeHelper = new Utils.SwipeDataHelper(0);

    /**
     * Stays -1 until setPlatformType is called; isHbServiceExisted treats 0 as the mode in which a
     * missing service may be started.
     */
    public static int platformTypeMode = -1;

    /**
     * Context saved by bindHbService and used later by autoConnectHbController, removeLastMAC and
     * startLauncher, so those calls need a prior bind call.
     */
    public static Context mContext;

    final public static String ACION_BLE_HBSERVICE_BINDED =
            "com.quasavex.wing.ble.broadcast.hbservice.binded";
    final public static String ACION_BLE_HBSERVICE_UNBINDED =
            "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    final public static String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";


    /**
     * Looks up package info with no flags. A NameNotFoundException is logged and leaves
     * packageInfo null, so the method returns false. An empty name returns false without any
     * lookup.
     */
    private static boolean isPackageInstalled(Context context, String pkg) {
        if (pkg.isEmpty()) {
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Auto connect Hb controller.
     *
     * Call it when app need to connect controller.
     *
     * @param scanTimeMs Scan time for each try.
     * @param unityObjName U3D object gets callback info.
     */
    public static void autoConnectHbController(int scanTimeMs, String unityObjName) {
        Log.d(TAG, "Auto connect Hb controller begin");

        Context context = mContext;

        // Does nothing when bindHbService has not stored a context yet. Otherwise it sends a
        // start-service intent to the companion package, carrying the scan time and the Unity
        // object that should receive callbacks, but only when that package is installed.
        if (context != null) {
            Log.d(TAG, "mContext is not null.");
            final Intent intent = new Intent(ACTION_AUTO_CONNECT_SERVICE);
            intent.setPackage(HB_SERVICE_PACKAGE_NAME);
            intent.putExtra("AutoConnect", true);
            intent.putExtra("ScanTimeMs", scanTimeMs);
            intent.putExtra("UnityObjName", unityObjName);

            if (isAutoConnectServiceExisted(context)) {
                Log.d(TAG, "AutoConnectService exists, invoke onStartCommand");
                context.startService(intent);
            }
        }
    }

    public static void autoConnectHbControllerForJava(int scanTimeMs) {
        // Passes a fixed object name in place of a Unity object.
        autoConnectHbController(scanTimeMs, "mPrivateUnityObjectName");
    }

    /**
     * Bind HB service.
     *
     * Call it when app need to use controller.
     *
     * @param context Context.
     */
    public static void bindHbService(Context context) {
        // Only isBound guards against a repeat bind. This method sets mContext and issues the bind
        // but leaves isBound unchanged.
        if (!isBound) {
            isBindFinished = false;
            mContext = context;
            Intent serviceIntent = new Intent(ACTION_HB_SERVICE);
            serviceIntent.setPackage(HB_SERVICE_PACKAGE_NAME);
            // bindService returns before the connection is made, so msHbService may still be null
            // when the pending check below runs. BIND_AUTO_CREATE starts the service if it is not
            // running.
            context.bindService(serviceIntent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
            isBindFinished = true;
            // Sends the platform ability only when a connection arrived earlier and flagged it as
            // pending. Clearing the flag first through waitForBindFinished(false) means the
            // ability is sent at most once per raise of the flag.
            if (platformAbilityPending && msHbService != null) {
                waitForBindFinished(false);
                try {
                    msHbService.setPlatformAbility(UnityClient.myconfigfile, UnityClient.mysysproc);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Bind HummingBirdAIDLService.");
        } else {
            Log.d(TAG, "HummingBirdAIDLService already bind");
        }
    }

    /**
     * Called when the service connects before bindHbService has returned: the platform ability is
     * then sent once it returns.
     */
    static void waitForBindFinished(boolean pending) {
        platformAbilityPending = pending;
    }

    /**
     * Forwards the address to the service. When the client is unbound or the call throws a
     * RemoteException, the method only writes a log line or a stack trace.
     */
    public static void connectHbController(String address) {
        if (msHbService != null && isBound) {
            try {
                Log.i(TAG, "Connecting Hummingbird Controller.");
                msHbService.connectHummingBird(address);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not connect because HbService not binded.");
        }
    }

    public static void disconnectHbController() {
        if (msHbService != null && isBound) {
            try {
                Log.i(TAG, "Disconnecting Hummingbird Controller.");
                msHbService.disconnectHummingBird();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not disconnect because HbService not binded.");
        }
    }

    /**
     * This and the following getters share one pattern: they call the binder when msHbService is
     * set and isBound is true. When unbound, or on a RemoteException, they return a fixed default,
     * which here is null.
     */
    public static String getBLEImageType(){
        if (msHbService != null && isBound) {
            try {
                return msHbService.getBLEImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, " getBLEImageType HbService not binded.");
        }
        return null;
    }

    /**
     * Returns 0 both when unbound and when the call fails.
     */
    public static long getBLEVersion(){
        if (msHbService != null && isBound) {
            try {
                return msHbService.getBLEVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "getBLEVersion  HbService not binded.");
        }
        return 0;
    }

    /**
     * Returns "N/A" both when unbound and when the remote call fails.
     */
    public static String getConnectedDeviceMac() {
        if (msHbService != null && isBound) {
            try {
                return msHbService.getConnectDeviceMac();
            } catch (RemoteException e) {
                e.printStackTrace();
                return "N/A";
            }
        } else {
            Log.d(TAG, "Can not get devicemac because HbService not binded.");
            return "N/A";
        }
    }

    public static int getControllerType(){
        // Prefers this service and maps its raw type 2 to the G2 value. When this service is
        // unbound, the method asks ControllerClient and falls back to getDeviceType if that
        // reports 0 or less or throws. With neither service bound the result is 0.
        int type=0;
        if (msHbService != null && isBound) {
            try{
                type = msHbService.getDeviceType();
                if (type==2){
                    type=controller_type.G2.getvalue();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (ControllerClient.msCVService != null && ControllerClient.msIsBinded) {
            try{
                type = ControllerClient.getControllerType();
                if (type<=0){
                    type=getDeviceType();
                    Log.d(TAG, "getControllerType-getDeviceType"+type);
                }
            }catch (Exception e){
                e.printStackTrace();
                type=getDeviceType();
                Log.e(TAG, "getDeviceType" + type);
            }
        }
        return type;

    }


    public static String getControllerVersion(){
        if (msHbService != null && isBound) {
            try{
                return msHbService.getControllerVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
                return "0.0,0.0";
            }
        }else {
            Log.d(TAG, "getBLEVersion  HbService not binded.");
        }
        return "0.0,0.0";
    }

    public static int getDeviceType() {
        // The result is 0 in three cases: neither binder is available, no controller side reports
        // state 1 through ControllerClient, or the tracking mode matches no branch.
        int deviceType = 0;
        if (msHbService != null && isBound) {
            try{
                deviceType = msHbService.getDeviceType();
                if (deviceType==2){
                    deviceType=controller_type.G2.getvalue();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else if (ControllerClient.msCVService != null && ControllerClient.msIsBinded){
            // Sides 0 and 1 are queried separately, and a device type is only derived when at
            // least one of them reports connection state 1.
            boolean isLeftConnected = ControllerClient.getControllerConnectionState(0)
                    == 1;

            boolean isRightConnected = ControllerClient.getControllerConnectionState(1)
                    == 1;

            if (isLeftConnected || isRightConnected) {
                 if (ControllerClient.getType() == 6) {
                    int tracking_mode = 0;
                    // For ControllerClient type 6, a system property picks the type: mode 0 or 5
                    // gives CV3, 3 gives G2, 4 gives CV2, and any other mode leaves 0. A missing
                    // or empty property counts as mode 0 and so yields CV3. A non-numeric value
                    // makes Integer.parseInt throw NumberFormatException, which this method does
                    // not catch.
                    String trackingMode = UnityClient.getSysproc("persist.pvr.sdk.trackingmode");

                    if (trackingMode != null && !trackingMode.equals("")) {
                        tracking_mode = Integer.parseInt(trackingMode);
                    } else {
                        Log.i(TAG, "persist.pvr.sdk.trackingmode not exist");
                    }

                    if (tracking_mode ==0 || tracking_mode == 5) {
                        deviceType = controller_type.CV3.getvalue();
                    } else if (tracking_mode == 3) {
                        deviceType = controller_type.G2.getvalue();
                    } else if (tracking_mode == 4) {
                        deviceType = controller_type.CV2.getvalue();
                    }
                } else if (ControllerClient.getType() != 4) {
                    deviceType = controller_type.CV.getvalue();
                } else {
                    deviceType = controller_type.CV2.getvalue();
                }

            }

        }
        return deviceType;
    }

    /**
     * Returns the string "no" rather than null when unbound or on failure, unlike getBLEImageType.
     */
    public static String getFileImageType(){
        if (msHbService != null && isBound) {
            try {
                return msHbService.getFileImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, " getFileImageType HbService not binded.");
        }
        return "no";
    }

    public static long getFileVersion(){
        if (msHbService != null && isBound) {
            try {
                return msHbService.getFileVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, "getFileVersion  HbService not binded.");
        }
        return 0;
    }

    public static int[] getHBKeyEvent() {
        // The default is eight zeros. The service's array is returned as received, with no length
        // check.
        int[] keyStates = {
                0, 0, 0, 0, 0, 0, 0, 0
        };

        if (msHbService != null && isBound) {
            try {
                keyStates = msHbService.getHBKeyEvent();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return keyStates;
    }

    public static int[] getHBKeyEventUnityExt() {
        // Builds one flat row per poll. For each of the nine slots there are five columns: current
        // state, pressed this poll, released this poll, long press and single click. The swipe
        // code and the recenter region follow, giving 5 * 9 + 2 = 47 entries with the swipe code
        // at 45 and the region at 46.
        int[] keyStates = {
                0, 0, 0, 0, 0, 0, 0, 0
        };

        if (msHbService != null && isBound) {
            try {
                keyStates = msHbService.getHBKeyEvent();

                // Swap x, y touchpad values.
                int x = keyStates[0];
                keyStates[0] = keyStates[1];
                keyStates[1] = x;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The copy assumes the service returns at most nine values. With eight values, slots 0 to
        // 7 are filled, slot 8 then takes the last value, and slot 7 is overwritten by the
        // trigger, so that value ends up only in slot 8.
        int count = prevKeyStates.length;
        int[] tempStates = new int[count];
        for (int i = 0; i < keyStates.length; i++) {
            tempStates[i] = keyStates[i];
        }

        // Record key states.
        tempStates[prevKeyStates.length - 1] = keyStates[keyStates.length - 1];

        // Record trigger state, 0 means trigger is not pressed,
        // 1 means trigger is pressed.
        tempStates[prevKeyStates.length - 2] = getTriggerKeyEvent();

        // Column 0 always holds the raw state. Slots 0 and 1 are touch coordinates and slot 8 is
        // skipped, so their edge, long-press and click columns stay 0.
        int[][] bothStates = new int[count][5];
        for (int i = 0; i < count; i++) {
            bothStates[i][0] = tempStates[i];
            int prevKeyState = 0;
            int currentKeyState = 0;
            if (i == 0 || i == 1) {
                continue;
            } else if (i == 8) {
                continue;
            }

            currentKeyState = tempStates[i];
            prevKeyState = prevKeyStates[i];
            // If current key state is pressed(1) and prevKey state is not pressed(0),
            // That means this key is just pressed.
            if (prevKeyState == 0 && currentKeyState == 1) {
                bothStates[i][1] = 1;
            } else {
                bothStates[i][1] = 0;
            }

            // If current key state is not pressed(0) and prevKey state is pressed(1),
            // That means this key is just loosen.
            if (prevKeyState == 1 && currentKeyState == 0) {
                bothStates[i][2] = 1;
            } else {
                bothStates[i][2] = 0;
            }

            // A press edge starts timing. On a release edge within 500 ms the click column is set
            // and timing stops, while the release column stays 1 alongside it. For example, a
            // press at t=1000 and a release at t=1300 set both columns 2 and 4.
            if (bothStates[i][1] == 1) {
                // Record key press time.
                keyPressTimes[i] = System.currentTimeMillis();
            }

            long clickTime = System.currentTimeMillis();

            if (bothStates[i][2] == 1) {
                if (keyPressTimes[i] != 0
                        && clickTime - keyPressTimes[i] < 500) {
                    keyPressTimes[i] = 0;
                    bothStates[i][4] = 1;/*Single click.*/
                } else if (keyPressTimes[i] == 0) {
                    bothStates[i][2] = 1;/*Click up event.*/
                    keyPressTimes[i] = 0;
                }
            }

            // This check runs on every poll after the release test. A held key therefore reports a
            // long press once, at the first poll 500 ms or more after the press edge, and then
            // stops timing. If a key is pressed at t=1000 and the next poll at t=1600 already sees
            // it released, that poll sets columns 2 and 3 but not column 4.
            if (keyPressTimes[i] != 0
                    && clickTime - keyPressTimes[i] >= 500) {
                bothStates[i][3] = 1;/*Long press.*/
                keyPressTimes[i] = 0;
            }
        }
        // Saves this poll's row as the previous state. It must come after the edge loop, which
        // compares against the old values.
        System.arraycopy(
                tempStates, 0,
                prevKeyStates, 0,
                count);

        // Analyse swipe data.
        // Update touch position.
        swipeHelper.touchPosition = new Utils.Position(
                keyStates[1],
                keyStates[0],
                0);

        // The swipe uses keyStates[1] and keyStates[0] after the swap above. While the pad reads
        // non-zero, the first touching poll records the start time and down position, and each
        // later poll updates the up position. The first zero poll ends the gesture, and the helper
        // is reset whether or not a swipe is reported.
        int swipeData = 0;
        if (!swipeHelper.touchPosition.isZeroValue()) {
            if (!swipeHelper.touchClock) {
                swipeHelper.startTime = System.currentTimeMillis();
                swipeHelper.touchDownPosition = swipeHelper.touchPosition;
                swipeHelper.touchClock = true;
            }

            swipeHelper.touchUpPosition = swipeHelper.touchPosition;
        } else {
            swipeHelper.endTime = System.currentTimeMillis();
            // Only touches that end within 270 ms of their start are considered. The direction
            // flags are recomputed only when both deltas exceed 10; otherwise the flags already on
            // the helper decide the code. With dx=-30 and dy=15, k is -0.5, so the swipe counts as
            // vertical and, because dx is negative, the code is 2.
            if (swipeHelper.endTime - swipeHelper.startTime
                    <= 270) {
                swipeHelper.swipeData = swipeHelper.touchUpPosition
                        .sub(swipeHelper.touchDownPosition);
                if (Math.abs(swipeHelper.swipeData.x) > 10
                        && Math.abs(swipeHelper.swipeData.y) > 10) {
                    // k = dy / dx. It is horizontal only when |k| >= 1.732, about tan 60 degrees;
                    // for example dx=20, dy=40 or dy=-40 gives |k|=2.0.
                    float k = (float)(swipeHelper.swipeData.y) / swipeHelper.swipeData.x;

                    if (Math.abs(k) >= 1.732) {
                        swipeHelper.isVertical = false;
                        swipeHelper.isHorizontal = true;
                    } else {
                        swipeHelper.isVertical = true;
                        swipeHelper.isHorizontal = false;
                    }
                }

                // The codes are 1 for positive x and 2 for negative x when vertical, 4 for
                // positive y and 3 for negative y when horizontal, and 0 otherwise.
                if (swipeHelper.swipeData.x > 0 && swipeHelper.isVertical) {
                    swipeData = 1;
                } else if (swipeHelper.swipeData.x < 0 && swipeHelper.isVertical) {
                    swipeData = 2;
                } else if (swipeHelper.swipeData.y > 0 && swipeHelper.isHorizontal) {
                    swipeData = 4;
                } else if (swipeHelper.swipeData.y < 0 && swipeHelper.isHorizontal) {
                    swipeData = 3;
                }
            }

            swipeHelper.reset();
        }

        // Analyse recenter data.
        // While the touchpad is clicked, report which edge region of the pad is touched.
        int touchRecenterState = 0;

        // Index 4 is read as the pad-click flag, and the coordinates are the swapped values.
        // Regions are tested in order on a 0 to 255 range, so shared edges go to the earlier
        // branch: y=172 with x=100 matches the first test and gives 1. A click strictly inside the
        // central square, or outside all four bands, gives 0.
        int clickTriggerKey = keyStates[4];
        int y = keyStates[1];
        int x = keyStates[0];
        if (clickTriggerKey != 0) {
            if (y >= 172
                    && y <= 255
                    && x >= 82
                    && x <= 172) {
                touchRecenterState = 1;
            } else if (y >= 0
                    && y <= 82
                    && x >= 82
                    && x <= 172) {
                touchRecenterState = 2;
            } else if (y >= 82
                    && y <= 172
                    && x >= 0
                    && x <= 82) {
                touchRecenterState = 3;
            } else if (y >= 82
                    && y <= 172
                    && x >= 172
                    && x <= 255) {
                touchRecenterState = 4;
            }
        }

        // Merge all data.
        int arraySize = prevKeyStates.length;
        // Flattens slot i, column j into index i*5+j; for instance, slot 7 column 1 lands at index
        // 36.
        int[] resultArray = new int[
                5 * arraySize + 2];
        for (int i = 0; i < prevKeyStates.length; i++) {
            for (int j = 0; j < 5; j++) {
                resultArray[i * 5 + j] = bothStates[i][j];
            }
        }
        resultArray[5 * prevKeyStates.length] = swipeData;
        resultArray[5 * prevKeyStates.length + 1] = touchRecenterState;
        return resultArray;
    }

    // get hb sensor pose
    // modify Wxyz->xyzW
    public static float[] getHBSensorPose() {
        // Defaults to the identity quaternion in x, y, z, w order. The service array must hold at
        // least four values for the reorder below.
        float[] sensorPose = {
                0f, 0f, 0f, 1f
        };

        if (msHbService != null && isBound) {
            try {
                float[] tempArray = msHbService.getHBSensorState();
                sensorPose[0] = tempArray[1];
                sensorPose[1] = tempArray[2];
                sensorPose[2] = tempArray[3];
                sensorPose[3] = tempArray[0];
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return sensorPose;
    }


    // get hb sensor state
    public static String getHBSensorState() {
        // Serializes every float from the service into a JSON array string. The method returns
        // null when unbound or when either exception is caught.
        String deviceState = null;

        if (msHbService != null && isBound) {
            try {
                float[] sensorState = msHbService.getHBSensorState();

                JSONArray json = new JSONArray();
                for (int i = 0; i < sensorState.length; ++i) {
                    json.put(sensorState[i]);
                }

                deviceState = json.toString();
            } catch (RemoteException e ) {
                e.printStackTrace();
            } catch (JSONException e ) {
                e.printStackTrace();
            }
        }

        return deviceState;
    }


    public static String getHBServiceVersion() {
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHBServiceVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Like getHBServiceVersion, returns its default (0 here, null there) when unbound or when the
     * call fails.
     */
    public static int getHBServiceVersionCode() {
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHBServiceVersionCode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Get hummingbird acceleration.
     *
     * @return (x, y, z)
     */
    public static float[] getHbAcceleration() {
        // The service's array replaces the default, so its length is whatever the service returns.
        float[] acc = {
                0F, 0F, 0F
        };
        if (msHbService != null && isBound) {
            try {
                acc = msHbService.getAcceleration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get acc because HbService not binded.");
        }

        return acc;
    }

    /**
     * Get hummingbird angular velocity.
     *
     * @return (x, y, z)
     */
    public static float[] getHbAngularVelocity() {
        float[] gyro = {
                0F, 0F, 0F
        };
        if (msHbService != null && isBound) {
            try {
                gyro = msHbService.getAngularVelocity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro because HbService not binded.");
        }

        return gyro;
    }

    /**
     * Get hummingbird connection state.
     *
     * @return 0 is not connected.
     * @return 1 is connected.
     * @return -1 is not binded service.
     */
    public static int getHbConnectionState() {
        // A result of -1 means unbound or a failed call. Service state 1 (STATE_CONNECTING) is
        // reported as 0 and state 2 (STATE_CONNECTED) as 1. Any other value, including 0, passes
        // through unchanged.
        int state = -1;
        if (msHbService != null && isBound) {
            try {
                int current_state = msHbService.getConnectionState();
                if (current_state == 1) {
                    state = 0;
                } else if (current_state == 2) {
                    state = 1;
                } else {
                    state = current_state;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate bebecause HbService not binded.");
        }

        return state;
    }

    public static int getHbHandedness() {
        Log.d(TAG, "getHbHandedness");
        // Returns -1 both when unbound and when the call throws. A successful call returns the
        // service's value directly, even if that value is also -1.
        int hand = -1;
        if (msHbService != null && isBound) {
            try {
                hand = msHbService.getHbHandness();
                Log.d(TAG, "getHbHandedness hand="+hand);
                return hand;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get getHbHandedness.");
        }
        Log.d(TAG, "Can not get getHbHandedness,return -1");
        return -1;
    }
    /**
     * Same shape as getHbHandedness, but asks the service's getHbHandednessBySharedPref instead.
     */
    public static int getHbHandednessInSP() {
        Log.d(TAG, "getHbHandednessInSP");
        int hand = -1;
        if (msHbService != null && isBound) {
            try {
                hand = msHbService.getHbHandednessBySharedPref();
                Log.d(TAG, "getHbHandednessInSP hand="+hand);
                return hand;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get getHbHandednessInSP.");
        }
        Log.d(TAG, "Can not get getHbHandednessInSP,return -1");
        return -1;
    }

    public static String getHummingBird2SN() {
        if (msHbService != null && isBound) {
            try {
                return msHbService.getHummingBird2SN();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "getHummingBird2SN  HbService not binded.");
        }
        return null;
    }

    /**
     * Returns 0 both when unbound and when the call fails.
     */
    public static int getTemperature(){
        int temperature = 0;
        if (msHbService != null && isBound) {
            try{
                temperature = msHbService.getTemperature();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return temperature;
    }

    /**
     * Get hummingbird trigger key event.
     *
     * 0 is not trigger pressed.
     * 1 is trigger pressed.
     *
     * @return The trigger key event value.
     */
    public static int getTriggerKeyEvent() {
        // This value also feeds slot 7 of getHBKeyEventUnityExt, so an unbound service makes that
        // slot read 0.
        int keyEvent = 0;
        if (msHbService != null && isBound) {
            try {
                keyEvent = msHbService.getTriggerKeyEvent();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return keyEvent;
    }

    /**
     * Checks the companion package as a whole, not the auto-connect service class within it.
     */
    public static boolean isAutoConnectServiceExisted(Context context) {
        Log.d(TAG, "isAutoConnectServiceExisted");
        return isPackageInstalled(context, HB_SERVICE_PACKAGE_NAME);
    }

    /**
     * Unlike isPackageInstalled, this asks for activity info and returns false on
     * NameNotFoundException without printing a stack trace.
     */
    public static boolean isControllerServiceInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(HB_SERVICE_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Falls back to ControllerClient when this binder is not available, and returns false when
     * neither is bound or the call fails.
     */
    public static boolean isEnbleTrigger() {
        boolean state = false;
        if (msHbService != null && isBound) {
            try{
                state=msHbService.isEnbleTrigger();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else if (ControllerClient.msCVService != null && ControllerClient.msIsBinded){
            state=ControllerClient.isEnbleTrigger();
        }
        return state;
    }

    public static boolean isHbServiceExisted(Context context) {
        boolean isExisted =
                isPackageInstalled(context, HB_SERVICE_PACKAGE_NAME);
        Log.i(TAG, "isServiceExist xxxxxxx" + isExisted);

        // Only a missing package triggers any action. In platform mode 0 the method first tries
        // startControllerService; if that attempt is made, it returns false without reporting.
        // Otherwise it reports 2 to HbStatusCb and to Unity. In any other mode it reports 0. The
        // Unity message is skipped when no object name is registered.
        if (!isExisted) {
            if (platformTypeMode == 0) {
                if (startControllerService(context)) {
                    return isExisted;
                }
                HbStatusCb.ServiceStateCallback(2);
                if (HbClientReceiver.unityObjectName != null
                        && !HbClientReceiver.unityObjectName.equals("")) {
                    UnityPlayer.UnitySendMessage(
                            HbClientReceiver.unityObjectName,
                            "callbackControllerServiceState",
                            "2");
                }
            } else {
                HbStatusCb.ServiceStateCallback(0);
                if (HbClientReceiver.unityObjectName != null
                        && !HbClientReceiver.unityObjectName.equals("")) {
                    UnityPlayer.UnitySendMessage(
                            HbClientReceiver.unityObjectName,
                            "callbackControllerServiceState",
                            "0");
                }
            }
        }
        return isExisted;
    }

    public static boolean isPhoneHmdTypeProperties() {
        // Reads two system properties by running getprop and taking the first output line. The
        // result is true when the manufacturer is missing or lacks a fixed name, and the
        // service-enable property is also missing or empty. If the first exec throws, both values
        // stay null and the result is true.
        String manufacturer = null;
        String pvrServiceEnable = null;
        try {
            Process process1 = Runtime.getRuntime().exec("getprop ro.product.manufacturer");
            InputStreamReader ir = new InputStreamReader(process1.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            try {
                manufacturer = input.readLine();
            } finally {
                input.close();
                process1.destroy();
            }

            Process process2 = Runtime.getRuntime().exec("getprop ro.pvrservice.enable");
            InputStreamReader ir2 = new InputStreamReader(process2.getInputStream());
            BufferedReader input2 = new BufferedReader(ir2);
            try {
                pvrServiceEnable = input2.readLine();
            } finally {
                input2.close();
                process2.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (manufacturer == null
                || !manufacturer.contains("Pico"))
                && (pvrServiceEnable == null
                || pvrServiceEnable.isEmpty());
    }

    /**
     * Only one callback is kept, and a later registration replaces the earlier one.
     */
    public static void registerBindCallback(BindCallback callback) {
        bindCallback = callback;
        Log.i(TAG, "register bind callback");
    }

    /**
     * Sends an implicit broadcast through mContext, so bindHbService must have run first or
     * mContext is null.
     */
    public static void removeLastMAC() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.REMOVE_ADDRESS");
        mContext.sendBroadcast(intent);
    }

    public static void resetHbSensorState() {
        if (msHbService != null && isBound) {
            try {
                msHbService.resetHBSensor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset because HbService not binded.");
        }
    }

    public static void scanHbDevice(boolean enable) {
        if (msHbService != null && isBound) {
            try {
                Log.i(TAG, "Scanning Hummingbird devices.");
                msHbService.scanBleDevice(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not scan because HbService not binded.");
        }
    }

    public static void setBinPath(String binPath, boolean isCv){

        if (msHbService != null && isBound) {
            try {
                msHbService.setBinPath(binPath,isCv);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, " setBinPath HbService not binded.");
        }
    }

    public static void setBootReconnect(){
        if (msHbService != null && isBound) {
            try {
                msHbService.setBootReconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setHbHandednessInSP(int hand) {
        Log.d(TAG, "setHbHandednessInSP hand="+hand);
        if (msHbService != null && isBound) {
            try {
                msHbService.setHbHandednessInSharedPref(hand);
                Log.d(TAG, "setHbHandednessInSP successfully");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setHbHandednessInSP.");
        }
    }

    public static void setIsEnbleHomeKey(boolean isEnable){
        if (msHbService != null && isBound) {
            try{
                msHbService.setIsEnbleHomeKey(isEnable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setPlatformType(int type) {
        Log.d(TAG, "platformTypeMode = " + type);

        // The mode is stored before the bind check, so isHbServiceExisted sees it even when the
        // service is not reachable yet.
        platformTypeMode = type;
        if (msHbService != null && isBound) {
            try {
                msHbService.setPlatformType(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "setPlatformType failed because HbService not binded.");
        }
    }

    public static void setcalibrationIsEnable(boolean isEnable){
        if (msHbService != null && isBound) {
            try{
                msHbService.setcalibrationIsEnable(isEnable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean startControllerService(Context context) {
        // Returns true only when the launch was attempted, meaning the package is installed and
        // startActivity did not throw. The install check runs twice, once for the log and once for
        // the decision.
        boolean isTry = false;
        try {
            Log.d(TAG,
                    "start service when it is installed."
                            + " isControllerServiceInstalled = "
                            + isControllerServiceInstalled(context));
            if (isControllerServiceInstalled(context)) {
                Intent startIntent = new Intent();
                startIntent.setClassName(
                        HB_SERVICE_PACKAGE_NAME,
                        HB_SERVICE_PACKAGE_NAME + ".TranslucentActivity");
                // FLAG_ACTIVITY_NEW_TASK is required when the context passed in is not an
                // activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
                isTry = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.getMessage());
        }
        return isTry;
    }

    public static void startLauncher() {

        // Skipped when isPhoneHmdTypeProperties returns true. Otherwise the method starts the home
        // activity through mContext with the home-key extra set, so it also needs a prior
        // bindHbService call.
        if (isPhoneHmdTypeProperties()) {
            return;
        }
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>"
                + "Launcher will be launched.");
        Intent sendIntent = new Intent(
                Intent.ACTION_MAIN,
                null);
        sendIntent.addCategory(Intent.CATEGORY_HOME);
        sendIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        final Intent intent = new Intent(sendIntent);
        intent.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(intent);
    }

    public static boolean startUpgrade(){

        if (msHbService != null && isBound) {
            try {
                return msHbService.startUpgrade();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            Log.d(TAG, " startUpgrade HbService not binded.");
        }
        return false;
    }

    public static void turnDownVolume(Context context) {
        // The AudioManager is fetched once from the first context passed and cached for later
        // calls to either volume method. FLAG_PLAY_SOUND plays the feedback tone for each step.
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Mirrors turnDownVolume with ADJUST_RAISE and shares the same cached AudioManager.
     */
    public static void turnUpVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }


    /**
     * Unbind HB service.
     *
     * Call it when app don't need to use controller.
     *
     * @param context Context.
     */
    public static void unbindHbService(Context context) {
        // Unbinds with the same shared connection object and clears isBound. msHbService is left
        // as it is, but every call here also checks isBound, so remote calls stop after this
        // point.
        if (isBound) {
            context.unbindService(serviceConnection);
            isBound = false;

            Log.d(TAG, "Unbind HummingBirdAIDLService.");
        } else {
            Log.d(TAG, "HummingBirdAIDLService already unbinded.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only onCreate does any work: it stores the application context in the static
        // msAppContext. The other lifecycle overrides just call super.
        msAppContext = getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
