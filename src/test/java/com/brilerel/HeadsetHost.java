package com.brilerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.Display;

import com.brilerel.vrlib.HomeKeyReceiver;
import com.brilerel.vrlib.VRDataUtils;
import com.prilevik.IPvrManagerService;
import com.prilevik.PvrManagerService;
import com.prilevik.verify.VerifyService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import standin.PowerService;

/**
 * Robolectric playing the headset for the SDK code that Unity calls: its serial, the pvr_manager
 * and power services, the verify and toast agent apps, an HDMI second screen, and system
 * properties that the getprop stand-in (stubs/bin) reads.
 */
public final class HeadsetHost {
    public static final String SERIAL = "HS7A00123456";
    public static final String UNITY = "HeadsetManager";
    public final Application app = RuntimeEnvironment.getApplication();
    public final PowerService power = new PowerService();
    public final VerifyService verify = Robolectric.setupService(VerifyService.class);

    public HeadsetHost() {
        SystemProperties.get("ro.serialno");
        Properties props = new FileProperties();
        props.putAll(ReflectionHelpers.<Properties>getStaticField(ShadowSystemProperties.class, "buildProperties"));
        ReflectionHelpers.setStaticField(ShadowSystemProperties.class, "buildProperties", props);
        ShadowSystemProperties.override("ro.serialno", SERIAL);

        ShadowServiceManager.addBinderService("pvr_manager", IPvrManagerService.class, PvrManagerService.INSTANCE);
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, power.asInterface());

        PackageInfo verifyApp = new PackageInfo();
        verifyApp.packageName = VRDataUtils.VERIFY_SERVCIE_PKG;
        shadowOf(app.getPackageManager()).installPackage(verifyApp);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(VRDataUtils.VERIFY_SERVCIE_ACTION).setPackage(VRDataUtils.VERIFY_SERVCIE_PKG),
                new ComponentName(VRDataUtils.VERIFY_SERVCIE_PKG, VerifyService.class.getName()), verify.binder);

        ComponentName agent = new ComponentName(VRDataUtils.agentPackageName, VRDataUtils.agentClassName);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(agent);
        shadowOf(app.getPackageManager()).addIntentFilterForService(agent, new IntentFilter(VRDataUtils.agentAction));

        int hdmi = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, hdmi), ClassParameter.from(Consumer.class, (Consumer<DisplayConfig>) c -> {
                    c.name = "HDMI Screen";
                    c.type = Display.TYPE_EXTERNAL;
                    c.flags = Display.FLAG_PRESENTATION;
                }));
    }

    /** Unity starts its player activity and names its SDK object; nothing has been sent to it yet. */
    public UnityPlayerNativeActivityPico startUnity() {
        UnityPlayerNativeActivityPico unity = Robolectric.buildActivity(UnityPlayerNativeActivityPico.class).setup().get();
        HomeKeyReceiver.Pvr_StartReceiver(unity, UNITY);
        UnityPlayer.clearMessages();
        return unity;
    }

    /** The messages Unity was sent, each "object.method(arg)", once the main thread is idle. */
    public static List<String> unitySent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (String[] m : UnityPlayer.messages()) sent.add(m[0] + "." + m[1] + "(" + m[2] + ")");
        return sent;
    }

    /** A GSM SMS-DELIVER PDU from a number, with a 7-bit text. */
    public static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0);
        out.write(0x04);
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0);
        out.write(0);
        out.write(new byte[]{0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        out.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc);
        return out.toByteArray();
    }

    /** System properties written through to the file that getprop reads. */
    private static final class FileProperties extends Properties {
        @Override
        public synchronized Object setProperty(String key, String value) {
            Object old = super.setProperty(key, value);
            write();
            return old;
        }

        @Override
        public synchronized Object remove(Object key) {
            Object old = super.remove(key);
            write();
            return old;
        }

        private void write() {
            File file = new File("target/device.prop");
            try (Writer out = new FileWriter(file)) {
                for (String key : stringPropertyNames()) out.write(key + "=" + getProperty(key) + "\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
