/*
 * Reacts to the bind lifecycle of the remote service by storing its interface and bound flag in
 * HbClientActivity's static fields. On connect it registers a callback and applies the platform
 * settings stored by UnityClient.bindService, or defers them until binding finishes. It then
 * broadcasts ACION_BLE_HBSERVICE_BINDED for HbClientReceiver to relay and may start an
 * auto-connect. On disconnect it clears that state and broadcasts the unbound action.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;

final class HbServiceConnection implements ServiceConnection
{
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.i("HbClientActivity", "ServiceConnection Connected ");
        HbClientActivity.msHbService = HummingBirdAIDLService.Stub.asInterface(service);
        HbClientActivity.isBound = true;
        // A failed callback registration is only printed; the rest of this method still runs.
        try
        {
            HbClientActivity.msHbService
                    .registerCallback(new HbServiceCallback(HbServiceConnection.this));
        } catch (RemoteException e1)
        {
            e1.printStackTrace();
        }
        // myconfigfile and mysysproc come from UnityClient.bindService, which sets them before
        // binding. If binding is not yet marked finished, applying them is left to
        // waitForBindFinished.
        if (HbClientActivity.isBindFinished)
        {
            try
            {
                HbClientActivity.msHbService.setPlatformAbility(UnityClient.myconfigfile,
                        UnityClient.mysysproc);

            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        } else
            // bind not finished yet
            HbClientActivity.waitForBindFinished(true);
            
        // Notify listeners that the service is bound.
        Intent bindintent = new Intent(HbClientReceiver.ACION_BLE_HBSERVICE_BINDED);
        bindintent.putExtra("bindState", "1");
        if (null != HbClientActivity.mContext)
            HbClientActivity.mContext.sendBroadcast(bindintent);
        if (null != HbClientActivity.bindCallback)
            HbClientActivity.bindCallback.bindSuccess();
            
        // Auto-connect starts only in platformTypeMode 0 while the service reports connection
        // state 0, and 5000 is passed through unchanged. With a Unity object set, its name is the
        // target. Otherwise, if a Java bindCallback exists, the sentinel name makes
        // HbClientReceiver deliver the state to HbStatusCb.
        try
        {
            if ((HbClientReceiver.unityObjectName != null)
                    && (!HbClientReceiver.unityObjectName.equals("")))
            {
                if (HbClientActivity.platformTypeMode == 0
                        && HbClientActivity.msHbService.getConnectionState() == 0)
                {
                    HbClientActivity.autoConnectHbController(5000, HbClientReceiver.unityObjectName);
                }
            } else if (HbClientActivity.bindCallback != null)
            {
                if (HbClientActivity.platformTypeMode == 0
                        && HbClientActivity.msHbService.getConnectionState() == 0)
                {
                    HbClientActivity.autoConnectHbController(5000, "mPrivateUnityObjectName");
                }
            }
        } catch (RemoteException e)
        {
            Log.e("HbClientActivity", "RemoteException:" + e.getMessage());
        }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        Log.i("HbClientActivity", "ServiceConnection Disconnected ");
        // The reference is cleared together with isBound, so code reading these fields sees no
        // bound service.
        HbClientActivity.msHbService = null;
        HbClientActivity.isBound = false;
        
        Intent bindintent = new Intent(HbClientReceiver.ACION_BLE_HBSERVICE_UNBINDED);
        bindintent.putExtra("bindState", "0");
        if (null != HbClientActivity.mContext)
            HbClientActivity.mContext.sendBroadcast(bindintent);
        
        if (null != HbClientActivity.bindCallback)
            HbClientActivity.bindCallback.unbindSuccess();
    }
}
