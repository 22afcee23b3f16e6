package com.prilevik;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Internal manager that supplies PvrManager with access to the pvr_manager service.
 */
public class PvrManagerInternal {	
    private static final String TAG = "PvrManagerInternal";

    /**
     * Binder of the pvr_manager service.
     */
    private static IBinder serviceBinder;
    
    /**
     * Token binder passed to the service.
     */
    private final Binder token = new Binder();
   
    /**
     * Singleton Instance
     */
    private static PvrManagerInternal instance;
    
    /**
     * pvrService
     */
    private final IPvrManagerService service;
    
    /**
     * context
     */
    private Context context;	
	
    /**
     * Constructor
     */
	private PvrManagerInternal() {
		// Get the service.
		this.service = IPvrManagerService.Stub.asInterface(PvrManagerInternal.serviceBinder);
		
		// Check whether the service has been instantiated properly.
		if (this.service == null) {
			Log.e(TAG,"Could not instantiate PvrManagerService when construct PvrManagerInternal.");
			return;
		}
		Log.i(TAG, "PvrManagerInternal");
	}
	
    /**
     * Constructor
	 * @param context
     */
	private PvrManagerInternal(Context context) {
		this.context = context;
		// This reads the static binder resolved in getInstance. If that lookup found nothing,
		// asInterface returns null and every method below only logs and returns its failure value.
		this.service = IPvrManagerService.Stub.asInterface(PvrManagerInternal.serviceBinder);
		
		if (this.service == null) {
			// getInstance replaces an instance holding a null service once the binder is found.
			Log.e(TAG,"Could not instantiate PvrManagerService when construct PvrManagerInternal.");
			return;
		}
		Log.i(TAG, "PvrManagerInternal");
	}
	
	
    /**
     * Get an instance 
     * @return PvrManagerInternal
     */
	public synchronized static PvrManagerInternal getInstance(Context context) {
		// The lookup runs before construction because the constructor reads serviceBinder. While
		// it stays null it is retried on each call, and an instance built without a service is
		// rebuilt once the binder is found.
		if(PvrManagerInternal.serviceBinder == null) {
			PvrManagerInternal.serviceBinder = ServiceManager.getService("pvr_manager");
		}
		
		// Only the first caller's context is stored.
		if(PvrManagerInternal.instance == null) {
			PvrManagerInternal.instance = new PvrManagerInternal(context);
		} else if(PvrManagerInternal.instance.service == null && PvrManagerInternal.serviceBinder != null) {
			PvrManagerInternal.instance = new PvrManagerInternal(PvrManagerInternal.instance.context);
		}
		
		return PvrManagerInternal.instance;
	}
	
	
	public void addPvrCallback(PvrCallback callback) {
		if(service != null){
			try{
				// A new Binder stub wraps each registration. Removal goes by type or package name,
				// so the adapter is not kept here.
				PvrCallbackAdapter adapter = new PvrCallbackAdapter(callback);
				service.addPvrCallbacks(adapter);
			}catch(RemoteException e){
				Log.e(TAG, "PvrManagerInternal addPvrCallBack Exception!",e);
			}
		}else{
			Log.e(TAG, "addPvrCallBack PvrManagerService dont instantiate properly,please check it.");
		}
	}
	
	
	/**
	 * Add PVR callback, you can use this callback to monitor PVR's state.  
	 * @param pkgName 			the packagename of the calling application.
	 * @param callback 			the callback for monitor PVR's state.
	 * @param callbackType		it is the type of the callback for sending message filters.
	 */
	public void addPvrCallback(String pkgName,PvrCallback callback,int callbackType){
		String errInfo = null;
		
		if(service != null){
			try{
				PvrCallbackAdapter adapter = new PvrCallbackAdapter(callback);
				service.addPvrCallback(pkgName,adapter,callbackType);
			}catch(RemoteException e){
				errInfo = "addPvrCallBack : " + e.toString();
			}
		}else{
			errInfo = "addPvrCallBack PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
	}
	
	/**
	 * Add a system service to PvrServer.
     * @param svcName 				the service name $String
     * @param service	The service to add.
	 * @return			the service's result, false on failure
	 */

	public boolean addSystemService(String svcName, IBinder service){
		String errInfo = null;
		boolean result = false;
		
		if(this.service != null){
			try{
				// The same token Binder goes with addSystemService, getSystemFeatures and
				// setSystemFeatures, so all three calls carry one Binder for the life of this
				// singleton.
				result = this.service.addSystemService(svcName,service,token);
			}catch(RemoteException e){
				errInfo = "Exception occured when addSystemService : " + e.toString();
			}
		}else{
			errInfo = "PvrManagerService dont instantiate properly,please check it.";					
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
		int result = -1;
		if(service != null){
			try{
				result = service.getHeadstrapStatus();
			}catch(Exception e){
				errInfo = "Exception occured when getScreenbBrightnessLevel : " + e.toString();
			}
		}else{
			errInfo = "getHeadstrapStatus PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}
	
	public int[] getScreenbBrightnessLevel() {
		String errInfo = null;
		// {0,0} stays if the call fails.
		int []brightenssLevel = {0,0};
		if(service != null){
			try{
				brightenssLevel = service.getScreenBrightnessLevel();
			}catch(RemoteException e){
				errInfo = "Exception occured when getScreenbBrightnessLevel : " + e.toString();
			}
		}else{
			errInfo = "getScreenbBrightnessLevel PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return brightenssLevel;	
	}

	/**
	 * Get a system configuration.
	 * @param configuration Specifies the configuration to get.
	 * @return the configuration value, empty on failure
	 */
	public String getSystemFeatures(int configuration) {
		String errInfo = null;
		// Stays empty if the call fails.
		String result = "";
		if(service != null){
			try{
				result = service.getSystemFeatures(configuration,token);
			}catch(RemoteException e){
				errInfo = "Exception occured when getSystemFeatures : " + e.toString();
			}
		}else{
			errInfo = "PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}

	public void removePvrCallback(int callbackType) {
		if(service == null){
			Log.e(TAG, "removePvrCallBack PvrManagerService dont instantiate properly,please check it.");
			return;
		}
		try {
			// Removal is keyed by callbackType only.
			service.removePvrCallbacks(callbackType);
		} catch (RemoteException e) {
			Log.e(TAG, "Exception occured when removePvrCallBack!", e);
		}
	}
	
	
	/**
	 * Remove callback which add before, when your app don't need to monitor PVR's state.
	 * @param pkgName The packagename of the calling application.
	 */
	public void removePvrCallback(String pkgName){
		String errInfo = null;
		
		if(service != null){
			try{
				service.removePvrCallback(pkgName);
			}catch(RemoteException e){
				errInfo = "Exception occured when removePvrCallBack : " + e.toString();
			}
		}else{
			errInfo = "removePvrCallBack PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
	}

	public void sendPvrMessage(String eventType, String eventMessage) {
		if (service == null) {
			Log.e(TAG, "sendPvrMessage PvrManagerService dont instantiate properly,please check it.");
			return;
		}
		try {
			// Calls sendPvrMessages with no type filter. The three-argument overload passes
			// callbackType to sendPvrMessage instead.
			service.sendPvrMessages(eventType, eventMessage);
		} catch (RemoteException e) {
			Log.e(TAG, "Exception occured when sendPvrMessage", e);
		} 
	}
	
	/**
	 * This will send messages according to the callbacktype.
	 * @param eventType 			event type string
	 * @param eventMessage			event message
	 * @param callbackType			pvr callback type
	 */
	public void sendPvrMessage(String eventType, String eventMessage,
		int callbackType){
		String errInfo = null;
		
		if(service != null){
			try{
				service.sendPvrMessage(eventType, eventMessage, callbackType);
			}catch(RemoteException e){
				errInfo = "Exception occured when sendPvrMessage : " + e.toString();
			}
		}else{
			errInfo = "sendPvrMessage PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}				
	}

	public void setCurrentScreenBrightnessLevel(int eye,int level) {
		String errInfo = null;
		
		if(service != null){
			try{
				service.setCurrentScreenBrightnessLevel(eye,level);
			}catch(RemoteException e){
				errInfo = "Exception occured when setCurrentScreenBrightnessLevel : " + e.toString();
			}
		}else{
			errInfo = "setCurrentScreenBrightnessLevel PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
	}
	
    /**
     * Set the status LED.
     * @return the service's result, -1 on failure
     */
	public int setLedStatus(int color, int mod, int brightness ,int times, int interval){
		String errInfo = null;
		int result = -1;
		if(service != null){
			try{
				// Like getHeadstrapStatus, this catches any Exception, so runtime errors also
				// return -1.
				result = service.setLedStatus(color,mod,brightness,times,interval);
			}catch(Exception e){
				errInfo = "Exception occured when setLedStatus : " + e.toString();
			}
		}else{
			errInfo = "setLedStatus PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}

	public boolean setSystemFeatures(int configuration, String value) {
		String errInfo = null;
		boolean result = false;
		if(service != null){
			try{
				result = service.setSystemFeatures(configuration,value,token);
			}catch(RemoteException e){
				errInfo = "Exception occured when setSystemFeatures : " + e.toString();
			}
		}else{
			errInfo = "PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}		
		return result;
	}

	public void updateDistributionChannel(String name, boolean isInvalid)
	{
		if (service == null) {
			Log.e(TAG, "updateDistributionChannel PvrManagerService dont instantiate properly,please check it.");
			return;
		}
		try {
			service.updateDistributionChannel(name, isInvalid);
		} catch (RemoteException e) {
			Log.e(TAG, "Exception occured when updateDistributionChannel.", e);
		}
		
		return;
	}
	
	public void updateUserSettings(String key) {
		// The single-argument form always sends true as the value.
		updateUserSettings(key,true);
	}
	
	public void updateUserSettings(String key, boolean value) {
		String errInfo = null;
		if(service != null){
			try{
				service.updateUserSettings(key,value);
			}catch(RemoteException e){
				errInfo = "Exception occured when updateUserSettings : " + e.toString();
			}
		}else{
			errInfo = "updateUserSettings PvrManagerService dont instantiate properly,please check it.";					
		}
		if(errInfo != null){
			Log.e(TAG, errInfo);
		}
	}
	
	/**
	 * A non-static inner class, so each adapter also holds a reference to the enclosing
	 * PvrManagerInternal.
	 */
	private class PvrCallbackAdapter extends IPvrCallback.Stub{
		private PvrCallback callback;
		
		PvrCallbackAdapter(PvrCallback callback){
			this.callback = callback;
		}
		
		@Override
		public void onEventChanged(Bundle bundle) {
			// The service invokes this through Binder. A call from another process runs on a
			// binder thread rather than the main thread, so the callback has to handle its own
			// threading.
			this.callback.onEventChanged(bundle);
		}
	}
}
