/*
 * Relays controller and service broadcasts to Unity and to in-process callbacks through one static
 * receiver instance. startReceiver or startReceiverForJava registers it once for twelve actions,
 * guarded by the shared registered flag, and the stop methods undo that. onReceive matches the
 * action and usually hands the event to HbStatusCb or BleOTAInterface. It then calls
 * UnitySendMessage on the object held in unityObjectName whenever that name is non-empty.
 * HbServiceConnection both reads unityObjectName and sends the bind and unbind broadcasts that end
 * up here.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class HbClientReceiver extends BroadcastReceiver {

    public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    public static final String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    public static final String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    public static final String ACION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
    public static final String ACION_BLE_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
    public static final String ACION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
    public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE = "com.quasavex.hummingbird.notifyAutoConnectState";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT = "android.intent.pvrcon.disconnect";

    /**
     * Names the Unity object that receives messages. startReceiver sets it, stopReceiver clears it
     * to null, and the Java variants leave it as it is. Every Unity send below first checks it for
     * null and empty.
     */
    static String unityObjectName = "";
    /**
     * There is a single shared instance, so registering and unregistering through either
     * start/stop pair act on the same object.
     */
    private static HbClientReceiver receiver = new HbClientReceiver();

    /**
     * Shared by both start and both stop methods. A second start call while this is true skips
     * registration, so the filter is not added twice.
     */
    private static boolean registered = false;

    /**
     * The object name is stored before the registered check, so a later call can retarget Unity
     * messages without registering again. A null name is only logged, then stored anyway.
     */
    public static void startReceiver(Activity activity, String unityObj)
    {
       if (unityObj == null)
       {
           Log.i("morgan","startReceivernull");
       }
       unityObjectName = unityObj;
       if ( !registered)
       {
           IntentFilter filter = new IntentFilter();
           filter.addAction( ACTION_BLE_TIMEOUT);
           filter.addAction( ACION_BLE_DEVICE_INFO);
           filter.addAction( ACTION_BLEPICO_CONNECTED);
           filter.addAction( ACTION_BLEPICO_DISCONNECTED);
           filter.addAction( ACION_BLE_HBSERVICE_BINDED);
           filter.addAction( ACION_BLE_HBSERVICE_UNBINDED);
           filter.addAction( ACION_BLE_OTA_UPGRADE_PROGRES);
           filter.addAction( ACION_BLE_OTA_FAILED);
           filter.addAction( ACION_BLE_OTA_SUCCESS);
           filter.addAction( ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
           filter.addAction( ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
           filter.addAction( ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);
           activity.registerReceiver( receiver, filter);

           registered = true;
       }
    }
    /**
     * Registers the same twelve actions as startReceiver but does not touch unityObjectName, so
     * Unity forwarding happens only if a name was set earlier.
     */
    public static void startReceiverForJava(Context mcontext)
    {
        if(!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction( ACTION_BLE_TIMEOUT);
            filter.addAction( ACION_BLE_DEVICE_INFO);
            filter.addAction( ACTION_BLEPICO_CONNECTED);
            filter.addAction( ACTION_BLEPICO_DISCONNECTED);
            filter.addAction( ACION_BLE_HBSERVICE_BINDED);
            filter.addAction( ACION_BLE_HBSERVICE_UNBINDED);
            filter.addAction( ACION_BLE_OTA_UPGRADE_PROGRES);
            filter.addAction( ACION_BLE_OTA_FAILED);
            filter.addAction( ACION_BLE_OTA_SUCCESS);
            filter.addAction( ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
            filter.addAction( ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
            filter.addAction( ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);
            mcontext.registerReceiver( receiver, filter);

            registered = true;
        }
    }

    /**
     * Returns early when nothing is registered. Otherwise it clears the Unity name before
     * unregistering.
     */
    public static void stopReceiver(Activity activity)
    {
        if ( !registered)
            return;

        unityObjectName = null;

        activity.unregisterReceiver(receiver);

        registered = false;
    }
    /**
     * Works like stopReceiver but keeps unityObjectName. A later startReceiverForJava therefore
     * forwards to the previously set Unity object again.
     */
    public static void stopReceiverForJava(Context mcontext)
    {
        if ( !registered)
            return;

        mcontext.unregisterReceiver(receiver);

        registered = false;
    }
    /**
     * Routes an auto-connect state either to HbStatusCb or to Unity. HbServiceConnection passes
     * the sentinel name mPrivateUnityObjectName when only a Java bindCallback exists, and that
     * name sends the state to BleAutoConnectStateCallback instead of Unity.
     */
    public void notifyUnityConnectState(String objName, int AutoConnectState)
    {
        // Check if the objName is valid.
        if ( (objName == null) || (objName.equals("")) )
        {
            Log.w("HbClientReceiver", "Invalid Unity object name.");
            return;
        }
        
        // Send the AutoConnectState through the private interface.
        if (objName.equals("mPrivateUnityObjectName"))
        {
            HbStatusCb.BleAutoConnectStateCallback(AutoConnectState);
            return;
        }
        
        // Send the Message to Unity.
        if ((unityObjectName != null) && (!unityObjectName.equals("")))
        {
            Log.w("HbClientReceiver", "AutoConnectState = " 
                  + AutoConnectState);
              // The message goes to objName taken from the broadcast. The check above only
              // requires that some Unity name is currently stored.
              UnityPlayer.UnitySendMessage(objName, "setHbAutoConnectState",
                                           Integer.toString(AutoConnectState));
        }
    }

    /**
     * Compares the action against each constant in turn. At most one branch runs per broadcast,
     * and actions that match none are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals( ACTION_BLEPICO_CONNECTED)) {

            // State 1 reaches the Java callback before the Unity check, so Java listeners are told
            // even when no Unity object is set.
            HbStatusCb.BleStateCallback(1);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setHbControllerConnectState", "1");
            } else
                Log.d("HbClientReceiver", "connect unityObjectName == null");
        } else if (intent.getAction().equals( ACTION_BLEPICO_DISCONNECTED)) {

            HbStatusCb.BleStateCallback(0);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setHbControllerConnectState", "0");

            } else
                Log.d("HbClientReceiver", "disconnect unityObjectName == null");
        } else if (intent.getAction().equals( ACION_BLE_DEVICE_INFO)) {
            // Missing extras become null and 0, so Unity then receives the text null:0. With an
            // RSSI of -60 the message ends in :-60, because the RSSI is the text after the final
            // colon.
            String dMAC = intent.getStringExtra("DeviceMac");
            int dRSSI = intent.getIntExtra("DeviceRssi", 0);

            HbStatusCb.DeviceInfoCallback(dMAC, dRSSI);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setHbControllerMac", dMAC + ":" + dRSSI);
            } else
                Log.d("HbClientReceiver", "DeviceMac unityObjectName == null");
        } else if (intent.getAction().equals( ACION_BLE_HBSERVICE_BINDED)) {
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setHbServiceBindState", "1");
            } else
                Log.d("HbClientReceiver", "bindHB unityObjectName == null");
        } else if (intent.getAction().equals( ACION_BLE_HBSERVICE_UNBINDED)) {
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setHbServiceBindState", "0");
            } else
                Log.d("HbClientReceiver", "unbindHB unityObjectName == null");
        } else if (intent.getAction()
                .equals(ACION_BLE_OTA_UPGRADE_PROGRES)) {
            // Progress defaults to 0 when the extra is absent. The value is stored in
            // BleOTAInterface and forwarded to Unity as decimal text.
            int progress = intent.getIntExtra("progress", 0);
            BleOTAInterface.setOTAProgress(progress);
            if (unityObjectName != null && !unityObjectName.equals(""))
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setupdateProgress", progress + "");
        } else if (intent.getAction().equals( ACION_BLE_OTA_SUCCESS)) {
            // Success is recorded as progress 100, and Unity gets setupdateSuccess with an empty
            // argument.
            BleOTAInterface.setOTAProgress(100);

            if (unityObjectName != null && !unityObjectName.equals(""))
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setupdateSuccess", "");
        } else if (intent.getAction().equals( ACION_BLE_OTA_FAILED)) {
            // The error code, 0 if absent, is kept only in BleOTAInterface. Unity receives
            // setupdateFailed with an empty argument.
            int erroCode = intent.getIntExtra("erroCode", 0);
            BleOTAInterface.setOTAErroCode(erroCode);

            if (unityObjectName != null && !unityObjectName.equals(""))
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateFailed", "");
        } else if ( intent.getAction().equals(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE) )
        {
            String objName = intent.getStringExtra("UnityObjName");
            // The state defaults to -1 when the extra is missing. If UnityObjName is absent or
            // empty, notifyUnityConnectState logs the broadcast and drops it.
            int AutoConnectState = intent.getIntExtra("AutoConnectState", -1);
            Log.d("HbClientReceiver", "Notify the autoConnectState to Unity : "
                  + AutoConnectState);

            notifyUnityConnectState(objName, AutoConnectState);
        } else if( intent.getAction().equals(ACTION_BLE_TIMEOUT)) {
            // A timeout is reported as 3 to HbStatusCb but as 2 to Unity's
            // setHbControllerConnectState, so the two receivers get different values for the same
            // event.
            HbStatusCb.BleStateCallback(3);

            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName,
                        "setHbControllerConnectState", "2");

            }
        } else if( intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
           // The event is forwarded only when platformTypeMode is 0. In any other mode this
           // broadcast is ignored.
           if(HbClientActivity.platformTypeMode == 0)
           {
               HbStatusCb.ServiceStateCallback(1);
               if (unityObjectName != null && !unityObjectName.equals("")) {
                   UnityPlayer.UnitySendMessage(unityObjectName,
                           "callbackControllerServiceState", "1");
               }
           }

        } else if( intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT)) {
           Log.d("HbClientReceiver", "android.intent.pvrcon.disconnect");
           // No Unity message is sent here; the disconnect request is handed to HbClientActivity.
           HbClientActivity.disconnectHbController();
        }
    }
}
