package com.cyvarel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvarel.loginpaysdk.LPConfigure;
import com.cyvarel.loginpaysdk.config.AppConfig;
import com.cyvarel.usercenter.UserCenterSdkService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import sdkserver.AccountServer;
import sdkserver.AchievementServer;
import sdkserver.PayServer;

/**
 * The host's part for the account, pay and achievement SDK in Robolectric: its servers, the headset's
 * account app, the user's browser and the wait for answers.
 */
public final class AccountHost {
    public AccountServer account;
    public PayServer pay;
    public AchievementServer achievements;

    public static AccountHost start() throws IOException {
        AccountHost host = new AccountHost();
        host.account = new AccountServer();
        host.pay = new PayServer();
        host.achievements = new AchievementServer(host.account);
        host.account.addUser("alice", "alice-pass", "Alice");
        host.achievements.define("first_session", AchievementServer.SIMPLE, 0);
        host.achievements.define("ten_sessions", AchievementServer.COUNT, 10);
        host.achievements.define("all_scenes", AchievementServer.BITFIELD, 3);
        UnityPlayer.clearMessages();
        // the game's credentials, as it sets them before its first call
        LPConfigure.setKey(AppConfig.META_APP_ID, "bio2-unity");
        LPConfigure.setKey(AppConfig.META_APP_SECRET, "bio2-unity-secret");
        return host;
    }

    public void stop() {
        account.stop();
        pay.stop();
        achievements.stop();
    }

    /** The app may use the network (a permission granted at install). */
    public static void grantInternet(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * Installs the headset's account app, an ordinary app signed with its own certificate, and
     * answers binds to its SDK service with the stand-in service.
     */
    public static UserCenterSdkService installAccountApp(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = UserCenterSdkService.PACKAGE_NAME;
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d0101")};
        shadowOf(app.getPackageManager()).installPackage(info);
        UserCenterSdkService service = Robolectric.setupService(UserCenterSdkService.class);
        Intent bind = new Intent(UserCenterSdkService.ACTION).setPackage(UserCenterSdkService.PACKAGE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(UserCenterSdkService.PACKAGE_NAME, UserCenterSdkService.class.getName()),
                service.onBind(bind));
        return service;
    }

    /** Runs the main looper until cond holds or 10 s have passed; returns cond. */
    public static boolean await(BooleanSupplier cond) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return cond.getAsBoolean();
    }

    /** The argument of the last UnitySendMessage("PicoPayment", method, ...), or null. */
    public static String lastUnityMessage(String method) {
        String arg = null;
        for (String[] m : UnityPlayer.messages()) {
            if (m[0].equals("PicoPayment") && m[1].equals(method)) arg = m[2];
        }
        return arg;
    }

    /** Waits for a UnitySendMessage to method after the n sent so far; its argument or null. */
    public static String awaitUnityMessage(String method, int sentBefore) {
        await(() -> UnityPlayer.messages().subList(sentBefore, UnityPlayer.messages().size()).stream()
                .anyMatch(m -> m[1].equals(method)));
        return UnityPlayer.messages().subList(sentBefore, UnityPlayer.messages().size()).stream()
                .filter(m -> m[0].equals("PicoPayment") && m[1].equals(method))
                .reduce((a, b) -> b).map(m -> m[2]).orElse(null);
    }

    /** Android starting the activity the app asked for last, if it is of that class. */
    public static <T extends Activity> T startNext(Application app, Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            return null;
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The user's browser in the WebView: GET url (or POST form to it), follow redirects the page's
     * client lets through, and tell the client of each page.
     */
    public static void browse(WebView view, String url, String form) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        while (true) {
            client.onPageStarted(view, url, null);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            if (form != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                form = null;
            }
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (code / 100 != 3 || location == null) {
                client.onPageFinished(view, url);
                return;
            }
            url = location;
            if (client.shouldOverrideUrlLoading(view, url)) return;
        }
    }
}
