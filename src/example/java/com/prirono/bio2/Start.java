package com.prirono.bio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.prirono.bio2.activities.PicoLauncherActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start: starts the replacement server and runs the app in Robolectric as a Pico headset runs
 * it (core.App, then the launcher, then each activity started), printing each screen's texts.
 * -Dtaps="A|B" names texts the user taps, in order. The device keeps its storage in
 * target/start-device between runs.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("javax.net.ssl.trustStore", new File("target/stub-truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        server.StubServer.start();
        for (org.junit.runner.notification.Failure f : JUnitCore.runClasses(Headset.class).getFailures())
            System.out.println(f.getTrace());
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Headset {
        final Path saved = new File("target/start-device").getAbsoluteFile().toPath();
        final List<ActivityController<? extends Activity>> tasks = new ArrayList<>();
        ShadowActivity.PermissionsRequest granted;
        final List<String> toasts = new ArrayList<>();
        int shownToasts;
        Activity printed;

        @Test
        public void run() throws Exception {
            Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.prirono.bio2-dataDir");
            copy(saved, data);
            ShadowBuild.setManufacturer("Pico");
            ShadowBuild.setBrand("Pico");
            ShadowBuild.setModel("Pico 4");
            ShadowBuild.setDevice("PICO4");
            ShadowBuild.setProduct("PICO4");
            ShadowBuild.setFingerprint("Pico/PICO4/PICO4:12/5.9.0/1:user/release-keys");
            ShadowSystemProperties.override("ro.serialno", "PA7H10MGH4040001");
            keystore.AndroidKeyStoreProvider.install();
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter.getDefaultAdapter().enable();
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, PicoLauncherActivity.class);
            String[] taps = System.getProperty("taps", "").isEmpty() ? new String[0]
                    : System.getProperty("taps").split("\\|");
            int tap = 0;
            while (true) {
                if (next != null) open(next);
                if (tasks.isEmpty()) break;
                Activity shown = top().get();
                settle(app);
                if (!shown.isFinishing() || shown != printed) print(shown);
                next = shadowOf(app).getNextStartedActivity();
                if (next != null) continue;
                if (shown.isFinishing()) {
                    tasks.remove(tasks.size() - 1).pause().stop().destroy();
                    if (!tasks.isEmpty()) top().restart().resume().windowFocusChanged(true);
                    continue;
                }
                if (tap >= taps.length || !tap(shown, taps[tap++])) break;
            }
            copy(data, saved);
        }

        ActivityController<? extends Activity> top() {
            return tasks.get(tasks.size() - 1);
        }

        void open(Intent intent) throws Exception {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (Exception outside) {
                System.out.println("== (outside the app) " + intent);
                return;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (int i = 0; i < tasks.size(); i++)
                    if (tasks.get(i).get().getClass() == type) {
                        while (tasks.size() > i + 1) tasks.remove(tasks.size() - 1).pause().stop().destroy();
                        tasks.get(i).newIntent(intent).restart().resume().windowFocusChanged(true);
                        return;
                    }
            if (!tasks.isEmpty()) {
                boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = tasks.get(i);
                    if (i == tasks.size() - 1) c.pause().stop();
                    if (clear || c.get().isFinishing()) tasks.remove(i).destroy();
                }
            }
            tasks.add(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        }

        /** Runs the main looper in step with the clock until the screen stays the same for 3 s. */
        void settle(Application app) throws Exception {
            String last = "";
            for (int i = 0, still = 0; i < 120 && still < 12; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(250);
                Activity a = top().get();
                ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
                if (asked != null && asked != granted) {
                    granted = asked;
                    System.out.println("-> grant " + String.join(", ", asked.requestedPermissions));
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
                if (ShadowToast.shownToastCount() > shownToasts) {
                    shownToasts = ShadowToast.shownToastCount();
                    toasts.add("   toast: " + ShadowToast.getTextOfLatestToast());
                }
                Intent started = shadowOf(app).peekNextStartedActivity();
                if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()))
                    shadowOf(app).getNextStartedActivity();
                else if (started != null || a.isFinishing()) return;
                String now = String.join("|", texts(a));
                still = now.equals(last) ? still + 1 : 0;
                last = now;
            }
        }

        List<View> roots(Activity a) {
            List<View> roots = new ArrayList<>();
            roots.add(a.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing()) roots.add(d.getWindow().getDecorView());
            return roots;
        }

        List<String> texts(Activity a) {
            List<String> out = new ArrayList<>();
            for (View root : roots(a)) collect(root, out, null);
            return out;
        }

        static View collect(View v, List<String> out, String find) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String text = t.getText().length() > 0 ? t.getText().toString()
                        : t.getHint() != null ? "[" + t.getHint() + "]" : "";
                if (find != null && (find.contentEquals(t.getText()) || t.getText().length() == 0
                        && t.getHint() != null && find.contentEquals(t.getHint()))) return v;
                if (out != null && !text.isEmpty()) out.add(text);
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = collect(((ViewGroup) v).getChildAt(i), out, find);
                    if (found != null) return found;
                }
            return null;
        }

        void print(Activity a) {
            printed = a;
            System.out.println("== " + a.getClass().getName());
            for (String text : texts(a)) System.out.println("   " + text.replace('\n', ' '));
            toasts.forEach(System.out::println);
            toasts.clear();
        }

        boolean tap(Activity a, String text) {
            for (View root : roots(a)) {
                View v = collect(root, null, text);
                if (v != null) {
                    System.out.println("-> tap \"" + text + "\"");
                    if (v.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int row = list.getPositionForView(v);
                        return list.performItemClick(v, row, list.getItemIdAtPosition(row));
                    }
                    return v.performClick();
                }
            }
            System.out.println("-> no \"" + text + "\" to tap");
            return false;
        }

        static void copy(Path from, Path to) throws Exception {
            if (!Files.isDirectory(from)) return;
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
