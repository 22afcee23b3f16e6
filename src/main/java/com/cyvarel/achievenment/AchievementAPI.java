package com.cyvarel.achievenment;

import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The achievement calls Unity makes. Each returns the id that its answer, an AchievementUpdate or
 * AchievementError, carries in the queue Unity polls. Until the access token given to init has been
 * verified, requests wait in cachedData.
 */
public class AchievementAPI {
    private static final String BASE_URL = "https://achievement.cyvarel.example:8703/achievement/";

    static final ReentrantLock cacheLock = new ReentrantLock();
    static final List<Runnable> cachedData = new ArrayList<>();

    private static final ConcurrentLinkedQueue<Object> messages = new ConcurrentLinkedQueue<>();
    private static final AtomicLong nextId = new AtomicLong(1);
    private static volatile String accessToken;
    private static boolean verified;

    public static long init(String token) {
        long id = nextId.getAndIncrement();
        cacheLock.lock();
        accessToken = token;
        verified = false;
        cacheLock.unlock();
        post("verify_access_token", new JSONObject(), new VerifyTokenCallback(id));
        return id;
    }

    public static long addCount(String apiName, long count, String extraData) {
        long id = nextId.getAndIncrement();
        send("add_count", request(apiName, "count", count, extraData), new AddCountCallback(id));
        return id;
    }

    /**
     * @param fields one character a field, "1" for each done
     */
    public static long addFields(String apiName, String fields, String extraData) {
        long id = nextId.getAndIncrement();
        send("add_fields", request(apiName, "fields", fields, extraData), new AddFieldsCallback(id));
        return id;
    }

    public static long unlock(String apiName, String extraData) {
        long id = nextId.getAndIncrement();
        send("unlock", request(apiName, null, null, extraData), new UnlockCallback(id));
        return id;
    }

    /**
     * The next AchievementUpdate or AchievementError, or null.
     */
    public static Object poll() {
        return messages.poll();
    }

    static void add(Object message) {
        messages.add(message);
    }

    static void jsonerror(long id, MessageType type) {
        jsonerror(id, type, "empty response");
    }

    static void jsonerror(long id, MessageType type, String message) {
        AchievementError err = new AchievementError();
        err.setHandleType(type);
        err.setId(id);
        err.setMessage_IsError(true);
        err.setCode(0);
        err.setHttpCode(200);
        err.setMessage(message);
        add(err);
    }

    /**
     * Sends the requests that waited for the token; the caller holds cacheLock.
     */
    static void updateCatch(List<Runnable> data) {
        verified = true;
        for (Runnable request : data) {
            request.run();
        }
        data.clear();
    }

    private static JSONObject request(String apiName, String key, Object value, String extraData) {
        JSONObject body = new JSONObject();
        try {
            body.put("api_name", apiName);
            if (key != null) {
                body.put(key, value);
            }
            body.put("extra_data", extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    private static void send(final String path, final JSONObject body, final HttpUtils.HttpCallbackStringListener callback) {
        cacheLock.lock();
        try {
            if (verified) {
                post(path, body, callback);
            } else {
                cachedData.add(new Runnable() {
                    @Override
                    public void run() {
                        post(path, body, callback);
                    }
                });
            }
        } finally {
            cacheLock.unlock();
        }
    }

    private static void post(String path, JSONObject body, HttpUtils.HttpCallbackStringListener callback) {
        try {
            body.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.doPostAsync(BASE_URL + path, body.toString(), callback);
    }
}
