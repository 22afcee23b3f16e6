package com.prirono.bio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirono.bio2.activities.PicoLauncherActivity;
import com.prirono.bio2.activities.QuasaVexActivity;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.core.PicoRestartCoordinator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start: starts the replacement server and runs the app in Robolectric as a Pico headset runs
 * it (core.App, then the launcher, then each activity started), printing each screen's texts.
 * -Dtaps="A|B" names texts the user taps, in order: a view's text or an options menu item's title;
 * "Hint=text" types into a field, "Date=YYYY/MM/DD" sets a date picker, "<Name> key" presses a
 * headset key (KEYCODE_<NAME>, "Home key" the Home key), "Wait N s" lets N seconds pass and
 * "USB reader" plugs the bound sensor in by USB.
 * The device keeps its storage in target/start-device between runs. The host also plays the
 * headset's OS (services in their processes, jobs, the media decoder, the web engine), its
 * accelerometer and microphone, the bound sensor (BLE, or USB once plugged in) and the Unity scene.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("javax.net.ssl.trustStore", new File("target/stub-truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        server.Store store = server.StubServer.start().store;
        for (org.junit.runner.notification.Failure f : JUnitCore.runClasses(Headset.class).getFailures())
            System.out.println(f.getTrace());
        for (server.Store.Session s : store.sessions.values()) {
            Map<Integer, List<byte[]>> stream = store.stream.getOrDefault(s.number, Map.of());
            System.out.println("server: " + s.kind + " session " + s.number + ", stream packets "
                    + stream.values().stream().mapToInt(List::size).sum() + " (session events "
                    + stream.getOrDefault(1, List.of()).size() + ", BVP " + stream.getOrDefault(3, List.of()).size()
                    + "), telemetry packets " + s.telemetryPackets.size() + ", review "
                    + (s.review == null ? "none" : s.review.get("endReason"))
                    + (s.sensorSerial == null ? "" : ", sensor " + s.sensorSerial));
            if (s.kind.equals("kinesiology"))
                System.out.println("server: kinesiology rows (run/window) " + s.rows.stream().map(r -> r.get("run") + "/" + r.get("window")).collect(Collectors.joining(" "))
                        + (s.rows.isEmpty() ? "" : ", text \"" + s.rows.get(0).get("text") + "\", rate " + s.rows.get(0).get("rate")) + "; voice uploads "
                        + store.uploads.stream().filter(u -> String.valueOf(u.get("filename")).startsWith(s.patient + "_" + s.number + "_"))
                        .map(u -> u.get("filename") + " (" + ((byte[]) u.get("data")).length + " bytes)").collect(Collectors.joining(", ")));
        }
        System.exit(0);
    }

    /**
     * The web engine: loadUrl and postUrl fetch the page (http(s), file:///android_asset) and show it,
     * calling the page's WebViewClient as a device does; a tapped link goes through the client. Pages
     * are laid out as blocks (headings, paragraphs, list items) of 24 dp lines of 9 dp characters.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        @RealObject WebView web;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            pushEntryToHistory(url);
            show(url, body);
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            pushEntryToHistory(url);
            show(url, null);
        }

        @Implementation
        protected void goBack() {
            if (!canGoBack()) return;
            super.goBack();
            show(getOriginalUrl(), null);
        }

        /** A tapped link loads unless the page's client takes it. */
        void follow(String url) {
            if (getWebViewClient() == null || !getWebViewClient().shouldOverrideUrlLoading(web, request(url))) web.loadUrl(url);
        }

        void show(String url, byte[] body) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (wasDestroyCalled()) return;
                WebViewClient client = getWebViewClient() == null ? new WebViewClient() : getWebViewClient();
                client.onPageStarted(web, url, null);
                String page = "";
                try {
                    if (url.startsWith("file:///android_asset/"))
                        page = new String(web.getContext().getAssets().open(url.substring(22)).readAllBytes(), StandardCharsets.UTF_8);
                    else if (!url.startsWith("about:")) {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        if (body != null) {
                            c.setDoOutput(true);
                            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            c.getOutputStream().write(body);
                        }
                        int status = c.getResponseCode();
                        page = new String((status < 400 ? c.getInputStream() : java.util.Objects.requireNonNullElse(c.getErrorStream(),
                                InputStream.nullInputStream())).readAllBytes(), StandardCharsets.UTF_8);
                        if (status >= 400) client.onReceivedHttpError(web, request(url), new WebResourceResponse("text/html", "utf-8",
                                status, c.getResponseMessage(), Map.of(), new java.io.ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
                    }
                } catch (IOException e) {
                    page = "net::ERR " + e;
                    client.onReceivedError(web, request(url), new WebResourceError() {
                        public int getErrorCode() {
                            return e instanceof java.net.UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                                    : e instanceof java.io.FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_CONNECT;
                        }

                        public CharSequence getDescription() {
                            return e.toString();
                        }
                    });
                }
                web.scrollTo(0, 0);
                loadDataWithBaseURL(url, page, "text/html", "utf-8", url);
                client.onPageFinished(web, url);
            });
        }

        static WebResourceRequest request(String url) {
            return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getUrl" -> Uri.parse(url);
                        case "isForMainFrame", "hasGesture" -> true;
                        case "isRedirect" -> false;
                        case "getMethod" -> "GET";
                        case "getRequestHeaders" -> Map.of();
                        default -> url;
                    });
        }

        /** The shown page's blocks of text. */
        List<String> blocks() {
            List<String> out = new ArrayList<>();
            if (getLastLoadDataWithBaseURL() != null)
                for (String b : getLastLoadDataWithBaseURL().data.replaceAll("(?is)<head>.*</head>|<(script|style)\\b.*?</\\1>", "")
                        .split("(?i)<(/?(p|h\\d|li|div|tr|ul|ol|table|body)\\b[^>]*|br\\s*/?)>"))
                    if (!(b = b.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()).isEmpty()) out.add(b);
            return out;
        }

        /** The address of the shown page's link whose text is found (null: none). */
        String link(Predicate<TextView> find) {
            if (getLastLoadDataWithBaseURL() != null)
                for (java.util.regex.Matcher a = java.util.regex.Pattern.compile("(?is)<a\\s[^>]*href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>")
                        .matcher(getLastLoadDataWithBaseURL().data); a.find(); ) {
                    TextView text = new TextView(web.getContext());
                    text.setText(a.group(2).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
                    if (find.test(text)) return java.net.URI.create(getLastLoadDataWithBaseURL().baseUrl).resolve(a.group(1)).toString();
                }
            return null;
        }

        /** The engine measures the view as laid out, and the page's height and scroll as its blocks'. */
        int height(String block) {
            float dp = web.getResources().getDisplayMetrics().density;
            return (int) (24 * dp) * (1 + (int) (block.length() * 9 * dp) / Math.max(1, web.getMeasuredWidth()));
        }

        /** What shows: the blocks in the view's scrolled window. */
        List<String> shown() {
            List<String> out = new ArrayList<>();
            int top = 0;
            for (String b : blocks()) {
                if (web.getMeasuredHeight() == 0 || top + height(b) > web.getScrollY() && top < web.getScrollY() + web.getMeasuredHeight()) out.add(b);
                top += height(b);
            }
            return out;
        }

        @Implementation
        protected void onMeasure(int width, int height) {
            ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(width)),
                    ReflectionHelpers.ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
        }

        @Implementation
        protected int computeVerticalScrollRange() {
            return blocks().stream().mapToInt(this::height).sum();
        }

        @Implementation
        protected int computeVerticalScrollOffset() {
            return web.getScrollY();
        }

        @Implementation
        protected int computeVerticalScrollExtent() {
            return web.getMeasuredHeight();
        }
    }

    /** The compositor: a SurfaceView has its surface. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A VideoView is a SurfaceView with the same surface. */
    @Implements(VideoView.class)
    public static class ShownVideoView extends ShownSurfaceView {
    }

    /** The headset's accelerometer: a registered listener gets head-movement samples at the period it asked for. */
    @Implements(SensorManager.class)
    public static class HeadMotion extends ShadowSensorManager {
        static final Map<SensorEventListener, Runnable> beats = new HashMap<>();

        @Implementation
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int periodUs) {
            boolean registered = super.registerListener(listener, sensor, periodUs);
            if (!registered || sensor == null || sensor.getType() != Sensor.TYPE_ACCELEROMETER) return registered;
            Handler main = new Handler(Looper.getMainLooper());
            long ms = Math.max(1, (periodUs <= 3 ? new int[]{5000, 20000, 66667, 200000}[periodUs] : periodUs) / 1000);
            beats.put(listener, new Runnable() {
                public void run() {
                    if (!hasListener(listener, sensor) || beats.get(listener) != this) return;
                    double t = SystemClock.uptimeMillis() / 1000.0;
                    listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                            .setValues(new float[]{(float) (0.4 * Math.sin(2.1 * t)), (float) (9.75 + 0.15 * Math.sin(1.3 * t)), (float) (0.6 * Math.sin(0.9 * t + 1))}).build());
                    main.postDelayed(this, ms);
                }
            });
            main.postDelayed(beats.get(listener), ms);
            return true;
        }
    }

    /** The USB reader's bulk IN endpoint: a request the app sets up on it reads the sensor's recording. */
    @Implements(UsbRequest.class)
    public static class UsbReading extends ShadowUsbRequest {
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            if (!super.initialize(connection, endpoint)) return false;
            int pid = Process.myPid();
            new Thread(() -> {
                try {
                    Headset.send(Headset.recording(RuntimeEnvironment.getApplication()), pid, () -> true,
                            shadowOf(connection)::writeIncomingData);
                } catch (Exception closed) {
                    // the app closed its request
                }
            }, "USB reader").start();
            return true;
        }
    }

    /** The microphone: a started recorder's stop writes its output, an MPEG-4 file of AAC silence (8 kHz mono) as long as it recorded. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        long started;

        @Implementation
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            boolean recording = getState() == STATE_RECORDING;
            super.stop();
            if (!recording) return;
            int frames = (int) ((SystemClock.uptimeMillis() - started) * 8 / 1024);
            ByteArrayOutputStream silence = new ByteArrayOutputStream();
            for (int i = 0; i < frames; i++) silence.writeBytes(new byte[]{1, 0x40, 0x20, 7});
            byte[] unit = ByteBuffer.allocate(36).putInt(0, 0x10000).putInt(16, 0x10000).putInt(32, 0x40000000).array();
            byte[] esds = {3, 25, 0, 0, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x15, (byte) 0x88, 6, 1, 2};
            byte[] ftyp = box("ftyp", "M4A ", 0, "M4A mp42isom");
            byte[] moov = box("moov", box("mvhd", 0, 0, 0, 8000, frames * 1024, 0x10000, 0x1000000, 0, 0, unit, new byte[24], 2),
                    box("trak", box("tkhd", 7, 0, 0, 1, 0, frames * 1024, 0, 0, 0, 0x1000000, unit, 0, 0),
                            box("mdia", box("mdhd", 0, 0, 0, 8000, frames * 1024, 0x55c40000), box("hdlr", 0, 0, "soun", 0, 0, 0, "SoundHandler\0"),
                                    box("minf", box("smhd", 0, 0), box("dinf", box("dref", 0, 1, box("url ", 1))),
                                            box("stbl", box("stsd", 0, 1, box("mp4a", 0, 1, 0, 0, 0x10010, 0, 8000 << 16, box("esds", 0, esds))),
                                                    box("stts", 0, 1, frames, 1024), box("stsc", 0, 1, 1, frames, 1), box("stsz", 0, 4, frames),
                                                    box("stco", 0, 1, ftyp.length + 8))))));
            try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath()) : new FileOutputStream(getOutputFileDescriptor())) {
                out.write(ftyp);
                out.write(box("mdat", silence.toByteArray()));
                out.write(moov);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** An MPEG-4 box: its size and type, then its parts (ints as 4 bytes, texts, bytes, boxes). */
        static byte[] box(String type, Object... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
            for (Object p : parts)
                out.writeBytes(p instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) p).array()
                        : p instanceof String ? ((String) p).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) p);
            return ByteBuffer.allocate(4 + out.size()).putInt(4 + out.size()).put(out.toByteArray()).array();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @Config(shadows = {PostingWebView.class, ShownSurfaceView.class, ShownVideoView.class, HeadMotion.class, Microphone.class, UsbReading.class})
    public static class Headset {
        static final String SENSOR = "00:11:22:33:44:55";
        final Path saved = new File("target/start-device").getAbsoluteFile().toPath();
        final List<ActivityController<? extends Activity>> tasks = new ArrayList<>();
        final Set<ShadowActivity.PermissionsRequest> granted = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        final List<String> toasts = new ArrayList<>();
        int shownToasts;
        Activity printed;
        /** The OS's part: the app's pid, other processes by name, running services, every context's jobs. */
        int appPid = 4000;
        final Map<String, Integer> pids = new HashMap<>();
        final Map<String, String> processes = new HashMap<>();
        final Map<String, Service> services = new LinkedHashMap<>();
        final List<Context> contexts = new ArrayList<>();
        final Map<JobInfo, Long> due = new HashMap<>();
        final Set<BluetoothGatt> connected = new HashSet<>();
        int starts;
        QuasaVexActivity scene;
        long telemetry;
        long waitUntil;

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
            ShadowProcess.setPid(appPid);
            // Windows start in touch mode, as the controller's ray points and clicks.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
            // The media decoder: a source that can be read plays (1 s), one that can't fails. A file
            // descriptor's source is the file it has open.
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                sun.misc.Unsafe unsafe = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
                try {
                    return Files.readSymbolicLink(Path.of("/proc/self/fd/"
                            + unsafe.getInt(fd, unsafe.objectFieldOffset(java.io.FileDescriptor.class.getDeclaredField("fd"))))).toString();
                } catch (Exception e) {
                    return fd.toString();
                }
            });
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                String at = ReflectionHelpers.getField(source, "dataSource");
                System.out.println("   media: " + at);
                try (InputStream in = at.matches("https?:.*") ? new URL(at).openStream()
                        : at.startsWith("/") ? new FileInputStream(at) : InputStream.nullInputStream()) {
                    in.read();
                    return new ShadowMediaPlayer.MediaInfo();
                } catch (IOException unreadable) {
                    return Headset.<RuntimeException>fail(unreadable);
                }
            });
            Application app = RuntimeEnvironment.getApplication();
            contexts.add(app);
            for (ServiceInfo s : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
                processes.put(s.name, s.processName);
            BluetoothAdapter.getDefaultAdapter().enable();
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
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
                if (!tasks.isEmpty() && (!shown.isFinishing() || shown != printed)) print(shown);
                next = shadowOf(app).getNextStartedActivity();
                if (next != null || tasks.isEmpty()) continue;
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
            contexts.add(top().get());
        }

        /** Unreadable media fail as on a device: setDataSource throws the IOException. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> ShadowMediaPlayer.MediaInfo fail(Throwable e) throws T {
            throw (T) e;
        }

        int pid(String service) {
            String process = processes.get(service);
            return process.equals("com.prirono.bio2") ? appPid : pids.computeIfAbsent(process, p -> 5000 + pids.size());
        }

        /** What the headset's OS, the sensor and the Unity scene do while a screen is shown. */
        void host(Application app) throws Exception {
            for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; )
                if (stop.getComponent() != null && services.containsKey(stop.getComponent().getClassName()))
                    services.remove(stop.getComponent().getClassName()).onDestroy();
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                String name = start.getComponent() == null ? "" : start.getComponent().getClassName();
                if (!processes.containsKey(name)) continue;
                ShadowProcess.setPid(pid(name));
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).get());
                    contexts.add(services.get(name));
                    services.get(name).onCreate();
                }
                services.get(name).onStartCommand(start, 0, ++starts);
                ShadowProcess.setPid(appPid);
            }
            for (Service s : new ArrayList<>(services.values()))
                if (shadowOf(s).isStoppedBySelf()) {
                    services.values().remove(s);
                    s.onDestroy();
                }
            for (Context c : new ArrayList<>(contexts)) {
                JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                for (JobInfo job : scheduler.getAllPendingJobs())
                    if (due.computeIfAbsent(job, j -> SystemClock.elapsedRealtime() + j.getMinLatencyMillis())
                            <= SystemClock.elapsedRealtime()) runJob(scheduler, job);
            }
            if (ShadowProcess.wasKilled(appPid)) {
                // A killed process's activities and services end with no callbacks; a new one starts
                // with its restart request clear.
                tasks.clear();
                services.keySet().removeIf(name -> pid(name) == appPid);
                ReflectionHelpers.<AtomicBoolean>getStaticField(PicoRestartCoordinator.class, "requested").set(false);
                ShadowProcess.setPid(++appPid);
                return;
            }
            // The bound sensor advertises: every running scan finds it. It answers a GATT connect.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice sensor = adapter.getRemoteDevice(SENSOR);
            shadowOf(sensor).setName("PriroNo-" + PicoDeviceBinding.load(app).sensorSerial);
            for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(sensor, null, -50, SystemClock.elapsedRealtimeNanos()));
            for (BluetoothGatt gatt : shadowOf(sensor).getBluetoothGatts())
                if (connected.add(gatt)) {
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                    byte[] recording = recording(app);
                    int pid = appPid;
                    BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(java.util.UUID.randomUUID(),
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    new Thread(() -> {
                        try {
                            // 20-byte notifications
                            send(recording, pid, () -> !shadowOf(gatt).isClosed(), packet -> {
                                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, Arrays.copyOf(packet, 20));
                                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, Arrays.copyOfRange(packet, 20, 40));
                            });
                        } catch (InterruptedException ignored) {
                        }
                    }, "Sensor").start();
                }
            // The Unity scene: telemetry, its first movie frame, the review target, then the review when asked.
            Activity a = tasks.isEmpty() ? null : top().get();
            if (a instanceof QuasaVexActivity && a != scene) {
                scene = (QuasaVexActivity) a;
                telemetry = scene.openPicoTelemetry();
                scene.movieFirstFrame();
                scene.registerTrainingReviewTarget("OnTrainingReview");
            }
            if (a != scene || scene == null) return;
            if (scene.isPicoTelemetryRunning(telemetry))
                scene.submitPicoTelemetry(telemetry, new byte[15 * 56], SystemClock.elapsedRealtimeNanos() / 1000, 15, "{\"fps\":72}");
            if (scene.isTrainingReviewRequested() && a.findViewById(android.R.id.summary) == null) {
                JSONObject review = new JSONObject(scene.beginTrainingReview());
                TextView summary = new TextView(a);
                summary.setId(android.R.id.summary);
                summary.setText(review.getString("title") + ": " + review.getString("scoreLabel") + " "
                        + (review.getInt("score") < 0 ? review.getString("noScore") : review.getInt("score") + " / 100"));
                Button done = new Button(a);
                done.setText(review.getString("done"));
                done.setOnClickListener(v -> scene.completeVrExit());
                LinearLayout page = new LinearLayout(a);
                page.addView(summary);
                page.addView(done);
                a.addContentView(page, new ViewGroup.LayoutParams(-1, -1));
            }
        }

        /** Runs a due job in its service's process as JobScheduler does, rescheduling it when it asks. */
        void runJob(JobScheduler scheduler, JobInfo job) throws Exception {
            scheduler.cancel(job.getId());
            ShadowProcess.setPid(pid(job.getService().getClassName()));
            JobService service = (JobService) Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            if (service.onStartJob(null))
                for (int i = 0; i < 400 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(25);
            service.onDestroy();
            ShadowProcess.setPid(appPid);
            if (shadowOf(service).getIsRescheduleNeeded()) {
                scheduler.schedule(job);
                due.put(job, SystemClock.elapsedRealtime() + job.getInitialBackoffMillis());
            }
        }

        /** The sensor's recording, its 40-byte packets carrying the bound serial (big-endian at 3-4) as the sensor sends it. */
        static byte[] recording(Context app) throws IOException {
            byte[] recording = app.getAssets().open("demo_com5.bin").readAllBytes();
            String serial = PicoDeviceBinding.load(app).sensorSerial;
            int number = serial.matches("\\d{1,5}") ? Integer.parseInt(serial) : 0x10000;
            for (int at = 0; number < 0x10000 && at + 40 <= recording.length; at += 40) {
                recording[at + 3] = (byte) (number >> 8);
                recording[at + 4] = (byte) number;
            }
            return recording;
        }

        /** The sensor sends the recording, 40-byte packets at 60 a second, while it is connected and the app's process lives. */
        static void send(byte[] recording, int appPid, BooleanSupplier connected, Consumer<byte[]> packet) throws InterruptedException {
            long start = System.nanoTime();
            for (int at = 0; at + 40 <= recording.length && connected.getAsBoolean() && !ShadowProcess.wasKilled(appPid); at += 40) {
                long wait = start + at / 40 * 16_666_000L - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L);
                packet.accept(Arrays.copyOfRange(recording, at, at + 40));
            }
        }

        /** Runs the main looper in step with the clock until the screen stays the same for 3 s (30 s at most) and a Wait is over. */
        void settle(Application app) throws Exception {
            String last = "";
            for (int i = 0, still = 0; i < 120 && still < 12 || System.currentTimeMillis() < waitUntil; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(250);
                host(app);
                if (tasks.isEmpty() && shadowOf(app).peekNextStartedActivity() != null) return;
                if (tasks.isEmpty()) continue;
                Activity a = top().get();
                ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
                if (asked != null && granted.add(asked)) {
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
                // Counting numbers (a countdown, live values) don't keep a screen from settling.
                String now = String.join("|", texts(a)).replaceAll("\\d", "");
                if (!last.isEmpty() && !now.equals(last) && System.currentTimeMillis() < waitUntil) print(a);
                still = now.equals(last) ? still + 1 : 0;
                last = now;
            }
        }

        List<View> roots(Activity a) {
            List<View> roots = new ArrayList<>();
            roots.add(a.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context owner = d.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
                if (d.isShowing() && (owner == a || !(owner instanceof Activity))) roots.add(d.getWindow().getDecorView());
            }
            return roots;
        }

        List<String> texts(Activity a) {
            List<String> out = new ArrayList<>();
            for (View root : roots(a)) collect(root, out, null);
            List<String> items = new ArrayList<>();
            Menu menu = menu(a);
            for (int i = 0; i < menu.size(); i++)
                items.add(menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
            if (!items.isEmpty()) out.add("menu: " + String.join(" | ", items));
            return out;
        }

        /** The options menu as the action bar shows it: created and prepared by the activity and its fragments. */
        static Menu menu(Activity a) {
            Menu menu = new RoboMenu(a);
            if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            return menu;
        }

        static View collect(View v, List<String> out, Predicate<TextView> find) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String text = t.getText().length() > 0 ? t.getText().toString()
                        : t.getHint() != null ? "[" + t.getHint() + "]" : "";
                if (find != null && find.test(t)) return v;
                if (out != null && !text.isEmpty()) out.add(text);
            }
            PostingWebView page = v instanceof WebView ? Shadow.extract(v) : null;
            if (page != null && find != null && page.link(find) != null) return v;
            if (out != null && page != null) out.addAll(page.shown());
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
            if (text.equals("USB reader")) {
                // The bound sensor on a USB serial link: a CDC data interface with a bulk IN endpoint, permission granted.
                System.out.println("-> plug in the USB reader");
                UsbInterface serial = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
                serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
                UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
                config.setInterfaces(new Parcelable[]{serial});
                String name = PicoDeviceBinding.load(a).sensorSerial;
                UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "PriroNo",
                        "PriroNo-" + name, "1.0", new UsbConfiguration[]{config}, name, false, false, false, false, false)
                        .build(new IUsbSerialReader.Default());
                shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
                a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
                return true;
            }
            if (text.matches("Wait \\d+ s")) {
                System.out.println("-> " + text);
                waitUntil = System.currentTimeMillis() + 1000L * Integer.parseInt(text.replaceAll("\\D", ""));
                return true;
            }
            if (text.endsWith(" key")) {
                System.out.println("-> " + text);
                if (text.equals("Home key"))
                    a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
                else for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString(
                            "KEYCODE_" + text.substring(0, text.length() - 4).toUpperCase())));
                return true;
            }
            String[] typed = text.split("=", 2);
            Predicate<TextView> find = text.indexOf('=') > 0
                    ? t -> t instanceof EditText && typed[0].contentEquals(String.valueOf(t.getHint()))
                    : t -> text.contentEquals(t.getText()) || t.getText().length() == 0 && t.getHint() != null
                            && text.contentEquals(t.getHint());
            for (View root : roots(a)) {
                DatePicker picker = typed[0].equals("Date") ? (DatePicker) find(root, DatePicker.class) : null;
                if (picker != null) {
                    String[] ymd = typed[1].split("/");
                    System.out.println("-> set date " + typed[1]);
                    picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                    return true;
                }
                View v = collect(root, null, find);
                if (v != null && text.indexOf('=') > 0) {
                    System.out.println("-> type \"" + typed[1] + "\" into \"" + typed[0] + "\"");
                    v.requestFocus();
                    ((TextView) v).setText(typed[1]);
                    return true;
                }
                if (v != null) {
                    System.out.println("-> tap \"" + text + "\"");
                    if (v instanceof WebView) {
                        ((PostingWebView) Shadow.extract(v)).follow(((PostingWebView) Shadow.extract(v)).link(find));
                        return true;
                    }
                    View row = v;
                    while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView) && !row.hasOnClickListeners())
                        row = (View) row.getParent();
                    if (row.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) row.getParent();
                        int position = list.getPositionForView(row);
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    } else v.performClick();
                    return true;
                }
            }
            Menu menu = menu(a);
            for (int i = 0; i < menu.size(); i++)
                if (text.contentEquals(menu.getItem(i).getTitle())) {
                    System.out.println("-> menu \"" + text + "\"" + (menu.getItem(i).isEnabled() ? "" : " is disabled"));
                    if (menu.getItem(i).isEnabled()) a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                    return true;
                }
            System.out.println("-> no \"" + text + "\" to tap");
            return false;
        }

        static View find(View v, Class<?> type) {
            if (type.isInstance(v)) return v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = find(((ViewGroup) v).getChildAt(i), type);
                    if (found != null) return found;
                }
            return null;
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
