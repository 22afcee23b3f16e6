// Stand-in for the SDK's achievement server (achievement.cyvarel.example:8703): the game's
// achievements are defined on it; it keeps what each signed-in user sends (counts, fields, unlocks,
// extra data) and answers whether that unlocked the achievement. Access tokens are the account
// server's.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementServer extends StandInServer {
    public static final int PORT = 8703;
    public static final String SIMPLE = "simple", COUNT = "count", BITFIELD = "bitfield";

    private final AccountServer accounts;
    private final Map<String, String[]> definitions = new ConcurrentHashMap<>(); // name -> {type, target}
    private final Map<String, Progress> progress = new ConcurrentHashMap<>(); // user/name -> progress

    static class Progress {
        long count;
        StringBuilder fields = new StringBuilder();
        boolean unlocked;
        String extraData;
    }

    public AchievementServer(AccountServer accounts) throws IOException {
        super(PORT, true);
        this.accounts = accounts;
    }

    /** target: the count to reach, or the number of fields; unused for SIMPLE. */
    public void define(String name, String type, long target) {
        definitions.put(name, new String[]{type, String.valueOf(target)});
    }

    @Override
    void serve(HttpExchange ex, String path) throws IOException {
        JSONObject in;
        try {
            in = new JSONObject(body(ex));
        } catch (JSONException e) {
            sendJson(ex, 400, json("msg", "body is not JSON"));
            return;
        }
        String user = accounts.userFor(in.optString("access_token", null));
        if (path.equals("/achievement/verify_access_token")) {
            sendJson(ex, 200, json("verify_result", user != null));
            return;
        }
        if (user == null) {
            sendJson(ex, 401, json("msg", "invalid access token"));
            return;
        }
        String name = in.optString("api_name");
        String[] def = definitions.get(name);
        if (def == null) {
            sendJson(ex, 404, json("msg", "unknown achievement " + name));
            return;
        }
        long target = Long.parseLong(def[1]);
        Progress p = progress.computeIfAbsent(user + "/" + name, k -> new Progress());
        boolean wasUnlocked;
        synchronized (p) {
            wasUnlocked = p.unlocked;
            switch (path) {
                case "/achievement/add_count":
                    if (!def[0].equals(COUNT)) {
                        sendJson(ex, 400, json("msg", name + " is not a count achievement"));
                        return;
                    }
                    p.count += in.optLong("count");
                    p.unlocked |= p.count >= target;
                    break;
                case "/achievement/add_fields":
                    String fields = in.optString("fields");
                    if (!def[0].equals(BITFIELD) || fields.length() > target) {
                        sendJson(ex, 400, json("msg", name + " takes no such fields"));
                        return;
                    }
                    while (p.fields.length() < target) p.fields.append('0');
                    for (int i = 0; i < fields.length(); i++) {
                        if (fields.charAt(i) == '1') p.fields.setCharAt(i, '1');
                    }
                    p.unlocked |= p.fields.indexOf("0") < 0;
                    break;
                case "/achievement/unlock":
                    p.unlocked = true;
                    break;
                default:
                    send(ex, 404, "text/plain", "not found");
                    return;
            }
            p.extraData = in.optString("extra_data", p.extraData);
        }
        sendJson(ex, 200, json("api_name", name, "just_unlocked", p.unlocked && !wasUnlocked));
    }
}
