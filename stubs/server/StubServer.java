// Stand-in for the app's servers (startup service, regional database, clinic directory, training
// monitor, telemetry, orchestration API, media, TCP signal stream): one small server on this machine,
// reached under the host names the app uses through /etc/hosts (see setup-hosts.sh).
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int HTTP_PORT = 80, HTTPS_PORT = 443;
    public static final String KEYSTORE = "target/stub-server.p12", STORE_PASSWORD = "stubpass";
    static final ObjectMapper JSON = new ObjectMapper();
    private static StubServer running;

    public final Store store;
    final File media;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;
    private SignalStream stream;
    private final Procedures procedures;
    private final Monitor monitor;
    private final QuestRuntime runtime;

    private StubServer(File dir) throws IOException {
        store = new Store(new File(dir, "data.json"));
        media = new File(dir, "media");
        procedures = new Procedures(store);
        monitor = new Monitor(store);
        runtime = new QuestRuntime(store);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server: http :" + HTTP_PORT + ", https :" + HTTPS_PORT
                + ", signal stream :" + running.store.data.get("stream_port"));
        Thread.currentThread().join();
    }

    /** Starts every endpoint from stubs/server and target/ under the working directory (the project root). */
    public static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        StubServer s = new StubServer(new File("stubs/server"));
        SSLContext tls = jdkTls();
        // Another run's server may still hold the ports: wait up to two minutes for them.
        for (long until = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
            try {
                s.bind(tls);
                break;
            } catch (BindException e) {
                s.stop();
                if (System.currentTimeMillis() > until) throw e;
            }
        }
        running = s;
        return s;
    }

    /**
     * The JDK's own TLS with the stand-in certificate (also for the SDK's stand-ins): the HTTPS
     * server stalls on another provider's engine (Robolectric installs Conscrypt).
     */
    public static SSLContext jdkTls() throws IOException, GeneralSecurityException {
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { keys.load(in, STORE_PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        initJdkTls(tls);
        return tls;
    }

    /**
     * The JDK's TLS reads its curve table once, from the first provider of EC parameters. Under
     * Robolectric that is Conscrypt, which rejects some curves; so it is set aside while the table loads.
     */
    private static void initJdkTls(SSLContext tls) {
        Provider[] all = Security.getProviders();
        List<Integer> ahead = new ArrayList<>();
        for (int i = 0; i < all.length && !all[i].getName().equals("SunEC"); i++) {
            if (all[i].getService("AlgorithmParameters", "EC") != null) ahead.add(i);
        }
        for (int i : ahead) Security.removeProvider(all[i].getName());
        try {
            tls.createSSLEngine();
        } finally {
            for (int i : ahead) Security.insertProviderAt(all[i], i + 1);
        }
    }

    private void bind(SSLContext tls) throws IOException {
        // Each server is started as soon as it is bound: only a started one lets go of its port on stop.
        http = serve(HttpServer.create(new InetSocketAddress(HTTP_PORT), 64));
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 64);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        https = (HttpsServer) serve(secure);
        stream = new SignalStream(store, ((Number) store.data.get("stream_port")).intValue(), pool);
    }

    private HttpServer serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        return server;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (stream != null) stream.close();
        http = null;
        https = null;
        stream = null;
        synchronized (StubServer.class) { if (running == this) running = null; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            String path = call.path;
            if (path.endsWith("/bfa/Data/DBInterface.ashx")) procedures.handle(call);
            else if (path.startsWith("/bfa/Data/Upload")) procedures.upload(call);
            else if (path.startsWith("/TrainingMonitorPico/") || path.equalsIgnoreCase("/bfa/login.aspx")) monitor.handle(call);
            else if (path.startsWith(QuestRuntime.PATH + "/")) runtime.handle(call);
            else if (path.startsWith("/media/")) call.file(new File(media, path.substring(7)));
            else if (path.startsWith("/help/pico/clinic/")) call.file(new File(media, "help-" + path.substring(18)));
            else call.text(404, "text/plain", "Not found");
        } catch (Exception e) {
            call.text(500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    /** One request and its reply. */
    static final class Call {
        final HttpExchange exchange;
        final String method, path, host;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "localhost" : h;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = out.toByteArray();
        }

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        String origin() { return (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host; }

        /** Form fields of the body (or, for a GET, the query); values are URL-decoded as a web server would. */
        Map<String, String> form() {
            String text = "GET".equals(method) ? exchange.getRequestURI().getRawQuery() : new String(body, StandardCharsets.UTF_8);
            return parse(text);
        }

        static Map<String, String> parse(String text) {
            Map<String, String> fields = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) return fields;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return fields;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() throws IOException {
            return body.length == 0 ? new LinkedHashMap<>() : JSON.readValue(body, Map.class);
        }

        void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
        }

        void text(int status, String type, String text) throws IOException {
            send(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void file(File file) throws IOException {
            String name = file.getName();
            if (!file.isFile() || name.contains("..")) { text(404, "text/plain", "Not found"); return; }
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            send(200, type, Files.readAllBytes(file.toPath()));
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(method);
            exchange.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
            if (!head && bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        }
    }
}
