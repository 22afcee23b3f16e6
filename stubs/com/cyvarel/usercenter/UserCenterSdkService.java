// Stand-in for the headset account app's SDK service (action pico.com.usercenter.service.SDKService):
// the user signs in on the device against the account server (stubs/sdkserver); apps asking then get
// the silent mode and "user_token&scope", or, with no one signed in, the app's sign-in screen.
package com.cyvarel.usercenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvarel.loginpaysdk.aidl.UserCenterService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UserCenterSdkService extends Service {
    public static final String PACKAGE_NAME = "com.cyvarel.usercenter";
    public static final String ACTION = "pico.com.usercenter.service.SDKService";
    static final String SIGN_IN_URL = "https://account.cyvarel.example:8701/user/login";
    static final String SCOPE = "get_user_info";

    private volatile String userToken;

    public final UserCenterService.Stub binder = new UserCenterService.Stub() {
        @Override
        public int getMode() {
            return userToken != null ? 1 : 0;
        }

        @Override
        public String getPackageName() {
            return PACKAGE_NAME;
        }

        @Override
        public String getActivityName() {
            return PACKAGE_NAME + ".OauthActivity";
        }

        @Override
        public String getToken() {
            return userToken == null ? "" : userToken + "&" + SCOPE;
        }
    };

    /**
     * Signs the user in on the device; false when the account server refuses.
     */
    public boolean signIn(String userName, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SIGN_IN_URL).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(userName, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(body);
        }
        try {
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            userToken = "0".equals(answer.optString("ret_code"))
                    ? answer.getJSONObject("data").getString("user_token") : null;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return userToken != null;
    }

    public void signOut() {
        userToken = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
