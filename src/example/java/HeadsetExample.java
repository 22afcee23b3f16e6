import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.brilerel.HeadsetHost;
import com.brilerel.aosoperation.BatteryReceiver;
import com.brilerel.aosoperation.SysActivity;
import com.brilerel.vrlib.NativeVerfyInterface;
import com.brilerel.vrlib.PvrClient;
import com.brilerel.vrlib.SmsPhoneMonitor;
import com.brilerel.vrlib.VRDataUtils;
import com.brilerel.vrlib.VerifyTool;
import com.prilevik.verify.VerifyService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

import standin.PhoneProviders;
import standin.PowerService;

/**
 * The headset SDK code as a Unity scene calls it, in Robolectric as the host: the host plays the
 * headset (serial, system services, displays, broadcasts) and the run prints what comes back.
 */
public class HeadsetExample {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore.runClasses(Run.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = android.app.Application.class) // the SDK's host is Unity's app
    public static class Run {
        static final String UNITY = HeadsetHost.UNITY;
        Activity unity;

        static void print(String what, Object value) {
            System.out.println("== " + what + ": " + value);
        }

        static void unitySent() {
            for (String m : HeadsetHost.unitySent()) System.out.println("   Unity <- " + m);
            UnityPlayer.clearMessages();
        }

        static void idle(Duration d) {
            shadowOf(Looper.getMainLooper()).idleFor(d);
        }

        @Test
        public void unityScene() throws Exception {
            HeadsetHost host = new HeadsetHost(); // the headset: serial, services, HDMI screen, properties
            Context app = host.app;
            PowerService power = host.power;
            VerifyService verify = host.verify;

            // Unity starts its player activity, names its SDK object and starts the SDK's native side.
            unity = host.startUnity();
            VRDataUtils.initPortalSdk(4);
            BatteryReceiver.nativeConsoleCommand(1, "stats");

            print("device serial", SysActivity.getDeviceSN());

            BatteryReceiver.Pvr_StartReceiver(unity, UNITY);
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
            shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                    .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 14);
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            print("phone battery to Unity", "level 45 of 50, then low");
            unitySent();
            BatteryReceiver.Pvr_StopReceiver(unity);

            SysActivity.Pvr_InitAudioDevice(unity);
            SysActivity.Pvr_ChangeAudio(20);
            int full = SysActivity.Pvr_GetAudionumber();
            SysActivity.Pvr_DownAudio();
            print("volume", "max " + SysActivity.Pvr_GetMaxAudionumber() + ", set 20 -> " + full
                    + ", down -> " + SysActivity.Pvr_GetAudionumber());

            SysActivity.Pvr_SetScreen_Brightness(300, unity);
            print("brightness, screen", "set 300 -> " + SysActivity.Pvr_GetScreen_Brightness(unity));
            SysActivity.Pvr_setAPPScreen_Brightness(unity, 128);
            print("brightness, app window", unity.getWindow().getAttributes().screenBrightness);
            SysActivity.setScreenBrightnessLevel(70, 100);
            int[] level = SysActivity.getScreenBrightnessLevel();
            print("brightness, level", "set 70 -> left " + level[0] + ", right " + level[1]);

            SysActivity.Pvr_Reboot(unity);
            print("reboot", shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .getTimesRebooted() + " reboot(s)");
            SysActivity.Pvr_Sleep();
            print("sleep", "asleep " + power.asleep);
            SysActivity.Pvr_ShutDown();
            print("shutdown", "shut down " + power.shutDown);

            Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(proximity);
            SysActivity.initPsensor(unity);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(proximity).setValues(new float[]{5f}).setTimestamp(1).build());
            print("proximity, sensor", SysActivity.getPsensorState());
            SysActivity.unregisterListener();
            SystemProperties.set("pvr.sdk.config.33", "1");
            SysActivity.initPsensor(unity);
            app.sendBroadcast(new Intent("com.softwinner.vr.action.psensor_near"));
            idle(Duration.ZERO);
            print("proximity, broadcast near", SysActivity.getPsensorState());
            SysActivity.unregisterListener();
            SystemProperties.set("pvr.sdk.config.33", "0");

            boolean first = SysActivity.isLaunched(unity);
            print("launch flag", "first launch " + first + ", then " + SysActivity.isLaunched(unity));
            SystemProperties.set("pxr.service.6dof.restarted", "true"); // the headset restarts 6DoF tracking
            boolean reset = SysActivity.isHead6dofReset(unity);
            print("6DoF reset flag", "after a restart " + reset + ", then " + SysActivity.isHead6dofReset(unity)
                    + "; 6DoF service stopped " + SysActivity.isService6dofStopped(unity));

            PvrClient client = new PvrClient(unity);
            idle(Duration.ZERO);
            print("PvrClient display", client.getDisplayInfo());
            print("PvrClient lens", client.getLensInfo());
            print("PvrClient battery", client.getHmdBatteryInfo());
            print("PvrClient version", client.getVersionInfo());
            client.startVRMode();
            client.setTrackingMode(1);
            PvrClient.mManager.setPose(new float[]{0f, 0.38f, 0f, 0.92f}, new float[]{0f, 1.6f, 0f});
            print("PvrClient tracking", client.getTrackingDataExt(7));
            client.setParameter("fov", "101");
            print("PvrClient parameter", "fov = " + client.getParameter("fov", 0)
                    + ", hmd " + client.hmdIsExist() + ", VR mode " + PvrClient.mManager.vrMode);
            client.setPSensorStatus(1);
            print("PvrClient psensor", PvrClient.getPSensorStatus());
            for (int repeat = 0; repeat <= 10; repeat++) {
                PvrClient.mManager.clientStatus(PvrClient.PVR_CLIENT_STATUS_KEY_EVENT, new int[]{0, 1, repeat});
            }
            PvrClient.mManager.clientStatus(PvrClient.PVR_CLIENT_STATUS_KEY_EVENT, new int[]{0, 0, 0});
            idle(Duration.ZERO);
            print("PvrClient home key held", "orientation " + java.util.Arrays.toString(
                    client.getTrackingDataExt(8).orientation));
            unitySent();

            PvrClient.HmdBatteryCheckThread batteryWatch = new PvrClient.HmdBatteryCheckThread(unity);
            PvrClient.mManager.setBattery(4, 0);
            batteryWatch.start();
            Thread.sleep(4500);
            batteryWatch.setNeedQuit(true);
            print("HMD battery watch", "HMD battery at 4%");
            unitySent();

            ActivityManager.RunningTaskInfo dialog = new ActivityManager.RunningTaskInfo();
            dialog.topActivity = new ComponentName("com.google.android.packageinstaller",
                    "com.android.packageinstaller.permission.ui.GrantPermissionsActivity");
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(dialog));
            Object lock = new Object();
            PvrClient.CheckThread watch = new PvrClient.CheckThread(unity, lock);
            watch.start();
            Thread.sleep(500);
            idle(Duration.ZERO);
            Intent toast = shadowOf((android.app.Application) app).getNextStartedService();
            while (toast != null && !VRDataUtils.agentAction.equals(toast.getAction())) {
                toast = shadowOf((android.app.Application) app).getNextStartedService();
            }
            print("permission dialog watch and toast", toast + " " + (toast == null ? null : toast.getStringExtra("toast_flag"))
                    + ", app window brightness " + unity.getWindow().getAttributes().screenBrightness);
            watch.setNeedQuit(true);
            synchronized (lock) {
                lock.notifyAll();
            }

            SmsPhoneMonitor monitor = new SmsPhoneMonitor(unity);
            monitor.setMonitorListener(new SmsPhoneMonitor.onSmsPhoneStateCallback() {
                @Override
                public void onSmsReceived(JSONObject message) {
                    System.out.println("   callback: message " + message);
                }

                @Override
                public void onPhoneStateChanged(int state, String number, List<String> names) {
                    System.out.println("   callback: call state " + state + " from " + number + " " + names);
                }
            });
            Robolectric.setupContentProvider(PhoneProviders.class, "com.android.contacts");
            Robolectric.setupContentProvider(PhoneProviders.class, "mms");
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Dana Levi");
            contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+972 50-123-4567");
            app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 4).putExtra("scale", 100)
                    .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD));
            monitor.registeSmsPhoneReceiver();
            monitor.registePhoneStateListener();
            monitor.registeReciver();
            print("SMS/phone monitor", "SMS, MMS, call, phone battery, notification");
            app.sendBroadcast(new Intent(SmsPhoneMonitor.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", new Object[]{HeadsetHost.smsPdu("+972501234567", "See you at 5")}));
            ContentValues mms = new ContentValues();
            mms.put("address", "+972501234567");
            mms.put("date", 1700000000L);
            mms.put("read", 0);
            app.getContentResolver().insert(Telephony.Mms.CONTENT_URI, mms);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setCallState(TelephonyManager.CALL_STATE_RINGING, "+972501234567");
            idle(Duration.ofSeconds(5));
            app.sendBroadcast(new Intent(SmsPhoneMonitor.ACTION_NOTIFICATION_LOW_BATTERY)
                    .putExtra(SmsPhoneMonitor.KEY_NOTIFICATION_DATA, "Controller battery low"));
            unitySent();
            monitor.unregisteSmsPhoneReceiver();
            monitor.unRegistePhoneStateListener();
            monitor.unRegisteReceiver();

            VerifyTool.registerCallback(new NativeVerfyInterface() {
                @Override
                public void verifyCallback(int code) {
                    System.out.println("   callback: verify result " + code);
                }

                @Override
                public void bindSuccessCallback() {
                    System.out.println("   callback: verify service bound");
                }
            });
            VerifyTool tool = new VerifyTool(unity);
            print("app verification", "bind " + tool.bindVerifyService());
            idle(Duration.ZERO);
            VerifyTool.verifyAPP(unity, "5a189befeb3b33f7df101fbecffe4f98", "25ba00fbf9ea4e1f");
            idle(Duration.ofSeconds(1));
            unitySent();
            System.out.println("   verify service requests: " + verify.requests);
            tool.unbindVerifyService();
        }
    }
}
