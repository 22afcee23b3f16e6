/*
 * Short-lived pass-through Activity. Both onCreate and onNewIntent call finish() at once, then
 * post OnCreateTask or OnNewIntentTask to a main-thread Handler, so that work runs after the
 * current lifecycle callback returns. Two helpers support it: one finds this package's launcher
 * activity and starts it, and one checks whether the default display is neither the main display
 * nor the shell display that AppInfoHelper reports.
 */
package com.cyvarel.loginpaysdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.cyvarel.loginpaysdk.utils.ActivityLauncher;
import com.cyvarel.loginpaysdk.utils.AppInfoHelper;

import java.util.List;

/**
 * 跳转中转Activity
 */
public class TransferStationActivity extends Activity {

    public static final String TAG = "TransferStationActivity";

    private Handler mainHandler;
    private int displayId;

    public TransferStationActivity() {
        // Bound to the main looper, so every posted task runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());//获取手机主线程的handler
    }

    /**
     * Returns the activities in packageName that handle MAIN with the LAUNCHER category; flags are
     * passed straight to queryIntentActivities.
     */
    static public List<ResolveInfo> queryLauncherActivities(Context appContext, String packageName, int flags) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        PackageManager pm = appContext.getPackageManager();
        return pm.queryIntentActivities(intent, flags);
    }

    //判断当前屏幕是否既不是主屏也不是shell屏
    final boolean isOnExternalDisplay() {
        // Also stores the current display ID in the displayId field as a side effect.
        WindowManager service = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //返回默认显示设备
        displayId = service.getDefaultDisplay().getDisplayId();
        Log.i(TAG, "当前屏幕ID：" + displayId);
        int mainID = AppInfoHelper.getMainDisplayId(this);
        int shellID = AppInfoHelper.getShellDisplayId(this);
        Log.i(TAG, String.format("currId = %d,mainID = %d,shellID = %d", displayId, mainID, shellID));
        // If the display equals the main ID, the result is false; if it differs from both IDs,
        // true; if it equals the shell ID, false. Example: main 0, shell 1, current 2 gives true.
        if (mainID == displayId) {
            return false;
        } else if (displayId != shellID) {
            return true;
        } else {
            return false;
        }
    }


    final void launchMainActivity() {
        List<ResolveInfo> activities =
                queryLauncherActivities(this, getPackageName(), PackageManager.GET_META_DATA);
        // Nothing is launched when no launcher activity exists, and only the first match is used.
        if (null != activities && activities.size() > 0) {
            ResolveInfo resolveInfo = activities.get(0);
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(packageName, className);
            ActivityLauncher.startActivity(this, intent);
        }
    }


    @Override
    protected void onCreate(Bundle paramsBundle) {
        super.onCreate(paramsBundle);
        Log.i(TAG, "onCreate: --");
        // finish() only requests the activity's end, so the task posted next still runs
        // afterwards, once onCreate has returned.
        finish();
        mainHandler.post(new OnCreateTask(this));
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        finish();
        // The new Intent is handed to the posted task, which runs after this callback returns.
        mainHandler.post(new OnNewIntentTask(this, newIntent));
    }
}
