package com.quasavex.picovrlib.hummingbirdclient;

import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLCallback;

/**
 * Registered with the hummingbird service on connection: its connection state changes reach
 * HbStatusCb even when no receiver is started.
 */
final class HbServiceCallback extends HummingBirdAIDLCallback.Stub {
    HbServiceCallback(HbServiceConnection connection) {
    }

    @Override
    public void onConnectionStateChanged(int state) {
        Log.d(HbClientActivity.TAG, "service connection state " + state);
        if (state == HbClientActivity.STATE_CONNECTED) HbStatusCb.BleStateCallback(1);
        else if (state == HbClientActivity.STATE_DISCONNECTED) HbStatusCb.BleStateCallback(0);
    }
}
