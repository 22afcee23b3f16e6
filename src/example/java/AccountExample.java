import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvarel.AccountHost;
import com.cyvarel.achievenment.AchievementAPI;
import com.cyvarel.loginpaysdk.UnityInterface;
import com.cyvarel.loginpaysdk.auth.TransferStationActivity;
import com.cyvarel.loginpaysdk.component.PicoSDKBrowser;
import com.cyvarel.loginpaysdk.type.paypal.webview.PayBrowserActivity;
import com.cyvarel.loginpaysdk.type.paypal.webview.WebContentView;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.SignatureChecker;
import com.cyvarel.usercenter.UserCenterSdkService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The account, pay and achievement SDK (com.cyvarel) called as Unity's scripts call it, in
 * Robolectric, printing what comes back: UnitySendMessage("PicoPayment", ...) and the achievement
 * queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountExample {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("javax.net.ssl.trustStore", new java.io.File("target/stub-truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        Result result = JUnitCore.runClasses(AccountExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static int shown;

    /** Prints the Unity messages sent since the last call. */
    private static void unitySaw(String what) {
        AccountHost.await(() -> UnityPlayer.messages().size() > shown);
        System.out.println("\n" + what);
        if (UnityPlayer.messages().size() == shown) System.out.println("  (no message to Unity)");
        for (String[] m : UnityPlayer.messages().subList(shown, UnityPlayer.messages().size())) {
            System.out.println("  UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
        }
        shown = UnityPlayer.messages().size();
    }

    private static WebView payWebView(PayBrowserActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        return ((WebContentView) content.getChildAt(0)).getWebView();
    }

    @Test
    public void run() throws Exception {
        AccountHost host = AccountHost.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AccountHost.grantInternet(app);
            Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
            UnityInterface unity = new UnityInterface();
            unity.init(unityActivity);

            // Web login: the headset has no account app, so the login page opens
            unity.authSSO();
            PicoSDKBrowser browser = AccountHost.startNext(app, PicoSDKBrowser.class);
            WebView loginView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
            String loginUrl = Shadows.shadowOf(loginView).getLastLoadedUrl();
            System.out.println("\nLogin page: " + loginUrl);
            android.net.Uri uri = android.net.Uri.parse(loginUrl);
            String form = "redirect_uri=" + java.net.URLEncoder.encode(uri.getQueryParameter("redirect_uri"), "UTF-8")
                    + "&app_id=" + uri.getQueryParameter("app_id") + "&state=" + uri.getQueryParameter("state")
                    + "&username=alice&password=alice-pass";
            AccountHost.browse(loginView, loginUrl, null);
            AccountHost.browse(loginView, "https://account.cyvarel.example:8701/login", form);
            unitySaw("authSSO, signed in on the web login page as alice:");

            // User info
            unity.getUserAPI();
            unitySaw("getUserAPI:");

            // Signature check: the headset's account app is installed, no one is signed in on it
            PicoAccessTokenKeeper.clear(app);
            UserCenterSdkService accountApp = AccountHost.installAccountApp(app);
            System.out.println("\nSignatureChecker.isPicoApp(" + UserCenterSdkService.PACKAGE_NAME + ") = "
                    + SignatureChecker.isPicoApp(app, UserCenterSdkService.PACKAGE_NAME));
            unity.authSSO();
            unitySaw("authSSO with no one signed in on the account app (its sign-in screen is refused);"
                    + " started activity: " + Shadows.shadowOf(app).getNextStartedActivity());
            Intent answer = new Intent("com.cyvarel.loginpaysdk.intent.action.AuthCallback")
                    .putExtra("user_token", "forged").putExtra("scope", "get_user_info");
            Robolectric.buildActivity(TransferStationActivity.class, answer).create();
            unitySaw("an answer with a user token through TransferStationActivity (refused):");
            unity.authCallback("{\"requestCode\":1,\"resultCode\":-1,\"user_token\":\"forged\",\"scope\":\"get_user_info\"}");
            unitySaw("authCallback with an OK result and a user token (refused):");

            // Auth callback
            unity.authCallback("{\"requestCode\":1,\"resultCode\":0,\"error\":\"server_error\",\"error_code\":500}");
            unitySaw("authCallback with a cancelled result and an error:");

            // Login through the account app's service: alice signs in on the headset first
            accountApp.signIn("alice", "alice-pass");
            unity.authSSO();
            unitySaw("authSSO with alice signed in on the account app:");
            String token = new JSONObject(new JSONObject(AccountHost.lastUnityMessage("LoginCallback"))
                    .getString("msg")).getString("access_token");
            unity.authSSO();
            unitySaw("authSSO again (the kept token):");

            // Pay and order query
            unity.pay("{\"order_no\":\"ORDER-1\",\"subject\":\"Calm scenes pack\",\"body\":\"3 scenes\","
                    + "\"amount\":499,\"currency\":\"USD\"}");
            PayBrowserActivity[] payPage = new PayBrowserActivity[1];
            AccountHost.await(() -> (payPage[0] = AccountHost.startNext(app, PayBrowserActivity.class)) != null);
            String payUrl = Shadows.shadowOf(payWebView(payPage[0])).getLastLoadedUrl();
            System.out.println("\nPay page: " + payUrl);
            AccountHost.browse(payWebView(payPage[0]), payUrl, null);
            payPage[0].onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            unitySaw("pay, the user leaves the pay page:");
            unity.queryOrder("ORDER-1");
            unitySaw("queryOrder ORDER-1:");
            unity.pay("not json");
            unitySaw("pay with malformed order:");

            // Achievements
            System.out.println("\nachievements: init, addCount(ten_sessions, 4), addCount(ten_sessions, 6),"
                    + " addFields(all_scenes, 110), unlock(first_session), unlock(no_such)");
            AchievementAPI.init(token);
            AchievementAPI.addCount("ten_sessions", 4, "{\"scene\":\"lake\"}");
            AchievementAPI.addCount("ten_sessions", 6, "{\"scene\":\"forest\"}");
            AchievementAPI.addFields("all_scenes", "110", "");
            AchievementAPI.unlock("first_session", "");
            AchievementAPI.unlock("no_such", "");
            int[] seen = {0};
            AccountHost.await(() -> {
                for (Object m; (m = AchievementAPI.poll()) != null; seen[0]++) System.out.println("  " + m);
                return seen[0] == 6;
            });
            AchievementAPI.init("not-a-token");
            AccountHost.await(() -> {
                for (Object m; (m = AchievementAPI.poll()) != null; seen[0]++) System.out.println("  " + m);
                return seen[0] == 7;
            });
        } finally {
            host.stop();
        }
    }
}
