package com.brilerel.aosoperation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The headset's proximity broadcasts, kept in SysActivity.pSensorstate with the raw sensor's
 * meaning: 0 near (worn), 1 far.
 */
public class PSensorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PSensorReceiver", "onReceive " + intent.getAction());
        if ("com.softwinner.vr.action.psensor_near".equals(intent.getAction())) {
            SysActivity.pSensorstate = 0;
        } else if ("com.softwinner.vr.action.psensor_far".equals(intent.getAction())) {
            SysActivity.pSensorstate = 1;
        }
    }
}
