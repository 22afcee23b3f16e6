/*
 * Handles system and app broadcasts on behalf of GreenHouseService. Each broadcast is logged and
 * recorded, and settings are reloaded through G.LoadSetting. With auto-load enabled, boot
 * completion or a media mount starts the service and ends handling. Otherwise the action selects a
 * call into GreenHouseService.myService: app events and keep-alives, setting updates, power
 * changes derived from the battery broadcast, and network changes. A network change starts the
 * service when it is not running and a network is up.
 */
package com.prirono.bio2.greenhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.prirono.bio2.core.G;

public class GreenHouseReceiver extends BroadcastReceiver {
    final String TAG = "GREEN_HOUSE_RECEIVER";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.eventHandler(context, intent);	
	}			
					

  /**
   * Last seen power state: -1 before any battery broadcast, 0 when unplugged, 1 when on power; it
   * lasts only as long as this receiver instance.
   */
  int m_plug_status = -1;
	 
	public void eventHandler(Context context, Intent intent) {
		String action = intent.getAction();

        Log.i(TAG, "Action:"+action);
        GreenHouseService.SaveEvent("Action:"+action);

        // auto load app into green house
        G.LoadSetting(context);
        // Checked after settings are reloaded, so a changed auto-load setting takes effect on the
        // next broadcast.
        if(G.g_AutoLoadGreenHouse == true){
        	GreenHouseService.SaveEvent(action+":11AutoLoadGreenHouse state = TRUE");
        	// Both actions compare case-insensitively and return, so while auto-load is on they
        	// never reach the handlers below.
        	if( action.equalsIgnoreCase( "android.intent.action.BOOT_COMPLETED" )  ) {
            	Intent i = new Intent(context, GreenHouseService.class);            	
            	i.setAction("biosignal_GREENHOUSE_SSERVICE");
            	context.startService(i);
            	Log.i("GreenHouse", "start srv after boot");
            	return;
    		}
        	else if( action.equalsIgnoreCase( "android.intent.action.MEDIA_MOUNTED" )  ) {
            	Intent i = new Intent(context, GreenHouseService.class);
            	i.setAction("biosignal_GREENHOUSE_SSERVICE");
            	context.startService(i);
            	return;
    		}
        }
        // send onEvent to service
        if(action.equals("biosignal.GH.APP.EVT")) {

        	Log.i("GreenHouse", "GH.APP.EVT");
        	// A keepAlive extra marks a keep-alive, and a value of -1 counts as absent. Any other
        	// intent with this action, including those from BioSignalUploader.sendEvent2Server,
        	// goes to onAppEvent.
        	int eventId = intent.getIntExtra("keepAlive", -1);
        	if(eventId != -1) {
                GreenHouseService.SaveEvent("onKeepAliveEvent");
        		// These branches call GreenHouseService.myService without a null check, so the
        		// service must already be running when such broadcasts arrive.
        		GreenHouseService.myService.onKeepAliveEvent(eventId);
        	}
        	else {
                GreenHouseService.SaveEvent("AppEvent");
        		GreenHouseService.myService.onAppEvent(intent);
        	}
            GreenHouseService.SaveEvent("AppEvent:done");
        }else if(action.equals("biosignal.GH.APP.UPDATE.SETTING")){
            // update from UI
            Log.d("BIO SRV", "auto start update" );
            GreenHouseService.myService.onUpdateSetting();
        }else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // Are we charging / charged?
            Intent batteryStatus = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A null receiver returns the current sticky battery intent without registering
                // anything; Android 13 and later also take an export flag.
                batteryStatus = context.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                batteryStatus = context.registerReceiver(null, filter);
            }

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean bCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // How are we charging?
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean bUSBCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean bAcCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            // The device counts as on power if it is charging, full, or plugged into USB or AC.
            if(!bCharging && !bUSBCharge  && !bAcCharge ){
                // Power loss is reported from state 1 or the initial -1, but a return is reported
                // only from 0, so the first broadcast while plugged in sends nothing.
                if(m_plug_status == 1 || m_plug_status == -1){
                    GreenHouseService.myService.onPowerChanged(false);
                    GreenHouseService.SaveEvent("Power supply down");
                }
                m_plug_status= 0;

            }
            else {
                if(m_plug_status == 0 ) {
                    GreenHouseService.myService.onPowerChanged(true);
                    GreenHouseService.SaveEvent("Power supply back");
                }
                m_plug_status = 1;
            }

        }
        else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            // With no running service, a connected active network starts it; otherwise the running
            // service handles the change itself.
            if(GreenHouseService.myService != null){
                GreenHouseService.myService.onNetConnChanged();
            }
            else {

                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    Intent i = new Intent(context, GreenHouseService.class);
                    i.setAction("biosignal_GREENHOUSE_SSERVICE");
                    context.startService(i);
                }

            }
        }
	}
}
