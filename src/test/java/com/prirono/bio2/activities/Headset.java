package com.prirono.bio2.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirono.bio2.core.AppLocaleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in the sign-in tests: a Pico headset, its permissions and the main looper. */
public final class Headset {
    public static final String SERIAL = "PA7H10MGH4040001";

    private Headset() {}

    /** Robolectric's device as a Pico 4 with its serial and a battery; English unless a language is saved. */
    public static void pico() {
        ShadowBuild.setManufacturer("Pico");
        ShadowBuild.setBrand("Pico");
        ShadowBuild.setModel("Pico 4");
        ShadowBuild.setDevice("PICO4");
        ShadowBuild.setProduct("PICO4");
        ShadowBuild.setFingerprint("Pico/PICO4/PICO4:12/5.9.0/1:user/release-keys");
        ShadowSystemProperties.override("ro.serialno", SERIAL);
        keystore.AndroidKeyStoreProvider.install();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        if (!AppLocaleManager.hasSelectedLanguage(RuntimeEnvironment.getApplication()))
            AppLocaleManager.confirmFirstLanguage(RuntimeEnvironment.getApplication(), "en");
    }

    /** Plugs a USB sensor reader (a bulk IN serial interface) into the headset. */
    public static void usbReader() {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new Parcelable[]{data});
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B5, 0x0001, 0, 0, 0, "Reader",
                "BFA", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
    }

    /** The app's start: the launcher as the headset's app list opens it; returns what it starts. */
    public static Intent launch() {
        Activity launcher = Robolectric.buildActivity(PicoLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Starts sign-in with the intent and grants what it asks for, as the user would. */
    public static ActivityController<SignInActivity> signIn(Intent intent) {
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        return c.windowFocusChanged(true);
    }

    /** From the app's start to sign-in. */
    public static ActivityController<SignInActivity> signIn() {
        return signIn(launch());
    }

    /** Takes the started activities up to the first of this type; null when none is started yet. */
    public static Intent started(Class<?> type) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) return next;
        return null;
    }

    /** Runs the main looper (100 ms of its clock a step) until done, for up to 20 s. */
    public static void pump(BooleanSupplier done, String what) {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** The texts on the activity's window and its open dialogs. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /** Taps the shown view with this text on the activity or an open dialog. */
    public static void tap(Activity a, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        roots.add(a.getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, text);
            if (v != null) {
                v.performClick();
                return;
            }
        }
        fail("no \"" + text + "\" to tap in " + texts(a));
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).getText().length() == 0 && ((TextView) v).getHint() != null
                && text.contentEquals(((TextView) v).getHint()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
