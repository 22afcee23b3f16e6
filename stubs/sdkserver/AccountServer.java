// Stand-in for the SDK's account server (account.cyvarel.example:8701): keeps its users and the
// tokens it issues; signs users in (for the device's account app and the web login page), trades
// user tokens, codes and refresh tokens for app access tokens and answers the user's profile.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer extends StandInServer {
    public static final int PORT = 8701;
    static final long EXPIRES_IN = 7200;

    private final Map<String, String[]> users = new ConcurrentHashMap<>(); // name -> {password, nickname}
    private final Map<String, String> userTokens = new ConcurrentHashMap<>(); // token -> name
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> name, used once
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>(); // token -> {name, app, expiry}
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>(); // token -> {name, app}

    public AccountServer() throws IOException {
        super(PORT, true);
    }

    public void addUser(String name, String password, String nickname) {
        users.put(name, new String[]{password, nickname});
    }

    /** The user an unexpired access token was issued to, or null. */
    public String userFor(String accessToken) {
        String[] t = accessToken == null ? null : accessTokens.get(accessToken);
        return t != null && Long.parseLong(t[2]) > System.currentTimeMillis() ? t[0] : null;
    }

    static String openId(String app, String name) {
        return UUID.nameUUIDFromBytes((app + "/" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private boolean passwordOk(Map<String, String> p) {
        String[] user = users.get(String.valueOf(p.get("username")));
        return user != null && user[0].equals(p.get("password"));
    }

    @Override
    void serve(HttpExchange ex, String path) throws IOException {
        Map<String, String> p = params(ex);
        switch (path) {
            case "/user/login":
                if (!passwordOk(p)) {
                    answer(ex, "1001", "wrong user name or password", null);
                    return;
                }
                String userToken = UUID.randomUUID().toString();
                userTokens.put(userToken, p.get("username"));
                answer(ex, "0", null, json("user_token", userToken));
                return;
            case "/login":
                if ("POST".equals(ex.getRequestMethod()) && passwordOk(p)) {
                    String code = UUID.randomUUID().toString();
                    codes.put(code, p.get("username"));
                    redirect(ex, p.get("redirect_uri") + "?code=" + code + "&state=" + p.get("state"));
                } else {
                    loginPage(ex, p, "POST".equals(ex.getRequestMethod()) ? "Wrong user name or password." : "");
                }
                return;
            case "/oauth/token":
                token(ex, p);
                return;
            case "/user/info":
                String name = userFor(p.get("access_token"));
                if (name == null) {
                    answer(ex, "TOKEN_NOT_EXIST", "access token does not exist", null);
                } else {
                    answer(ex, "0", null, json("open_id", openId(p.get("app_id"), name), "username", name,
                            "nickname", users.get(name)[1]));
                }
                return;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        String grant = String.valueOf(p.get("grant_type"));
        String value = p.get(grant);
        String app = p.get("app_id");
        String name = null;
        if (value != null) {
            if (grant.equals("user_token")) name = userTokens.get(value);
            else if (grant.equals("code")) name = codes.remove(value);
            else if (grant.equals("refresh_token")) {
                String[] r = refreshTokens.get(value);
                if (r != null && r[1].equals(app)) name = r[0];
            }
        }
        if (name == null) {
            answer(ex, "1002", "invalid " + grant, null);
            return;
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new String[]{name, app, String.valueOf(System.currentTimeMillis() + EXPIRES_IN * 1000)});
        refreshTokens.put(refresh, new String[]{name, app});
        answer(ex, "0", null, json("open_id", openId(app, name), "access_token", access,
                "expires_in", String.valueOf(EXPIRES_IN), "refresh_token", refresh));
    }

    private static void loginPage(HttpExchange ex, Map<String, String> p, String error) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Sign in</h1><p>").append(error)
                .append("</p><form method=\"post\" action=\"/login\">");
        for (String key : new String[]{"redirect_uri", "app_id", "state", "scope"}) {
            html.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(String.valueOf(p.get(key)).replace("\"", "&quot;")).append("\">");
        }
        html.append("<input name=\"username\"><input name=\"password\" type=\"password\">")
                .append("<button>Sign in</button></form></body></html>");
        send(ex, 200, "text/html", html.toString());
    }
}
