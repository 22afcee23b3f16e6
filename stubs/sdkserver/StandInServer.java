// Base of the stand-ins for the account, pay and achievement servers of the headset maker's SDK:
// a JDK HttpServer on this machine under the SDK's host names (see /etc/hosts). Another run's server
// may hold the port for a while: binding waits up to a minute for it.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import server.StubServer;

abstract class StandInServer implements HttpHandler {
    private final HttpServer server;

    StandInServer(int port) throws IOException {
        this(port, false);
    }

    /** secure: HTTPS with target/stub-server.p12. */
    StandInServer(int port, boolean secure) throws IOException {
        SSLContext tls;
        try {
            tls = secure ? StubServer.jdkTls() : null;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        HttpServer bound = null;
        for (int tries = 0; bound == null; tries++) {
            try {
                bound = tls == null ? HttpServer.create(new InetSocketAddress(port), 32)
                        : HttpsServer.create(new InetSocketAddress(port), 32);
            } catch (BindException e) {
                if (tries == 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        server = bound;
        if (tls != null) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public final void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex, ex.getRequestURI().getPath());
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    abstract void serve(HttpExchange ex, String path) throws IOException;

    static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The query's and a form body's parameters. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String text : new String[]{query, "POST".equals(ex.getRequestMethod()) ? body(ex) : null}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString());
    }

    /** {"ret_code", "ret_msg"} or, for code "0", {"ret_code", "data"}. */
    static void answer(HttpExchange ex, String code, String msg, JSONObject data) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("ret_code", code);
            if (data != null) json.put("data", data);
            else json.put("ret_msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sendJson(ex, 200, json);
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
