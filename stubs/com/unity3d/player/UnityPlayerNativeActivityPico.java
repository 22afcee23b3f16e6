// Stand-in for Unity's headset player activity (not served here): loads the SDK's native library,
// the res.json table, binds the verify service, and keeps the statics its callers read.
package com.unity3d.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brilerel.vrlib.VRDataUtils;
import com.brilerel.vrlib.VRResUtils;
import com.prilevik.verify.IVerify;

public class UnityPlayerNativeActivityPico extends Activity {
    private static final String TAG = "UnityPlayerNativeActivityPico";
    public static UnityPlayerNativeActivityPico activitypico;
    public static int bypass_presentation = 0;
    public static boolean isActivated = false;
    public static Handler mhandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -5) Log.i(TAG, "verify timed out");
        }
    };
    private static IVerify verifyService;

    static {
        try {
            System.loadLibrary("headsetsdk");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "no headsetsdk library: " + e.getMessage());
        }
    }

    private final ServiceConnection verifyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            verifyService = IVerify.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            verifyService = null;
        }
    };
    private boolean verifyBound;

    public static IVerify getVerifyService() {
        return verifyService;
    }

    /** Starts the headset's permission toast over the given activity. */
    public static void startToastActivity(Activity activity, String text, String colorhex,
                                          String size, String bgcolor) {
        VRDataUtils.startToastActivity(activity, text, colorhex, size, bgcolor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activitypico = this;
        VRResUtils.loadRes(this);
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) bypass_presentation = info.metaData.getInt("bypass_presentation", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.toString());
        }
        Intent intent = new Intent("com.prilevik.verify.VERIFY_APP").setPackage("com.prilevik.verify");
        verifyBound = bindService(intent, verifyConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivated = true;
    }

    @Override
    protected void onPause() {
        isActivated = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (verifyBound) unbindService(verifyConnection);
        verifyBound = false;
        if (activitypico == this) activitypico = null;
        super.onDestroy();
    }
}
