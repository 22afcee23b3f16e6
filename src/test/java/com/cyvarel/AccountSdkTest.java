package com.cyvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.cyvarel.achievenment.AchievementAPI;
import com.cyvarel.loginpaysdk.UnityInterface;
import com.cyvarel.loginpaysdk.component.PicoSDKBrowser;
import com.cyvarel.loginpaysdk.net.ApiUrls;
import com.cyvarel.loginpaysdk.type.paypal.webview.PayBrowserActivity;
import com.cyvarel.loginpaysdk.type.paypal.webview.WebContentView;
import com.cyvarel.loginpaysdk.utils.SignatureChecker;
import com.cyvarel.usercenter.UserCenterSdkService;
import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.AchievementUpdate;
import com.quasavex.achievement.bean.MessageType;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The account, pay and achievement SDK as Unity's scripts call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountSdkTest {
    private AccountHost host;
    private Application app;
    private UserCenterSdkService accountApp;
    private UnityInterface unity;

    @Before
    public void setUp() throws Exception {
        host = AccountHost.start();
        app = RuntimeEnvironment.getApplication();
        AccountHost.grantInternet(app);
        accountApp = AccountHost.installAccountApp(app);
        unity = new UnityInterface();
        unity.init(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(app).checkActivities(true); // activity starts resolve against the manifest, as on a device
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private JSONObject signIn() throws Exception {
        assertTrue(accountApp.signIn("alice", "alice-pass"));
        int sent = UnityPlayer.messages().size();
        unity.authSSO();
        return new JSONObject(AccountHost.awaitUnityMessage("LoginCallback", sent));
    }

    @Test
    public void ssoLoginThroughTheAccountAppGivesTheAccessToken() throws Exception {
        JSONObject answer = signIn();
        assertEquals("true", answer.getString("isSuccess"));
        JSONObject token = new JSONObject(answer.getString("msg"));
        assertEquals("alice", host.account.userFor(token.getString("access_token")));
        assertEquals("7200", token.getString("expires_in"));
    }

    @Test
    public void withoutTheAccountAppTheWebLoginPageSignsIn() throws Exception {
        android.webkit.WebView page = webLoginPage();
        android.net.Uri login = android.net.Uri.parse(shadowOf(page).getLastLoadedUrl());
        int sent = UnityPlayer.messages().size();
        AccountHost.browse(page, "https://account.cyvarel.example:8701/login", "redirect_uri="
                + java.net.URLEncoder.encode(login.getQueryParameter("redirect_uri"), "UTF-8") + "&app_id="
                + login.getQueryParameter("app_id") + "&state=" + login.getQueryParameter("state")
                + "&username=alice&password=alice-pass");
        assertEquals("true", new JSONObject(AccountHost.awaitUnityMessage("LoginCallback", sent)).getString("isSuccess"));
    }

    @Test
    public void webLoginErrorWithAnEmptyDescriptionEndsTheLogin() throws Exception {
        android.webkit.WebView page = webLoginPage();
        int sent = UnityPlayer.messages().size();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ApiUrls.REDIRECT_URL + "?error=server_error&error_description=");
        JSONObject answer = new JSONObject(AccountHost.awaitUnityMessage("LoginCallback", sent));
        assertEquals("false", answer.getString("isSuccess"));
        assertEquals("server_error", answer.getString("msg"));
    }

    @Test
    public void authCallbackWithAnErrorEndsTheLogin() throws Exception {
        unity.authSSO(); // no one signed in on the headset: the account app's screen would ask
        int sent = UnityPlayer.messages().size();
        unity.authCallback("{\"requestCode\":1,\"resultCode\":0,\"error\":\"server_error\"}");
        JSONObject answer = new JSONObject(AccountHost.awaitUnityMessage("LoginCallback", sent));
        assertEquals("false", answer.getString("isSuccess"));
        assertEquals("server_error", answer.getString("msg"));
    }

    @Test
    public void userInfoAfterLogin() throws Exception {
        signIn();
        int sent = UnityPlayer.messages().size();
        unity.getUserAPI();
        JSONObject info = new JSONObject(AccountHost.awaitUnityMessage("UserInfoCallback", sent));
        assertEquals("0", info.getString("ret_code"));
        assertEquals("Alice", info.getJSONObject("data").getString("nickname"));
    }

    @Test
    public void payLeavesTheOrderUnpaid() throws Exception {
        unity.pay("{\"order_no\":\"A-1\",\"subject\":\"Scene pack\",\"amount\":499,\"currency\":\"USD\"}");
        PayBrowserActivity[] page = new PayBrowserActivity[1];
        assertTrue(AccountHost.await(() -> (page[0] = AccountHost.startNext(app, PayBrowserActivity.class)) != null));
        AccountHost.browse(webView(page[0]), shadowUrl(page[0]), null);
        page[0].onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("12005", new JSONObject(AccountHost.lastUnityMessage("QueryOrPayCallback")).getString("code"));

        int sent = UnityPlayer.messages().size();
        unity.queryOrder("A-1");
        JSONObject answer = new JSONObject(AccountHost.awaitUnityMessage("QueryOrPayCallback", sent));
        assertEquals("0", answer.getString("code"));
        assertEquals("UNPAID", new JSONObject(answer.getString("msg")).getString("trade_status"));
    }

    @Test
    public void paidOrderReturnsToTheApp() throws Exception {
        unity.pay("{\"order_no\":\"A-2\",\"subject\":\"Scene pack\",\"amount\":499}");
        PayBrowserActivity[] page = new PayBrowserActivity[1];
        assertTrue(AccountHost.await(() -> (page[0] = AccountHost.startNext(app, PayBrowserActivity.class)) != null));
        // The stand-in takes no payment: the test plays a pay page that took it and returns the browser.
        AccountHost.browse(webView(page[0]), ApiUrls.PAYPAL_RETURN_URL, null);
        JSONObject answer = new JSONObject(AccountHost.lastUnityMessage("QueryOrPayCallback"));
        assertEquals("12000", answer.getString("code"));
        assertEquals("A-2", answer.getString("msg"));
        assertTrue(page[0].isFinishing());
    }

    @Test
    public void accountAppFailsTheSignatureCheck() throws Exception {
        assertFalse(SignatureChecker.isPicoApp(app, UserCenterSdkService.PACKAGE_NAME));
        unity.authSSO(); // no one signed in: the account app's screen is refused, not opened
        unity.authCallback("{\"requestCode\":1,\"resultCode\":-1,\"user_token\":\"forged\",\"scope\":\"get_user_info\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountHost.lastUnityMessage("LoginCallback"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void achievementsKeepWhatTheyAreSent() throws Exception {
        String token = new JSONObject(signIn().getString("msg")).getString("access_token");
        long verify = AchievementAPI.init(token);
        long count = AchievementAPI.addCount("ten_sessions", 10, "{}");
        long fields = AchievementAPI.addFields("all_scenes", "101", "{}");
        long unknown = AchievementAPI.unlock("no_such", "{}");
        List<Object> seen = new ArrayList<>();
        assertTrue(AccountHost.await(() -> {
            for (Object m; (m = AchievementAPI.poll()) != null; ) seen.add(m);
            return seen.size() == 4;
        }));
        for (Object m : seen) {
            if (m instanceof AchievementUpdate) {
                AchievementUpdate u = (AchievementUpdate) m;
                if (u.getId() == verify) assertEquals(MessageType.pvrMessage_Achievements_verify_access_token, u.getHandleType());
                else if (u.getId() == count) assertTrue(u.isJustUnlocked());
                else if (u.getId() == fields) assertFalse(u.isJustUnlocked());
                else throw new AssertionError(u);
            } else {
                AchievementError e = (AchievementError) m;
                assertEquals(unknown, e.getId());
                assertEquals(404, e.getHttpCode());
            }
        }
    }

    /** Without the account app, authSSO opens the web login page; its WebView. */
    private android.webkit.WebView webLoginPage() {
        shadowOf(app.getPackageManager()).deletePackage(UserCenterSdkService.PACKAGE_NAME);
        unity.authSSO();
        PicoSDKBrowser browser = AccountHost.startNext(app, PicoSDKBrowser.class);
        return (android.webkit.WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static android.webkit.WebView webView(PayBrowserActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        return ((WebContentView) content.getChildAt(0)).getWebView();
    }

    private static String shadowUrl(PayBrowserActivity page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }
}
