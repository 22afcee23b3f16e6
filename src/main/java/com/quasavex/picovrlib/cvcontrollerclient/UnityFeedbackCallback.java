/*
 * Receives controller-service events through an AIDL callback and passes each one on: first to the
 * static CvStateCb or CvOTACb handlers, then, for most events, to Unity through UnitySendMessage
 * aimed at ControllerClient.unityObjectName. A Unity relay happens only while that name is
 * non-null and non-empty; otherwise a debug line is logged instead. Payloads are comma-joined
 * strings of the event values. The connect-status event also asks the bound
 * ControllerClient.msCVService for the controller's DOF ability and notifies
 * ControllerClient.listener.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback;
import com.unity3d.player.UnityPlayer;

/**
 * Extends the AIDL-generated Stub, so calls coming in from another process run on Binder pool
 * threads, not on the main thread.
 */
final class UnityFeedbackCallback extends ICVAIDLServiceCallback.Stub {
	/**
	 * The connection argument is accepted but not stored; the handlers reach shared state only
	 * through ControllerClient's static fields.
	 */
	UnityFeedbackCallback(ControllerServiceConnection connection){
	}

	@Override
	public final void feedbackConnectStatus(int deviceID, int status) {
		// CvStateCb is told first, whether or not a Unity object name is set.
		CvStateCb.ControllerConnectStateChanged(deviceID, status);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackConnectStatus"+"  controller= "+deviceID+" status = "+ status);
		    UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "setControllerStateChanged", deviceID+","+ status);
		    // ability stays 0 when the service is unbound or the remote call throws
		    // RemoteException, so Unity still gets a message: device 1 with status 2 and no bound
		    // service sends "1,0,2" to setControllerAbility.
		    int ability = 0;
		    if (ControllerClient.msCVService != null && ControllerClient.msIsBinded) {
	            try {
	            	ability = ControllerClient.msCVService.GetControllerDofAbilityState(deviceID);
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
	        } else {
	            Log.d("ControllerClient", "Can not getcontrollerdofability cause CvService not binded.");
	        }
		    UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "setControllerAbility", deviceID+","+ability+","+status);
		} 
		// The listener is called after the Unity messages, and also when no Unity object name is
		// set.
		if (ControllerClient.listener != null) {
			ControllerClient.listener.controllerConnectStateChanged(deviceID, status);
		}
	}

	@Override
	public final void feedbackControllerBlePacketLossRate(int deviceID, float stamp) {
		CvStateCb.ControllerBlePacketLossRate(deviceID,stamp);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerBlePacketLossRate");
			// This payload joins with " ," rather than ",", so device 1 and rate 0.25 arrive as "1
			// ,0.25".
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "ControllerBlePacketLossRate", deviceID+" ,"+ stamp);
		} else {
			Log.d("ControllerClient", "feedbackControllerBlePacketLossRate unityObjectName == null");
		}
		
	}

	@Override
	public final void feedbackControllerBusyStatus(int deviceID) {
		CvStateCb.ControllerBusyStatus(deviceID);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerBusyStatus");
			// Busy, unbind and the serial-number change events send only the ID, turned into text
			// by ""+deviceID.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerStationBusyCallback", ""+deviceID);
		} else {
			Log.d("ControllerClient", "feedbackControllerBusyStatus unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerCombinedKeyUnbind(int deviceID) {
		CvStateCb.ControllerCombinedKeyUnbind(deviceID);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerCombinedKeyUnbind");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerCombinedKeyUnbindCallback", ""+deviceID);
		} else {
			Log.d("ControllerClient", "feedbackControllerCombinedKeyUnbind unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerControllerSn(int deviceID, String controllerSerialName) {
		CvStateCb.ControllerSN(deviceID,controllerSerialName);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerControllerSn");
			// String values are appended as given after the ID and a comma; a null string becomes
			// the text "null" through concatenation.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerSnCodeCallback", deviceID+","+controllerSerialName);
		} else {
			Log.d("ControllerClient", "feedbackControllerControllerSn unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerDeviceBleMac(int deviceID, String bleMac) {
		CvStateCb.ControllerDeviceBleMac(deviceID,bleMac);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerDeviceBleMac");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerDeviceBleMacCallback", deviceID+","+bleMac);
		} else {
			Log.d("ControllerClient", "feedbackControllerDeviceBleMac unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerDeviceVersion(int deviceID, String info) {
		CvStateCb.ControllerDeviceVersion(deviceID,info);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerDeviceVersion");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerDeviceVersionCallback", deviceID+","+info);
		} else {
			Log.d("ControllerClient", "feedbackControllerDeviceVersion unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerDeviceVersionSN(int deviceID, String info) {
		CvStateCb.ControllerDeviceVersionSN(deviceID,info);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerDeviceVersionSN");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerDeviceVersionAndSNCallback", deviceID+","+info);
		} else {
			Log.d("ControllerClient", "feedbackControllerDeviceVersionSN unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerNDIVersion(int deviceID, String info) {
		CvStateCb.ControllerNDIVersion(deviceID,info);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerNDIVersion");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerNDIVersionCallback", deviceID+","+info);
		} else {
			Log.d("ControllerClient", "feedbackControllerNDIVersion unityObjectName == null");
		}
	}

	/**
	 * OTA error codes and OTA progress go only to CvOTACb; no Unity message is sent for them.
	 */
	@Override
	public final void feedbackControllerOTAErroCode(int code, int type, int deviceID) {
		CvOTACb.ControllerOTAErroCode(code, type, deviceID);
	}
	
	@Override
	public final void feedbackControllerOTAProgress(int progress, int deviceID, int packetIndex) {
		CvOTACb.ControllerOTAProgress(progress, deviceID, packetIndex);
	}

	@Override
	public final void feedbackControllerOTAStatusCode(int err, int deviceID) {
		// The status code goes to CvOTACb.FileStatusErro and to Unity with the code before the ID,
		// "err,deviceID", which is the reverse of the other payloads' order.
		CvOTACb.FileStatusErro(err,deviceID);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerOTAStatusCode");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerOTAStartCodeCallback", err+","+deviceID);
		} else {
			Log.d("ControllerClient", "feedbackControllerOTAStatusCode unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerStatus(int status) {
		// Station status carries no device ID, so the payload is just the status number.
		CvStateCb.StationStatus(status);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerStatus");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerStationStatusCallback", ""+status);
		} else {
			Log.d("ControllerClient", "feedbackControllerStatus unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerThreadStarted() {
		CvStateCb.onControllerThreadStarted();
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerThreadStarted");
			// Unity's method is called with an empty string because this event carries no value.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerThreadStartedCallback", "");
		} else {
			Log.d("ControllerClient", "feedbackControllerThreadStarted unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerUnbind(int deviceID) {
		CvStateCb.ControllerUnbind(deviceID);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerUnbind");
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerUnbindCallback", ""+deviceID);
		} else {
			Log.d("ControllerClient", "feedbackControllerUnbind unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerUniqueIdentifier(String info) {
		CvStateCb.ControllerUniqueIdentifier(info);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackControllerUniqueIdentifier");
			// ""+info turns a null identifier into the text "null" rather than throwing.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "controllerUniqueIDCallback", ""+info);
		} else {
			Log.d("ControllerClient", "feedbackControllerUniqueIdentifier unityObjectName == null");
		}
	}

	@Override
	public final void feedbackControllerUpgrade(int progress, int deviceID) {
		// Upgrade progress is forwarded only to CvOTACb.
		CvOTACb.FeedbackControllerUpgrade(progress,deviceID);
	}
	
	@Override
	public final void feedbackDeviceChannel(int controller, int channel) {
		// Channel reports are logged and passed only to CvStateCb, with no Unity message.
		Log.d("ControllerClient", "feedbackDeviceChannel"+"  device "+ controller+" channel " + channel);
		CvStateCb.ControllerChannelReport(controller,channel);
	}
	
	// 设备信息回调不做处理
	@Override
	public final void feedbackDeviceInfo(String name, String mac_address, int rssi) {
	}

	@Override
	public final void feedbackHandNessSerialNumChanged(int controller) {
		// Handedness and main-controller changes both pass the controller index through unchanged
		// as the whole payload.
		CvStateCb.HandNessControllerSerialNumChanged(controller);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackHandNessSerialNumChanged"+"  controller= "+controller);
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "changeHandnessCallback", ""+controller);
		} else {
			Log.d("ControllerClient", "feedbackHandNessSerialNumChanged unityObjectName == null");
		}
	}

	@Override
	public final void feedbackMainControllerSerialNumChanged(int controller) {
		CvStateCb.ControllerSerialNumChanged(controller);
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i("ControllerClient", "feedbackMainControllerSerialNumChanged"+"  controller= "+controller);
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName , "changeMainControllerCallback", ""+controller);
		} else {
			Log.d("ControllerClient", "feedbackMainControllerSerialNumChanged unityObjectName == null");
		}
	}

	@Override
	public final void feedbackOTAComplete(int res) {
		// OTA completion, station OTA errors and station OTA progress all go only to CvOTACb.
		CvOTACb.OTAInitComplete(res);
	}
	
	@Override
	public final void feedbackStationOTAErroCode(int code) {
		CvOTACb.StationOTAErroCode(code);
	}

	@Override
	public final void feedbackStationOTAProgress(int progress) {
		CvOTACb.StationOTAProgress(progress);
	}
}
