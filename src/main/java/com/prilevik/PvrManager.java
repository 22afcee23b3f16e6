package com.prilevik;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

/**
* Allows you to monitor VR device status and adjust some system parameters. 
* <br>It includes but not limited to adjust screen brightness, status LED of HMD selected and add custom service to pvrServer(System Server)
*/
public class PvrManager {
	private static final String TAG = "PvrManager";
	/**
	 * Both fields are shared by every caller in the process. getInstance is synchronized, so each
	 * is created at most once even when threads race.
	 */
	private static PvrManager instance = null;
	private static PvrManagerInternal internalManager = null;
	

	/**
	 * PvrCallback Type, this type was to specify your eventChanged callback type.
	 * @PVR_CALLBACK_TYPE_ALL    			all events.
	 * @PVR_CALLBACK_TYPE_BOX				box events.
	 * @PVR_CALLBACK_TYPE_HMD 				hmd events.
	 */
	//define callback type, for youer eventChanged callback.
	public static final int PVR_CALLBACK_TYPE_ALL = 0x0000;
	/**
	 * These are filter values for the callbackType argument of addPvrCallback and sendPvrMessage.
	 * ALL is 0; it is not the bit union of BOX and HMD, which would be 0x0003.
	 */
	public static final int PVR_CALLBACK_TYPE_BOX = 0x0001;
	public static final int PVR_CALLBACK_TYPE_HMD = 0x0002;
	
	
	/**
	 * Event types.
	 */
	public static final int SURFACEVIEW_VRMODE_CHANGE = 0x0000;
	/**
	 * These codes start at 0x0000, the same value as PVR_CALLBACK_TYPE_ALL and ALL_LED, so a code
	 * only has meaning together with the call it is passed to.
	 */
	public static final int SURFACEVIEW_ORIENTATION_CHANGE = 0x0001;
	public static final int SF_WORLD_BACKGROUND_CHANGE = 0x0002;
	public static final int SF_CROSSHAIR_VISABLE_CHANGE = 0x0003;
	public static final int SF_LOCKSCREEN_STATE_CHANGE = 0x0004;
	public static final int PVR_VRTOAST_ACTION_SHOW = 0x0005;
	public static final int PVR_CTLMODE_CHANGE = 0x0006;
	public static final int PVR_KILL_PACKAGE = 0x001e;
	public static final int SET_SYSTEM_PROP = 0x0064;

	
	/**
	 * Controller status events.
	 */
	public static final int PVR_CONTROLLER_LEFT_CONNECT = 0x000e;
	/**
	 * Controller codes run from 0x000a to 0x0013. That range does not overlap the event types
	 * 0x0000-0x0006, 0x001e and 0x0064.
	 */
	public static final int PVR_CONTROLLER_RIGHT_CONNECT = 0x000f;
	public static final int PVR_CONTROLLER_LEFT_DISCONNECT = 0x0010;
	public static final int PVR_CONTROLLER_RIGHT_DISCONNECT = 0x0011;
	public static final int PVR_CONTROLLER_ALL_DISCONNECT = 0x0012;
	public static final int PVR_CONTROLLER_ALL_UNPAIR = 0x0013;
	public static final int PVR_CONTROLLER_STATUS_SHOW = 0x000a;
	public static final int PVR_CONTROLLER_STATUS_HIDE = 0x000b;
	public static final int PVR_CONTROLLER_BATTERYWARNING_SHOW = 0x000c;
	public static final int PVR_CONTROLLER_BATTERYWARNING_HIDE = 0x000d;
	

	/**
	 * Status LED selectors.
	 */
	public static final int ALL_LED = 0x0000;
	public static final int OPERATOR_LED = 0x0001;
	public static final int DIAGNOSTIC_LED = 0x0002;
	
	/**
	 * Levels run from 1 to 100. UP (1001), DOWN (1000) and SCREEN_OFF (-100) all lie outside that
	 * range, so none of them equals a level.
	 */
	public static final int VR_BRIGHTNESS_LEVEL_MIN = 1;
	public static final int VR_BRIGHTNESS_LEVEL_MAX = 100;
	public static final int VR_BRIGHTNESS_LEVEL_UP = 1001;
	public static final int VR_BRIGHTNESS_LEVEL_DOWN = 1000;
	public static final int VR_BRIGHTNESS_LEVEL_SCREEN_OFF = -100;

	
	/**
	 * Private so that every instance comes from getInstance, which assigns internalManager before
	 * creating it.
	 */
	private PvrManager() {
	}
	
	/**
	 * Get PvrManager, it is a singleton instance
	 * @return PvrManager
	 */
	public synchronized static PvrManager getInstance(Context context) {
		// PvrManagerInternal keeps only the first caller's context and caches its own singleton,
		// which it rebuilds once the pvr_manager service is found, so it is asked on every call.
		internalManager = PvrManagerInternal.getInstance(context);
		
		// This is created after internalManager is assigned, so no instance method can run before
		// that lookup has been made.
		if(instance == null) {
			instance = new PvrManager();
		}
		return instance;
	}
	
	/**
	 * Add PVR callback, you can use this callback to monitor PVR's state.  
	 * <PvrMnaager>.addPvrCallback(MyPvrCallBack)
	 * @param callback 		callback to attach
	 */
	public void addPvrCallback(PvrCallback callback) {
		// Failures are only logged. The caller gets no signal that the callback was not
		// registered.
		if (internalManager != null) {
			try {
				internalManager.addPvrCallback(callback);
			} catch (Exception e) {				
				Log.e(TAG, "Exception occured when addPvrCallBack!", e);			
			}
		}else{
			Log.e(TAG, "addPvrCallBack could not get pvrManagerInternal");					
		}
	}
	
	/**
	 * Add PVR callback, you can use this callback to monitor PVR's state.  
	 * <PvrMnaager>.addPvrCallback(pkgName, MyPvrCallBack, callbackType)
	 * @param pkgName 			the packagename of the calling application.
	 * @param callback 			the callback for monitor PVR's state.
	 * @param callbackType		it is the type of the callback for sending message filters.
	 */
	public void addPvrCallback(String pkgName,PvrCallback callback,int callbackType) {
		// Each failure path fills errInfo, and it is logged once below. Null means the call went
		// through.
		String errInfo = null;
		if(internalManager != null){
			try{
				// Unlike the one-argument overload, this passes the package name and a
				// PVR_CALLBACK_TYPE_* filter on to the service.
				internalManager.addPvrCallback(pkgName,callback,callbackType);
			}catch(Exception e){
				errInfo = "Exception occured when addPvrCallBack : " + e.toString();
			}
		}else{
			errInfo = "addPvrCallBack could not get pvrManagerInternal";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
	}

	/**
	 * Add a system service to PvrServer.
	 * <PvrMnaager>.addSystemService("ServiceName", IBinder)
	 * @param name 				the service name $String
	 * @param service	The service to add.
	 * @return			the service's result, false on failure
	 */
	public boolean addSystemService(String name,IBinder service){
			String errInfo = null;
			// False is returned both when the service refuses and when the call fails, so callers
			// cannot tell the two apart.
			boolean result = false;
			if(internalManager != null){
				try{
					result = internalManager.addSystemService(name,service);
				}catch(Exception e){
					errInfo = "Exception occured when addSystemService : " + e.toString();
				}
			}else{
				errInfo = "addSystemService could not get pvrManagerInternal.";					
			}
			if(errInfo != null){
				Log.e(TAG, errInfo);
			}		
			return result;
	}


	/**
	 * Get the headstrap status
	 * @return		the headstrap status, -1 on failure
	 */
	public int getHeadstrapStatus(){
		String errInfo = null;
		// -1 marks failure. It is kept when the call throws or no internal manager is available.
		int result = -1;
		if(internalManager != null){
			try{
				result = internalManager.getHeadstrapStatus();
			}catch(Exception e){
				errInfo = "Exception occured when getScreenbBrightnessLevel : " + e.toString();
			}
		}else{
			errInfo = "getHeadstrapStatus could not get pvrManagerInternal.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}
	
	/**
	 * get Screen brightness level for eye
	 * <PvrMnaager>.getScreenbBrightnessLevel()
	 * @return 						brightenss level
	 */
	public int[] getScreenbBrightnessLevel(){
		String errInfo = null;
		// One entry per eye. {0,0} is returned on any failure, which looks the same as a reading
		// of zero for both eyes.
		int []brightenssLevel = {0,0};
		if(internalManager != null){
			try{
				brightenssLevel = internalManager.getScreenbBrightnessLevel();
			}catch(Exception e){
				errInfo = "Exception occured when getScreenbBrightnessLevel : " + e.toString();
			}
		}else{
			errInfo = "getScreenbBrightnessLevel could not get pvrManagerInternal.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return brightenssLevel;	
	}

	/**
	 * Reads a system configuration value by its numeric key. Returns an empty string on failure.
	 */
	public String getSystemFeatures(int configuration) {
		String errInfo = null;
		String result = "";
		if(internalManager != null){
			try{
				result = internalManager.getSystemFeatures(configuration);
			}catch(Exception e){
				errInfo = "Exception occured when getSystemFeatures : " + e.toString();
			}
		}else{
			errInfo = "getSystemFeatures could not get pvrManagerInternal.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}
	
	/**
	 * Remove callback which add before, when your app don't need to monitor PVR's state.
	 * <PvrMnaager>.removePvrCallback(callbackType)
	 */
	public void removePvrCallback(int callbackType) {
		if (internalManager != null) {
			try {
				// Removal is keyed by callbackType only; no callback object is passed.
				internalManager.removePvrCallback(callbackType);
			} catch (Exception e) {				
				Log.e(TAG, "Exception occured when removePvrCallBack!", e);
			}
		} else {
			Log.e(TAG, "removePvrCallBack could not get pvrManagerInternal");					
		}
	}
	
	/**
	 * Remove callback which add before, when your app don't need to monitor PVR's state.
	 * <PvrMnaager>.removePvrCallBack(pkgName)
	 * @param pkgName The packagename of the calling application.
	 */
	public void removePvrCallback(String pkgName) {
		String errInfo = null;
		
		if (internalManager != null) {
			try {
				internalManager.removePvrCallback(pkgName);
			} catch (Exception e) {				
				errInfo = "Exception occured when removePvrCallBack : " + e.toString();
			}
		} else {
			errInfo = "removePvrCallBack could not get pvrManagerInternal";					
		}
		if (errInfo != null) {
			Log.e(TAG, errInfo);
		}		
	}

	/**
	 * Send a message to the registered callbacks.
	 * <PvrMnaager>.sendPvrMessage(action, eventMessage)
	 * @param action 				action string
	 * @param eventMessage			event message
	 */
	public void sendPvrMessage(String action, String eventMessage) { 
		if(internalManager != null){
			try{
				internalManager.sendPvrMessage(action, eventMessage);
			}catch(Exception e){				
				Log.e(TAG, "Exception occured when sendPvrMessage", e);				
			}
		}else{
			Log.e(TAG, "sendPvrMessage could not pvrManagerInternal");
		}

	}
	
	/**
	 * This will send messages according to the callbacktype.
	 * <PvrMnaager>.sendPvrMessage(eventType, eventMessage, callbackType)
	 * @param eventType 			event type string
	 * @param eventMessage			event message
	 * @param callbackType			pvr callback type
	 */
	public void sendPvrMessage(String eventType, String eventMessage,
		int callbackType) {
		String errInfo = null;
		
		if(internalManager != null){
			try{
				internalManager.sendPvrMessage(eventType, eventMessage, callbackType);
			}catch(Exception e){				
				errInfo = "Exception occured when sendPvrMessage : " + e.toString();
			}
		}else{
			errInfo = "sendPvrMessage could not pvrManagerInternal";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
	}

	/**
	 * Set eye brightness level.
	 * <PvrMnaager>.setCurrentScreenBrightnessLevel(eye, level)
	 * @param eye		represent left or right eye
	 * @param level 				brightness level
	 */
	public void setCurrentScreenBrightnessLevel(int eye,int level) {
		String errInfo = null;
		
		if(internalManager != null){
			try{
				// eye and level are passed on unchecked. Nothing here clamps level to
				// VR_BRIGHTNESS_LEVEL_MIN..MAX.
				internalManager.setCurrentScreenBrightnessLevel(eye,level);
			}catch(Exception e){				
				errInfo = "Exception occured when setCurrentScreenBrightnessLevel : " + e.toString();
			}
		}else{
			errInfo = "setCurrentScreenBrightnessLevel could not get pvrManagerInternal.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
	}

	/**
	 * Set the status LED.
	 * @return		the service's result, -1 on failure
	 */
	
	public int setLedStatus(int color, int mod, int brightness ,int times, int interval){
		String errInfo = null;
		// -1 on failure. Any other value is the service's own result.
		int result = -1;
		if(internalManager != null){
			try{
				result = internalManager.setLedStatus(color,mod,brightness,times,interval);
			}catch(Exception e){
				errInfo = "Exception occured when setLedStatus : " + e.toString();
			}
		}else{
			errInfo = "setLedStatus could not get pvrManagerInternal.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}

	/**
	 * Returns false on failure as well as when the service rejects the value.
	 */
	public boolean setSystemFeatures(int configuration, String value) {
		String errInfo = null;
		boolean result = false;
		if(internalManager != null){
			try{
				result = internalManager.setSystemFeatures(configuration,value);
			}catch(Exception e){
				errInfo = "Exception occured when setSystemFeatures : " + e.toString();
			}
		}else{
			errInfo = "setSystemFeatures could not get pvrManagerInternal.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}
	
	
	public void updateDistributionChannel(String name, boolean isInvalid)
	{
		if (internalManager == null) {
			Log.e(TAG, "updateDistributionChannel pvrManagerInternal is null");
			return;
		}
		try{
			internalManager.updateDistributionChannel(name, isInvalid);
		}catch(Exception e){
			Log.e(TAG, "Exception occured when updateDistributionChannel.", e);
		}
	}
	
	/**
	 * The single-argument form always sends true as the value.
	 */
	public void updateUserSettings(String key) {
		updateUserSettings(key,true);
	}
	
	public void updateUserSettings(String key, boolean value) {
		String errInfo = null;
		if(internalManager != null){
			try{
				internalManager.updateUserSettings(key,value);
			}catch(Exception e){
				errInfo = "Exception occured when updateUserSettings : " + e.toString();
			}
		}else{
			errInfo = "updateUserSettings could not pvrManagerInternal";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}
	}
}
