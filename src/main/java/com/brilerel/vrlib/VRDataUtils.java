/*
 * Static helpers that the VR library uses to read configuration and device state and to drive a
 * few system-side actions. Per-app switches come from the calling package's manifest meta-data
 * through PackageManager. Device-wide switches come from running the getprop shell command and
 * parsing the first line of its output. Display, task and service queries go through
 * DisplayManager and ActivityManager, while the see-through settings screen and the toast agent
 * service are reached by intents built from the constants at the top. The class keeps no mutable
 * state, but both toast methods depend on isMirroringMode, which reads the bypass_presentation
 * meta-data flag, so changing that getter changes when toasts appear.
 */
package com.brilerel.vrlib;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VRDataUtils {
    /**
     * Meta-data keys read by the integer flag getters further down; each of those getters returns
     * -1 when the key, the whole meta-data bundle or the package lookup is missing.
     */
    public static final String CONTENT_PROTECT_META_DATA = "enable_cpt";
    public static final String ENABLE_BOUNDARY_META_DATA = "enable_boundary";
    public static final String BYPASS_PRESENTATION_META_DATA = "bypass_presentation";
    public static final String ENABLE_EYETRACKING_META_DATA = "enable_eyetracking";
    /**
     * Read by getLoadingImage without an explicit default, so an absent key yields Bundle's
     * default of 0.
     */
    public static final String META_DATA_NAME = "platform_logo";
    /**
     * Holds the same key that getShellMode reads, though that method spells it as a literal.
     */
    public static final String SHELL_MODE_META_DATA = "shell_mode";

    /**
     * Read by the force-cancel getter at the end of the class, with -1 as the default when absent.
     */
    public static final String FORCE_CANCEL_UNITY_PAUSE_META_DATA = "force_cancel_unity_pause";

    /**
     * Read by getSingleBufferFlag, with -1 when absent.
     */
    public static final String SINGLE_BUFFER_META_DATA = "platform_sbf";
    /**
     * Explicit component launched by both Pvr_callSeeThroughSetting overloads; if it is not
     * installed, startActivity throws ActivityNotFoundException, and neither overload catches it.
     */
    public static final String SEETHROUGH_SETTING_PACKAGE_NAME = "com.prilevik.seethrough.setting";
    public static final String SEETHROUGH_SETTING_CLASS_NAME = "com.prilevik.seethrough.setting.MainActivity";
    /**
     * Class and package pair that isHbServiceExisted looks for among running services; both parts
     * must match.
     */
    public static final String HB_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public static final String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public static final String VERIFY_SERVCIE_ACTION = "com.prilevik.verify.VERIFY_APP";
    public static final String VERIFY_SERVCIE_PKG = "com.prilevik.verify";
    public final static String TAG = "VRDataUtils";
    public final static String agentPackageName = "com.prilevik.agent";
    public final static String agentClassName = "com.lg.uplus.agent.service.AgentService";
    /**
     * Implicit action that both toast methods resolve to a concrete service through
     * getComponentNameFromImplicitIntent before starting it.
     */
    public final static String agentAction = "com.lg.uplus.agent.service_action";

    /**
     * 判断是否存在名为PvrShellDisplay的虚拟显示
     *
     * @param manager DisplayManager
     * @return 是否存在PvrShellDisplay
     */
    public static boolean isVRShellDisplayExist(DisplayManager manager) {
        // Scans all displays and accepts only one that getDisplayType reports as type 5 and whose
        // name is exactly PvrShellDisplay; a display with that name but another type, or one whose
        // reflective lookup failed (type 0), does not count.
        Display[] device = manager.getDisplays();
        for (Display dv : device) {
            if (VRDataUtils.getDisplayType(dv) == 5) {
                if ("PvrShellDisplay".equals(dv.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取Display类型
     *
     * @param display Display
     * @return type id
     */
    public static int getDisplayType(Display display) {
        try {
            // Display.getType is looked up reflectively, so any failure, including a missing
            // method, denied access or a null display, is caught and reported as type 0.
            Method getTypeMethod = Class.forName("android.view.Display").getMethod("getType");
            // The result is converted through its string form, so a boxed Integer 5 becomes the
            // int 5.
            return Integer.valueOf(String.valueOf(getTypeMethod.invoke(display)));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    /*
     * 判断手机是否为横屏或竖屏
     * return boolean
     * 返回ture为竖屏，false为横屏
     */
    public static boolean isScreenPortrait(Context context) {
        // Only the two explicit orientations are distinguished; ORIENTATION_UNDEFINED or any other
        // value falls through to false, the same answer as landscape.
        int mOrientation = context.getResources().getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "ORIENTATION_LANDSCAPE");
            return false;
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "ORIENTATION_PORTRAIT");
            return true;
        }
        return false;
    }


    /*
     * 判断是否存在HDMI第二屏。
     */
    public static boolean isHDMISecondScreenExist(Context context) {
        DisplayManager mDM = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Only presentation-category displays are searched, and the test is a substring match on
        // Display.toString(), so a display qualifies if its description mentions HDMI anywhere.
        Display[] devices = mDM.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (devices != null) {
            for (Display dv : devices) {
                if (dv.toString().contains("HDMI")) {
                    Log.d(TAG, "HMD exist");
                    return true;
                }
            }
        }
        Log.d(TAG, "HMD not exist");
        return false;
    }

    public static void stopAutoBrightness(Activity activity) {
        // Writing Settings.System needs the WRITE_SETTINGS permission granted to the app; without
        // it putInt throws SecurityException, which neither this method nor startAutoBrightness
        // catches.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static void startAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    // 在代码中修改APP的亮度
    // 传的亮度值为0-255
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0..255 onto the window's 0.0..1.0 brightness range, so 128 gives about 0.502 and
        // 255 gives 1.0; the input is not clamped here.
        lp.screenBrightness = brightness * (1f / 255f);
        Log.d(TAG, "set  lp.screenBrightness == " + lp.screenBrightness);
        // Changes to the copied attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }

    public static int getAppEyeTrackingEnableStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // Reads this app's own manifest meta-data; a missing bundle, a missing key or a failed
            // lookup each yields -1, so callers must treat -1 as "not configured" rather than as
            // off.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            return applicationInfo.metaData.getInt(ENABLE_EYETRACKING_META_DATA, -1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getContectProtectStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // Same lookup pattern as the eye-tracking getter above, keyed by enable_cpt.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            return applicationInfo.metaData.getInt(CONTENT_PROTECT_META_DATA, -1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getAppBoundaryEnableStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            return applicationInfo.metaData.getInt(ENABLE_BOUNDARY_META_DATA, -1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getBypassPresentationStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // A value of exactly 1 here is what isMirroringMode treats as mirroring, which in turn
            // suppresses both toast methods.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            return applicationInfo.metaData.getInt(BYPASS_PRESENTATION_META_DATA, -1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getSingleBufferFlag(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            return applicationInfo.metaData.getInt(SINGLE_BUFFER_META_DATA, -1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getEyeTrackingEnableStatus() {
        String line = null;
        try {
            // Runs getprop as a child process and keeps only the first line of its output; the
            // process is destroyed in finally even if reading fails.
            Process sh = Runtime.getRuntime().exec("getprop persist.pvrservice.eyetracking_autorun");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            try (BufferedReader input = new BufferedReader(ir)) {
                line = input.readLine();
            } finally {
                sh.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unset property prints an empty line, so empty or missing output maps to 0, and a
        // non-empty value is parsed as a decimal integer.
        if (line != null && !line.isEmpty()) {
            return Integer.parseInt(line);
        } else {
            return 0;
        }
    }

    public static int getGlobalBoundaryEnableStatus() {
        String line = null;
        try {
            // Same getprop pattern, but an unset property yields -1 here, so callers can tell "not
            // set" apart from an explicit 0.
            Process sh = Runtime.getRuntime().exec("getprop persist.pvrcon.seethrough.enable");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            try (BufferedReader input = new BufferedReader(ir)) {
                line = input.readLine();
            } finally {
                sh.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line != null && !line.isEmpty()) {
            return Integer.parseInt(line);
        } else {
            return -1;
        }
    }

    public static int get2BGlobalBoundaryEnableStatus() {
        String line = null;
        try {
            // Reads a different property from the method above, with the same -1 default when it
            // is unset.
            Process sh = Runtime.getRuntime().exec("getprop pvr.config.seethrough.enable");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            try (BufferedReader input = new BufferedReader(ir)) {
                line = input.readLine();
            } finally {
                sh.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line != null && !line.isEmpty()) {
            return Integer.parseInt(line);
        } else {
            return -1;
        }
    }

    public static boolean getSeeThroughSettingExist() {
        String line = null;
        try {
            // Only presence is tested: any non-empty value of this property returns true, whatever
            // it contains.
            Process sh = Runtime.getRuntime().exec("getprop sys.pxr.boundary_path");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            try (BufferedReader input = new BufferedReader(ir)) {
                line = input.readLine();
            } finally {
                sh.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line != null && !line.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public static int get2DLoadingStatus() {
        String line = null;
        try {
            // An unset or empty property makes this method return 0.
            Process sh = Runtime.getRuntime().exec("getprop persist.pvr.loadanim");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            try (BufferedReader input = new BufferedReader(ir)) {
                line = input.readLine();
            } finally {
                sh.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line != null && !line.isEmpty()) {
            return Integer.parseInt(line);
        } else {
            return 0;
        }
    }

    public static int getWFDEnableStatus() {
        String line = null;
        try {
            // Same pattern; an unset property returns 0.
            Process sh = Runtime.getRuntime().exec("getprop persist.pvr.wfd.enable");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            try (BufferedReader input = new BufferedReader(ir)) {
                line = input.readLine();
            } finally {
                sh.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line != null && !line.isEmpty()) {
            return Integer.parseInt(line);
        } else {
            return 0;
        }
    }

    public static void setTopApp(Context context) {
        Log.i(TAG, "Shell setTopApp moveTaskToFront");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 running tasks and moves the first one whose top activity belongs to
        // this package to the front; if none matches, nothing happens. moveTaskToFront requires
        // the REORDER_TASKS permission.
        List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo task : recentTasks) {
            if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                am.moveTaskToFront(task.id, 0);
                break;
            }
        }
    }

    public static int getHighStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // Unlike the other flag getters, a missing bundle or missing key gives 1 here, while a
            // failed package lookup gives 0.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return 1;
            }
            return applicationInfo.metaData.getInt("platform_high", 1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getLoadingImage(Context context) {
        int img = 0;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return 0;
            }
            // Bundle.getInt without a default returns 0 for an absent key.
            img = applicationInfo.metaData.getInt(META_DATA_NAME);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Phone-HMD mode overrides the manifest, so the result is 0 in that mode even when the key
        // holds a value.
        if (VRConfigUtils.isPhoneHmdMode()){
            Log.d(TAG,"lg,no 2d loading");
            return 0;
        }

        return img;
    }

    public static int getShellMode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            // An absent shell_mode key, missing bundle or failed lookup all give -1.
            return applicationInfo.metaData.getInt("shell_mode", -1);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static void Pvr_callSeeThroughSetting(Context context) {
        // This overload sends -1 as intent_extra_type, a value the overload below refuses to send.
        Log.i("Boundary", "Pvr_callSeeThroughSetting(). extra_type = nothing");
        Intent intent = new Intent();
        intent.setClassName(SEETHROUGH_SETTING_PACKAGE_NAME, SEETHROUGH_SETTING_CLASS_NAME);
        intent.putExtra("intent_extra_type", -1);
        context.startActivity(intent);
    }

    public static void Pvr_callSeeThroughSetting(Context context, int extra_type) {
        // Negative types are rejected before any intent is built, so only values of 0 and above
        // reach the settings activity.
        if (extra_type < 0) {
            Log.i(TAG, "Boundary wrong key code, donot call seethrough setting");
            return;
        }
        Log.i("Boundary", "Pvr_callSeeThroughSetting(). extra_type = " + extra_type);
        Intent intent = new Intent();
        intent.setClassName(SEETHROUGH_SETTING_PACKAGE_NAME, SEETHROUGH_SETTING_CLASS_NAME);
        intent.putExtra("intent_extra_type", extra_type);
        context.startActivity(intent);
    }

    /**
     * On screen-on, this receiver brings this app's task back to the front through setTopApp; on
     * screen-off it only logs. Screen on and off broadcasts reach only receivers registered at
     * runtime, not ones declared in the manifest.
     */
    public static class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i(TAG, "Shell MyBroadcastReceiver onReceive screen on");
                VRDataUtils.setTopApp(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.i(TAG, "Shell MyBroadcastReceiver onReceive screen off");
            }
        }
    }

    public static boolean isServiceExisted(Context context, String className, String packageName) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Requests every running service and returns true on the first whose class and package
        // both equal the given names; an empty list returns false.
        List<android.app.ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        if (runningServices.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            ComponentName service = runningServices.get(i).service;
            if (service.getClassName().equals(className)
                    && service.getPackageName().equals(packageName)) {
                Log.d(TAG, "HB Service Class Name=" + service.getClassName());
                Log.d(TAG, "HB Service Package Name=" + service.getPackageName());
                return true;
            }
        }
        return false;
    }

    public static boolean isHbServiceExisted(Context context) {
        return isServiceExisted(context, HB_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
    }



    public static boolean checkAppInstalled(Context context, String packageName) {
        // Null or empty names are rejected up front; otherwise a NameNotFoundException from
        // getPackageInfo means the package is not installed.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.toString());
        }
        return false;
    }

    public static boolean isPhoneHmdTypeProperties() {
        String line = null;
        String line1 = null;
        try {
            // Reads two properties in turn, each through its own getprop process: the manufacturer
            // and a service enable flag.
            Process sh = Runtime.getRuntime().exec("getprop ro.product.manufacturer");
            InputStreamReader ir = new InputStreamReader(sh.getInputStream());
            BufferedReader input = new BufferedReader(ir);

            line = input.readLine();
            input.close();
            sh.destroy();

            sh = Runtime.getRuntime().exec("getprop ro.pvrservice.enable");
            ir = new InputStreamReader(sh.getInputStream());
            input = new BufferedReader(ir);

            line1 = input.readLine();
            input.close();
            sh.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Phone-HMD is assumed only when the manufacturer lacks the vendor string tested here and
        // the service flag is unset or empty; if getprop fails, both values stay null, which also
        // yields true.
        if ((line == null || !line.contains("Pico")) && (line1 == null || line1.isEmpty())) {
            return true;
        }
        return false;
    }

    public static void startToastActivity(Activity activity, String text, String colorhex, String size, String bgcolor) {
        // Nothing is shown in mirroring mode, that is, when bypass_presentation is 1 in the
        // manifest.
        if (isMirroringMode(activity)) {
            Log.d(TAG, "mirroring return");
            return;
        }

        // A resource value of 0 for the toast's enable entry turns the toast off for every caller.
        if (VRResUtils.getIntValue(VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_ENABLE, VRResUtils.TYPE_VALUE) == 0) {
            Log.d(TAG, "enable is 0 return");
            return;
        }

        // The text falls back to the resource default only when it is null, so an empty string is
        // shown as empty; colour, background and size fall back when null or empty.
        if (text == null) {
            text = VRResUtils.getStringValue(VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_TEXT, VRResUtils.TYPE_TEXT);
        }

        if (colorhex == null || "".equals(colorhex)) {
            colorhex = VRResUtils.getStringValue(VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_TEXTCOLOR, VRResUtils.TYPE_COLOR);
        }

        if (bgcolor == null || "".equals(bgcolor)) {
            bgcolor = VRResUtils.getStringValue(VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_BACKGROUND, VRResUtils.TYPE_COLOR);
        }

        if (size == null || "".equals(size)) {
            // Size travels as a string, so the integer resource is concatenated into text; for
            // example, 24 becomes "24".
            size = "" + VRResUtils.getIntValue(VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_TEXTSIZE, VRResUtils.TYPE_TEXTSIZE);
        }

        // The agent receives the whole style as one JSON string under the toast_flag extra, with
        // the screen field fixed to portrait.
        JSONObject obj = new JSONObject();
        try {
            obj.put("textColor", colorhex);
            obj.put("textSize", size);
            obj.put("text", text);
            obj.put("backgroundColor", bgcolor);
            obj.put("screen", "portrait");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Intent intent = new Intent(agentAction);
        try {
            // Resolves the implicit action to the first matching service. If none is found, the
            // component stays null and the intent stays implicit, so startForegroundService
            // throws; any such exception is only logged.
            intent.setComponent(getComponentNameFromImplicitIntent(activity, intent));
            intent.putExtra("toast_flag", obj.toString());
            Log.d(TAG, "start the toast fore");
            // startForegroundService exists only from API level 26.
            activity.startForegroundService(intent);
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
        }
    }


    public static void finishToastActivity(Activity activity) {
        if (isMirroringMode(activity)) {
            Log.d(TAG, "mirroring return");
            return;
        }

        // Uses the same toast_flag extra as startToastActivity, with a payload whose only key is
        // finish.
        JSONObject obj = new JSONObject();
        try {
            obj.put("finish", "finish");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Intent intent = new Intent(agentAction);
        intent.setPackage(agentPackageName);
        intent.putExtra("toast_flag", obj.toString());
        Log.d(TAG, "finish the toast fore");

        final Intent intentfore = new Intent(agentAction);
        try {
            // Resolved and started the same way as the show request, with the same logged-only
            // failure path.
            intentfore.setComponent(getComponentNameFromImplicitIntent(activity, intentfore));
            intentfore.putExtra("toast_flag", obj.toString());
            Log.d(TAG, "finish the toast fore");
            activity.startForegroundService(intentfore);
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
        }


    }

    public static ComponentName getComponentNameFromImplicitIntent(Context context, Intent intent) {
        // If several services match, the first resolved one is used; if none match, the result is
        // null.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(intent, 0);

        if (resolveInfo == null || resolveInfo.size() == 0) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        Log.d(TAG, packageName + "/" + className);
        ComponentName component = new ComponentName(packageName, className);
        return component;
    }

    /**
     * Compares by identity; if the view is not a direct child, the loop runs out and the child
     * count is returned, for example 3 for a parent with three children.
     */
    public static int indexOfViewInParent(View view, ViewGroup parent) {
        int index;
        for (index = 0; index < parent.getChildCount(); index++)
            if (parent.getChildAt(index) == view)
                break;
        return index;
    }

    public static boolean isViewCovered(final View view) {
        View currentView = view;
        Rect currentViewRect = new Rect();
        // First test: the view's visible rect must be at least as large as its measured size; a
        // 100x50 view whose visible rect is only 100x30 fails heightVisible and counts as covered.
        boolean currentVisible = currentView.getGlobalVisibleRect(currentViewRect);
        boolean heightVisible = currentViewRect.bottom - currentViewRect.top >= currentView.getMeasuredHeight();
        boolean widthVisible = currentViewRect.right - currentViewRect.left >= currentView.getMeasuredWidth();
        boolean totalViewVisible = currentVisible && heightVisible && widthVisible;
        if (!totalViewVisible) return true;
        // Then climbs through the ViewGroup ancestors; any ancestor that is not VISIBLE means the
        // view is covered.
        while (currentView.getParent() instanceof ViewGroup) {
            ViewGroup currentParent = (ViewGroup) currentView.getParent();
            if (currentParent.getVisibility() != View.VISIBLE) return true;
            // Siblings after the current view in child order are drawn later and so lie on top;
            // any of them whose visible rect intersects the original view's rect covers it, while
            // earlier siblings are ignored.
            int start = indexOfViewInParent(currentView, currentParent);
            for (int i = start + 1; i < currentParent.getChildCount(); i++) {
                Rect viewRect = new Rect();
                view.getGlobalVisibleRect(viewRect);
                View otherView = currentParent.getChildAt(i);
                Rect otherViewRect = new Rect();
                otherView.getGlobalVisibleRect(otherViewRect);
                if (Rect.intersects(viewRect, otherViewRect)) return true;
            }
            // The climb continues from the parent, so later siblings of every ancestor are tested
            // too, up to the first parent that is not a ViewGroup.
            currentView = currentParent;
        }
        return false;
    }

    public static boolean isMirroringMode(Context context) {
        // Only exactly 1 means mirroring; -1 for an unset flag, or any other value, means not
        // mirroring.
        return getBypassPresentationStatus(context) == 1;
    }

    public static Bitmap getLoacalBitmap() {
        try {
            // The path comes from the resource table; a null path or a path to a file that does
            // not exist falls back to a fixed file under /product/etc.
            String path = VRResUtils.getStringValue(VRResUtils.ResID.ID_LGP_MAIN_SCREEN.IMAGE.ID_DRAWABLE, VRResUtils.TYPE_DRAWABLE);
            Log.d(TAG, "get local bitmap = " + path);
            if (path == null || !(new File(path).exists())) {
                path = "/product/etc/screensaverhint.png";
            }

            // If even the fallback file is missing, FileNotFoundException leads to null; an
            // undecodable file also makes decodeStream return null. The stream is closed in
            // finally either way.
            FileInputStream fis = new FileInputStream(path);

            try {
                return BitmapFactory.decodeStream(fis);
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "get local bitmap fail");
            e.printStackTrace();
            return null;
        }
    }

    public static void verifyStoragePermissions(Activity activity) {
        try {
            // The request uses code 0 and is answered asynchronously in the activity's
            // onRequestPermissionsResult, so a hasStoragePermission call right afterwards still
            // reports the old state.
            int permission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "To request permission");
                // We don't have permission so prompt the user
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasStoragePermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getStringManifestData(Context context, String str) {
        try {
            // Returns "" only when the package lookup fails; a missing key yields null from
            // getString.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(str);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getIntManifestData(Context context, String str) {
        try {
            // A failed lookup gives 0, and getInt on an absent key also gives 0, so a result of 0
            // cannot tell an unset key from a stored zero.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(str);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only MSAA levels 0, 2, 4 and 8 reach the native init, each with its own flag word; any other
     * value is logged as an error and native init is skipped entirely.
     */
    public static void initPortalSdk(int msaa) {
        Log.d(TAG, "initPortalSdk enter " + msaa);
        // flag word passed to native code, the msaa level sets a higher bit
        if (msaa == 0) {
            QuasavexSDK.nativeInitPortalSdk(65536);
        } else if (msaa == 2) {
            QuasavexSDK.nativeInitPortalSdk(66048);
        } else if (msaa == 4) {
            QuasavexSDK.nativeInitPortalSdk(66560);
        } else if (msaa == 8) {
            QuasavexSDK.nativeInitPortalSdk(67584);
        } else {
            Log.e(TAG, "msaa is " + msaa);
        }
    }

    public static byte[] readStream(InputStream inStream) throws IOException {
        // Copies the whole stream into memory in 1024-byte chunks and then closes both streams, so
        // the caller's stream ends up consumed and closed.
        int buffSize = 1024;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[buffSize];
        int len = 0;
        while ((len = inStream.read(data)) != -1) {
            outStream.write(data, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    public static Bitmap getFitSampleBitmap(InputStream is) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The input is buffered as bytes because a stream can be read only once, while two decodes
        // are needed.
        byte[] bs = readStream(is);
        // Bounds pass: with inJustDecodeBounds set, decoding fills only the size fields in options
        // and allocates no pixels.
        BitmapFactory.decodeByteArray(bs, 0, bs.length, options);

        // The real decode uses inSampleSize 2, which halves each dimension; for example, a
        // 1000x800 image becomes 500x400, a quarter of the pixels.
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length, options);
        return bitmap;
    }

    public static int getForceCancelUnityPauseStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return -1;
            }
            // A missing key, missing bundle or failed lookup all give -1, as in the other flag
            // getters.
            return applicationInfo.metaData.getInt(FORCE_CANCEL_UNITY_PAUSE_META_DATA, -1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
