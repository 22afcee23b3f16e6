import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemProperties;

import com.prilevik.IPvrManagerService;
import com.prilevik.PvrManager;
import com.prilevik.PvrManagerService;
import com.prilevik.tobservice.ToBServiceHelper;
import com.prilevik.tobservice.enums.PBS_PackageControlEnum;
import com.prilevik.tobservice.enums.PBS_SystemInfoEnum;
import com.prilevik.tobservice.service.ToBService;
import com.quasavex.hummingbirdsvc.HbDeviceInfo;
import com.quasavex.initserver.InitServerProvider;
import com.quasavex.initserver.jar.InitServer;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;
import com.quasavex.picovrlib.hummingbirdclient.UnityClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

/**
 * Calls the headset controller and service SDK the way Unity's scripts do, with the
 * stand-in services registered, and prints what comes back and what Unity is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerExample {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore.runClasses(ControllerExample.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void unity() {
        for (String[] m : UnityPlayer.messages()) System.out.println("  Unity <- " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
        UnityPlayer.clearMessages();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();

        System.out.println("PvrManager on pvr_manager");
        ShadowServiceManager.addBinderService("pvr_manager", IPvrManagerService.class, PvrManagerService.INSTANCE);
        PvrManager pvr = PvrManager.getInstance(activity);
        pvr.addPvrCallback(app.getPackageName(), b -> System.out.println("  callback: " + b.getString("eventType")
                + "=" + b.getString("eventMessage")), PvrManager.PVR_CALLBACK_TYPE_HMD);
        pvr.sendPvrMessage("vrmode", "on", PvrManager.PVR_CALLBACK_TYPE_HMD);
        pvr.sendPvrMessage("box", "ignored", PvrManager.PVR_CALLBACK_TYPE_BOX);
        pvr.setCurrentScreenBrightnessLevel(0, PvrManager.VR_BRIGHTNESS_LEVEL_UP);
        System.out.println("  brightness per eye: " + Arrays.toString(pvr.getScreenbBrightnessLevel()));
        System.out.println("  setSystemFeatures: " + pvr.setSystemFeatures(100, "pvr.sdk.syslaunched,true")
                + ", property pvr.sdk.syslaunched=" + SystemProperties.get("pvr.sdk.syslaunched"));
        System.out.println("  setLedStatus: " + pvr.setLedStatus(0xff0000, 1, 80, 3, 500)
                + ", headstrap: " + pvr.getHeadstrapStatus());
        pvr.removePvrCallback(app.getPackageName());

        System.out.println("ToBServiceHelper on the ToB service");
        ToBService tob = Robolectric.setupService(ToBService.class);
        tob.videos.put("/sdcard/movie.mp4", 120_000L);
        ComponentName tobName = new ComponentName("com.prilevik.tobservice", "com.prilevik.tobservice.service.ToBService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(tobName).setPackage(app.getPackageName()), tobName, tob.binder);
        ToBServiceHelper helper = ToBServiceHelper.getInstance();
        helper.setUnityObjectName("ToBManager");
        helper.bindTobService(activity);
        idle(0);
        System.out.println("  model " + helper.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.DEVICE_MODEL, 0)
                + ", battery " + helper.pbsStateGetDeviceInfo(PBS_SystemInfoEnum.BATTERY_LEVEL, 0));
        helper.pbsControlAPPManger(PBS_PackageControlEnum.INSTALL, "com.demo.app", 0, null);
        helper.pbsControlSetAutoConnectWIFI("clinic", "secret", 1, null);
        helper.pbsPlayerPrepare("/sdcard/movie.mp4");
        helper.pbsPlayerStart("/sdcard/movie.mp4");
        idle(3000);
        helper.pbsPlayerGetDuration("/sdcard/movie.mp4", null);
        helper.pbsPlayerGetCurProgress("/sdcard/movie.mp4", null);
        helper.pbsPlayerGetCurPlayState(null);
        helper.unBindTobService(activity);
        unity();

        System.out.println("hummingbird controller client");
        PackageInfo hbPackage = new PackageInfo();
        hbPackage.packageName = HbClientActivity.HB_SERVICE_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(hbPackage);
        HummingBirdControllerService hb = Robolectric.setupService(HummingBirdControllerService.class);
        hb.inRange.put("AA:BB:CC:DD:EE:01", -72);
        hb.inRange.put("AA:BB:CC:DD:EE:02", -48);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HbClientActivity.ACTION_HB_SERVICE).setPackage(HbClientActivity.HB_SERVICE_PACKAGE_NAME),
                new ComponentName(HbClientActivity.HB_SERVICE_PACKAGE_NAME, HbClientActivity.HB_SERVICE_CLASS_NAME), hb.binder);
        HbClientReceiver.startReceiver(activity, "HbController");
        HbClientActivity.setPlatformType(0);
        UnityClient.bindService(activity, 0);
        idle(0);
        System.out.println("  service existed: " + UnityClient.isServiceExisted(activity, 0)
                + ", platform ability sent: " + Arrays.toString(hb.platformAbility));
        HbClientActivity.scanHbDevice(true);
        hb.inRange.put("AA:BB:CC:DD:EE:01", -40);
        hb.inRange.put("AA:BB:CC:DD:EE:02", -52);
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (HbClientActivity.ACTION_AUTO_CONNECT_SERVICE.equals(started.getAction())) hb.onStartCommand(started, 0, 1);
        idle(5000);
        System.out.println("  connection state " + HbClientActivity.getHbConnectionState() + ", mac "
                + HbClientActivity.getConnectedDeviceMac() + ", type " + HbClientActivity.getControllerType()
                + ", SN " + HbClientActivity.getHummingBird2SN());
        hb.pose = new float[]{0.7071f, 0f, 0.7071f, 0f};
        hb.keys[2] = 1;
        System.out.println("  pose xyzw " + Arrays.toString(HbClientActivity.getHBSensorPose())
                + ", home pressed: " + (HbClientActivity.getHBKeyEventUnityExt()[2 * 5 + 1] == 1));
        hb.keys[2] = 0;
        System.out.println("  home clicked: " + (HbClientActivity.getHBKeyEventUnityExt()[2 * 5 + 4] == 1));
        // a quick steep swipe on the touchpad, (100, 100) to (120, 60), then the finger lifts
        int swipe = 0;
        for (int[] at : new int[][]{{100, 100}, {120, 60}, {0, 0}}) {
            hb.keys[0] = at[0];
            hb.keys[1] = at[1];
            swipe = HbClientActivity.getHBKeyEventUnityExt()[45];
        }
        System.out.println("  swipe code: " + swipe);
        HbClientActivity.setHbHandednessInSP(1);
        System.out.println("  handedness in prefs " + HbClientActivity.getHbHandednessInSP());
        File bin = File.createTempFile("hbfirmware", ".bin");
        try (FileWriter w = new FileWriter(bin)) {
            w.write("image");
        }
        HbClientActivity.setBinPath(bin.getPath(), false);
        System.out.println("  upgrade " + HbClientActivity.startUpgrade() + ", BLE version now "
                + HbClientActivity.getBLEVersion());
        HbClientActivity.disconnectHbController();
        idle(0);
        UnityClient.unbindService(activity, 0);
        HbClientReceiver.stopReceiver(activity);
        unity();

        System.out.println("CV controller feedback");
        CVControllerService cv = Robolectric.setupService(CVControllerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ControllerClient.ACTION_CV_SERVICE).setPackage(ControllerClient.CV_SERVICE_PACKAGE_NAME),
                new ComponentName(ControllerClient.CV_SERVICE_PACKAGE_NAME, CVControllerService.class.getName()), cv.binder);
        ControllerClient.unityObjectName = "CvController";
        UnityClient.bindService(activity, 2);
        idle(0);
        cv.connect(0, "PA1234", "11:22:33:44:55:66", "2.3.1");
        cv.move(0, 20, 128);
        System.out.println("  controller 0 state " + ControllerClient.getControllerConnectionState(0)
                + ", keys " + Arrays.toString(ControllerClient.msCVService.getControllerKeyEvent(0))
                + ", type " + HbClientActivity.getControllerType());
        cv.setMainController(0);
        cv.unbind(0);
        UnityClient.unbindService(activity, 2);
        unity();

        System.out.println("InitServer and HbDeviceInfo");
        InitServerProvider initserver = new InitServerProvider();
        ShadowContentResolver.registerProviderInternal(InitServerProvider.SN_AUTHORITY, initserver);
        ShadowContentResolver.registerProviderInternal(InitServerProvider.SETTING_AUTHORITY, initserver);
        initserver.settings.put("PMS", "https://pms.example.net");
        initserver.settings.put("CN-PUC", "https://puc.example.cn");
        ShadowSystemProperties.override("ro.serialno", "");
        InitServer.init(activity);
        System.out.println("  SN " + InitServer.getSNCode() + ", again " + InitServer.getSNCode());
        System.out.println("  CN PMS " + InitServer.GetUrlWithSuffix("CN", "PMS") + ", CN PUC "
                + InitServer.GetUrlWithSuffix("CN", "PUC"));
        for (HbDeviceInfo d : hb.scanned)
            System.out.println("  scanned " + d.getDeviceMacAddress() + " rssi " + d.getDeviceRssi()
                    + " over " + d.getScanCount() + " scans");
    }
}
