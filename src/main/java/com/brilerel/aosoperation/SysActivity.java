/*
 * Exposes static system controls: music-stream volume, screen brightness, power actions, the
 * device serial, proximity state and several system-property flags. Pvr_InitAudioDevice must run
 * before any volume method, because they use the audioManager it sets. It also creates the manager
 * that the brightness-level methods read. initPsensor and unregisterListener form a pair, and
 * getPsensorState returns pSensorstate on one branch or proximityValue, written by
 * mSensorListener, on the other. The is...() methods read a property through getprop and,
 * depending on its value, write a flag back through PvrManager.setSystemFeatures.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.quasavex.ViewerManager;
import com.brilerel.vrlib.QuasavexSDK;
import com.prilevik.PvrManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * These are static helpers that pick between the ViewerManager and PvrManager paths based on
 * QuasavexSDK.GetIntConfig(33) == 1. That value must stay the same between init and later calls,
 * because each manager and receiver is only set up on its own branch.
 */
public class SysActivity {
    /**
     * Settings key that is written together with "screen_brightness" on the viewer branch.
     */
    public static final String SCREEN_BRIGHTNESS_FOR_VR = "screen_brightness_for_vr";
    private static AudioManager audioManager;
    private static PvrManager pvrManager;
    /**
     * Stays -1 until the first proximity event arrives, then holds that reading truncated to an
     * int.
     */
    private static int proximityValue = -1;
    private static ViewerManager viewerManager;
    private static Sensor proximitySensor;
    private static SensorManager sensorManager;
    /**
     * Activity saved by initPsensor so that unregisterListener unregisters from the same context.
     */
    private static Context context;
    /**
     * unregisterListener resets this to -1, and getPsensorState returns it on the viewer branch.
     */
    public static int pSensorstate = -1;
    private static PSensorReceiver pSensorReceiver;

    /**
     * Clamps num to the range 0 to max before setting the music volume. With a maximum of 15, -3
     * sets 0, 20 sets 15 and 7 sets 7. audioManager stays null until Pvr_InitAudioDevice has run.
     */
    public static void Pvr_ChangeAudio(int num) {
        int number = Pvr_GetMaxAudionumber();
        int audio_num;
        if (num < 0) {
            audio_num = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_num,
                    AudioManager.FLAG_PLAY_SOUND);
        } else if (num >= number) {
            audio_num = number;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_num,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            audio_num = num;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_num,
                    AudioManager.FLAG_PLAY_SOUND);
        }

    }

    /**
     * Lowers the music volume by one step and plays the feedback sound, mirroring Pvr_UpAudio.
     */
    public static void Pvr_DownAudio() {

        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
    }

    public static int Pvr_GetAudionumber() {
        int num;
        num = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        return num;
    }

    /**
     * Uses the HMD's own brightness when an HMD is reported, and otherwise the system setting.
     */
    public static int Pvr_GetCommonBrightness(Context cont) {
        if(QuasavexSDK.isHmdExist())
            return QuasavexSDK.getHmdScreenBrightness();
        else
            return Pvr_GetScreen_Brightness(cont);
    }

    public static int Pvr_GetMaxAudionumber() {
        int num;
        num = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return num;
    }

    public static int Pvr_GetScreen_Brightness(Context cont) {
        Log.i("SysActivity", "============get current birghtness==========");
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(cont.getContentResolver(), "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * Only the manager for the active branch is created, so the other manager field stays null.
     */
    public static void Pvr_InitAudioDevice(Context con) {
        audioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
        if (QuasavexSDK.GetIntConfig(33) == 1) {
            viewerManager = ViewerManager.getInstance(con);
        } else {
            pvrManager = PvrManager.getInstance(con);
        }
    }

    /**
     * Any failure, for example a SecurityException when the reboot permission is missing, is
     * logged and the method returns normally.
     */
    public static void Pvr_Reboot(Activity activity) {
        try {
            PowerManager powerManager = (PowerManager) activity
                    .getSystemService(Context.POWER_SERVICE);
            powerManager.reboot("");
        } catch (Exception e) {
            Log.e("SysActivity", "reboot error: ", e);
        }
    }

    /**
     * Returns the HMD call's result when an HMD exists. The settings path returns true even when
     * it only opened the permission screen and wrote nothing.
     */
    public static boolean Pvr_SetCommonBrightness(int brightness, Context cont) {
        if(QuasavexSDK.isHmdExist()) {
            return QuasavexSDK.setHmdScreenBrightness(brightness);
        }
        Pvr_SetScreen_Brightness(brightness, cont);
        return true;
    }

    public static void Pvr_SetScreen_Brightness(int brightness, Context cont) {
        // This opens the write-settings screen for this package without waiting for the user. The
        // writes below only run once that permission is granted.
        if (!Settings.System.canWrite(cont)){
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + cont.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cont.startActivity(intent);
            return;
        }
        Log.i("SysActivity", "============set screen birghtness========== " + brightness);
        // Writes a value clamped to the range 0 to 255. For example, -10 writes 0, 300 writes 255
        // and 128 writes 128.
        if (brightness >= 0 && brightness <= 255) {
            Settings.System.putInt(cont.getContentResolver(), "screen_brightness", brightness);
            // On the viewer branch, the same value also goes to the VR brightness key.
            if(QuasavexSDK.GetIntConfig(33) == 1) {
                Settings.System.putInt(cont.getContentResolver(), SCREEN_BRIGHTNESS_FOR_VR, brightness);
            }
        } else if (brightness < 0) {
            Settings.System.putInt(cont.getContentResolver(), "screen_brightness", 0);
            if(QuasavexSDK.GetIntConfig(33) == 1) {
                Settings.System.putInt(cont.getContentResolver(), SCREEN_BRIGHTNESS_FOR_VR, 0);
            }
        } else if (brightness > 255) {
            Settings.System.putInt(cont.getContentResolver(), "screen_brightness", 255);
            if(QuasavexSDK.GetIntConfig(33) == 1) {
                Settings.System.putInt(cont.getContentResolver(), SCREEN_BRIGHTNESS_FOR_VR, 255);
            }
        }

    }

    /**
     * Reaches the hidden power service through reflection. ServiceManager.getService("power")
     * returns a binder, IPowerManager$Stub.asInterface wraps it, and shutdown is called with
     * false, "" and true. Every exception is swallowed without logging, so a missing method or
     * permission leaves the device running.
     */
    public static void Pvr_ShutDown() {
        try {
            Class<?> serviceManagerClass = Class
                    .forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService",
                    String.class);
            Object retbinder = getService.invoke(null, "power");
            Class<?> stub = Class.forName("android.os.IPowerManager$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object ret = asInterface.invoke(null, new Object[] { retbinder });
            Method shutdown = ret.getClass().getMethod("shutdown",
                    boolean.class, String.class, boolean.class);
            shutdown.invoke(ret, false, "", true);
        } catch (Exception e) {
        }

    }

    /**
     * Follows the same reflection path as Pvr_ShutDown, but calls goToSleep with the current
     * uptime and two zero ints. Unlike Pvr_ShutDown, it logs failures.
     */
    public static void Pvr_Sleep() {
        try {
            Class<?> serviceManagerClass = Class
                    .forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService",
                    String.class);
            Object retbinder = getService.invoke(null, "power");
            Class<?> stub = Class.forName("android.os.IPowerManager$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object ret = asInterface
                    .invoke(null, new Object[] { retbinder });
            Method goToSleep = ret.getClass().getMethod("goToSleep",
                    long.class, int.class, int.class);
            goToSleep
                    .invoke(ret, SystemClock.uptimeMillis(), 0,
                            0);
        } catch (Exception e) {
            Log.e("SysActivity", "sleep error: ", e);
        }

    }

    public static void Pvr_UpAudio() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
    }

    public static void Pvr_setAPPScreen_Brightness(Activity act, int brightness) {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        // Multiplies by 0.003921569, so 255 gives about 1.0 and 128 about 0.502. Only this
        // activity's window changes, not the system setting.
        lp.screenBrightness = brightness * 0.003921569F;// 0到1,调整亮度暗到全亮
        Log.d("SysActivity", "set "+" lp.screenBrightness == " + lp.screenBrightness);
        act.getWindow().setAttributes(lp);
    }

    /**
     * Reads the "ro.serialno" property by calling the hidden SystemProperties.get through
     * reflection. Any reflection failure makes it return null.
     */
    private static String readSerialNumber() {
        try {
            Class<?> propClass = Class.forName("android.os.SystemProperties");
            Method method = propClass.getMethod("get",
                    new Class[]{String.class});
            return (String)method.invoke(propClass,
                    new Object[]{"ro.serialno"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the stopped flag back as false, using feature code 100 and a "name,value" string. If
     * getInstance returns null, the method only logs.
     */
    private static void setService6dofStopped(Context context) {
        PvrManager mPvrManager = PvrManager.getInstance(context);
        if(mPvrManager != null) {
            mPvrManager.setSystemFeatures(100, "pvr.service.6dof.stopped" + "," + false);
            Log.e("SysActivity", "Boundary6Dof stopped mPvrManager.setSystemFeatures.");
        } else {
            Log.e("SysActivity", "PvrManager getInstance fail");
            Log.e("SysActivity", "Boundary6Dof not stopped mPvrManager.setSystemFeatures.");
        }
    }

    /**
     * Runs getprop as a child process and keeps its first output line. No line, an empty line or
     * an IOException all yield null. The finally block ends the child process whether or not the
     * read succeeded.
     */
    private static String readService6dofStopped() {
        String runningStatus = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop pvr.service.6dof.stopped");
            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                runningStatus = bufferedReader.readLine();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (runningStatus != null && !runningStatus.isEmpty()) {
            return runningStatus;
        }

        return null;
    }

    /**
     * Resets the restarted property to false through the same setSystemFeatures call.
     */
    private static void setHead6dofRestarted(Context context) {
        PvrManager mPvrManager = PvrManager.getInstance(context);
        if(mPvrManager != null) {
            mPvrManager.setSystemFeatures(100, "pxr.service.6dof.restarted" + "," + false);
        } else {
            Log.e("SysActivity", "PvrManager getInstance fail");
        }
    }

    /**
     * Same getprop reading as readService6dofStopped, applied to the restarted property.
     */
    private static String readHead6dofRestarted() {
        String runningStatus = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop pxr.service.6dof.restarted");
            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                runningStatus = bufferedReader.readLine();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (runningStatus != null && !runningStatus.isEmpty()) {
            return runningStatus;
        }

        return null;
    }

    /**
     * Unlike the other two setters, this one writes true.
     */
    private static void setSysLaunched(Context context) {
        PvrManager mPvrManager = PvrManager.getInstance(context);
        if(mPvrManager != null) {
            mPvrManager.setSystemFeatures(100, "pvr.sdk.syslaunched" + "," + true);
        } else {
            Log.e("SysActivity", "PvrManager getInstance fail");
        }
    }

    /**
     * Same getprop reading as readService6dofStopped, applied to the launched property.
     */
    private static String readSysLaunched() {
        String runningStatus = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop pvr.sdk.syslaunched");
            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                runningStatus = bufferedReader.readLine();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (runningStatus != null && !runningStatus.isEmpty()) {
            return runningStatus;
        }

        return null;
    }

    public static String getDeviceSN() {
        return readSerialNumber();
    }

    /**
     * On either branch this returns -1 until a reading arrives, and again after unregisterListener
     * on the viewer branch.
     */
    public static int getPsensorState() {
        QuasavexSDK.GetIntConfig(33);
        if (QuasavexSDK.GetIntConfig(33) == 1) {
            return pSensorstate;
        } else {
            return proximityValue;
        }
    }

    /**
     * Returns null when the active branch's manager was never created, such as before
     * Pvr_InitAudioDevice or after it ran with a different config value.
     */
    public static int[] getScreenBrightnessLevel() {
        int[] ret;
        Log.i("SysActivity", "============get current birghtnesslevel==========");
        if (QuasavexSDK.GetIntConfig(33) == 1) {
            if (viewerManager != null) {
                ret = viewerManager.getScreenBrightnessLevel();
            } else {
                ret = null;
                Log.e("SysActivity", "getScreenBrightnessLevel, ViewerManager is null.");
            }
        } else {
            if (pvrManager != null) {
                ret = pvrManager.getScreenbBrightnessLevel();
            } else {
                ret = null;
                Log.e("SysActivity", "getScreenBrightnessLevel, PvrManager is null.");
            }
        }
        return ret;
    }

    /**
     * The viewer branch registers a new PSensorReceiver on the activity and only logs registration
     * errors. The other branch fetches the sensor manager and default proximity sensor once, then
     * registers mSensorListener at UI rate on every call.
     */
    public static void initPsensor(Activity activity) {
        Log.i("SysActivity","initPsensor get iLogicFlow = " + QuasavexSDK.GetIntConfig(33));

        if (QuasavexSDK.GetIntConfig(33) == 1) {
            // Kept so that unregisterListener can unregister the receiver from the same context.
            context = activity;
            pSensorReceiver = new PSensorReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.softwinner.vr.action.psensor_far");
            filter.addAction("com.softwinner.vr.action.psensor_near");
            Log.i("SysActivity", "initPsensor===");
            try {
                activity.registerReceiver(pSensorReceiver, filter);
            } catch (Exception e) {
                Log.e("SysActivity", "error: ", e);
            }
        } else {
            if (sensorManager == null) {
                sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            }
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            sensorManager.registerListener(mSensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        }

    }

    /**
     * Keeps only proximity events and truncates the first value; for example, 5.0 becomes 5 and
     * 0.0 becomes 0. Accuracy changes are ignored.
     */
    public static SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                return;
            }
            proximityValue = (int) event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Consumes a "true" value. After reading it, this writes false back, so a later call returns
     * false unless the property is set true again and the write took effect. A missing or
     * unreadable property returns false and writes nothing.
     */
    public static boolean isHead6dofReset(Context context) {
        String head6dofRestartedStatus = readHead6dofRestarted();
        if("true".equalsIgnoreCase(head6dofRestartedStatus)) {
            setHead6dofRestarted(context);
            return true;
        }
        return false;
    }

    /**
     * Works the inverse way. Any value other than "true", including a failed read, returns false
     * and writes true, so later calls return true.
     */
    public static boolean isLaunched(Context context) {
        String sysLaunched = readSysLaunched();
        if("true".equalsIgnoreCase(sysLaunched)) {
            return true;
        }
        setSysLaunched(context);
        return false;
    }

    /**
     * Uses the same consume-once pattern as isHead6dofReset, applied to the stopped property.
     */
    public static boolean isService6dofStopped(Context context) {
        String service6dofStopped = readService6dofStopped();
        if("true".equalsIgnoreCase(service6dofStopped)) {
            setService6dofStopped(context);
            return true;
        }
        return false;
    }

    /**
     * Applies one current level to both eye indices, 0 and 1. maxLevel is only logged.
     */
    public static void setScreenBrightnessLevel(int currentLevel, int maxLevel) {
        Log.i("SysActivity", "============set current birghtnesslevel========== " + currentLevel + "," + maxLevel);
        if (QuasavexSDK.GetIntConfig(33) == 1) {
            if (viewerManager != null) {
                for (int eye = 0; eye < 2; eye++) viewerManager.setCurrentScreenBrightnessLevel(eye, currentLevel);
            } else {
                Log.e("SysActivity", "setScreenBrightnessLevel, ViewerManager is null.");
            }
        } else {
            if (pvrManager != null) {
                for (int eye = 0; eye < 2; eye++) pvrManager.setCurrentScreenBrightnessLevel(eye, currentLevel);
            } else {
                Log.e("SysActivity", "setScreenBrightnessLevel, PvrManager is null.");
            }
        }
    }

    /**
     * The viewer branch unregisters from the saved context, logs failures such as unregistering
     * twice, and resets pSensorstate to -1. The other branch removes mSensorListener from all its
     * sensors but leaves proximityValue, so getPsensorState keeps returning the last reading.
     */
    public static void unregisterListener() {
        Log.i("SysActivity", "unregisterListener get iLogicFlow = " + QuasavexSDK.GetIntConfig(33));
        if (QuasavexSDK.GetIntConfig(33) == 1) {
            if (pSensorReceiver != null && context != null) {
                try {
                    Log.i("SysActivity", "nunregisterListener==111=");
                    context.unregisterReceiver(pSensorReceiver);
                } catch (Exception e) {
                    Log.i("SysActivity", "nunregisterListener==222=");
                    Log.e("SysActivity", "error: ", e);
                }
            }
            pSensorstate = -1;
        } else {
            if (sensorManager != null) {
                sensorManager.unregisterListener(mSensorListener);
            }
        }
    }
}
