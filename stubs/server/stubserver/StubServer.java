// Backend stand-in: the in-memory server the app talks to here, on http://localhost:8089/ only (JDK HttpServer +
// Gson), seeded from stubs/server/seed.json. This file starts it and holds the HTTP plumbing: requests, answers,
// signature and version checks, dates. Rest.java serves the JSON API, Pages.java the HTML pages, Realtime.java the
// long-poll channel, Store.java the data.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT + "/";

    private static HttpServer server;
    /** True when the port is served by a running instance of this class from another class loader or JVM. */
    private static boolean elsewhere;
    static Store store;

    /** Starts the server once per JVM; returns at once if it already runs, here or in another class loader. */
    public static synchronized void start() {
        if (server != null || elsewhere) return;
        final HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        } catch (BindException e) {
            if (!"stubserver".equals(control("ping", ""))) throw new IllegalStateException("Port " + PORT + " is taken", e);
            elsewhere = true;
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        store = new Store();
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", StubServer::handle);
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it, so starting it from a
        // daemon thread lets a test or command-line JVM end without stopping the server.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on " + BASE);
        new CountDownLatch(1).await();
    }

    /** Reloads the seed: data, files, sessions, minimum version. */
    public static void reset() {
        start();
        if (elsewhere) {
            control("reset", "");
        } else {
            synchronized (store) {
                store.load();
            }
        }
    }

    /** Sets the minimum app version the server accepts (e.g. "4.0.0"); reset() restores the seed's. */
    public static void setMinimumVersion(String version) {
        start();
        if (elsewhere) {
            control("minimum_version", version);
        } else {
            synchronized (store) {
                store.minimumVersion = version;
            }
        }
    }

    /**
     * Merges JSON into the running server's data, objects key by key and lists of records by id, e.g.
     * {"features":{"new_surveys":false}} or {"users":{"1":{"landing_page":"journal"}}}; reset() restores the seed.
     */
    public static void patch(String json) {
        start();
        if (elsewhere) {
            control("patch", json);
        } else {
            synchronized (store) {
                merge(store.data, JsonParser.parseString(json).getAsJsonObject());
            }
        }
    }

    private static void merge(JsonElement into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement target = into.isJsonObject() ? into.getAsJsonObject().get(e.getKey()) : null;
            if (into.isJsonArray()) {
                for (JsonElement x : into.getAsJsonArray()) if (e.getKey().equals(String.valueOf(Store.num(x.getAsJsonObject(), "id")))) target = x;
            }
            if (target != null && !target.isJsonPrimitive() && e.getValue().isJsonObject()) merge(target, e.getValue().getAsJsonObject());
            else if (into.isJsonObject()) into.getAsJsonObject().add(e.getKey(), e.getValue());
        }
    }

    /** Sends a control request to the running instance (stub/<action>) and returns its answer, or null. */
    private static String control(String action, String value) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "stub/" + action + "?value="
                    + URLEncoder.encode(value, "UTF-8")).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Res res;
            try {
                res = dispatch(new Req(ex));
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.json(500, errors("server", "failed: " + e));
            }
            send(ex, res);
        } catch (IOException e) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    private static Res dispatch(Req r) throws InterruptedException {
        String first = r.seg(0);
        if (first.equals("stub")) {
            String value = r.query.get("value");
            synchronized (store) {
                if (r.seg(1).equals("sessions")) return Res.json(200, store.sessionsJson());
                if (r.seg(1).equals("data")) return Res.json(200, store.list(value));
                if (r.seg(1).equals("reset")) store.load();
                if (r.seg(1).equals("minimum_version")) store.minimumVersion = value;
                if (r.seg(1).equals("unavailable")) store.unavailable = true;
                if (r.seg(1).equals("patch")) merge(store.data, JsonParser.parseString(value).getAsJsonObject());
            }
            return Res.text("stubserver");
        }
        if (first.equals("realtime") && r.seg(1).equals("subscribe")) {
            return Res.json(200, store.realtime.subscribe(r.query.get("channel"), r.query.get("cursor")));
        }
        synchronized (store) {
            if (first.equals("api") && store.unavailable) return Res.json(503, errors("server", "is unavailable"));
            if (first.equals("api")) return Rest.handle(store, r);
            if (first.equals("files")) {
                byte[] b = store.files.get(r.path.substring("files/".length()));
                return b == null ? Res.html(404, Pages.page("Not found", "")) : Res.bytes(contentType(b), b);
            }
            return Pages.handle(store, r);
        }
    }

    private static void send(HttpExchange ex, Res res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
    }

    // ---- checks -------------------------------------------------------------------------------------------------

    /** Finds the session of a signed request: "Authentication: <token> base64(sha256(secret + Access-Timestamp))". */
    static Store.Session signedSession(Store st, Req r) {
        String auth = r.header("Authentication");
        String timestamp = r.header("Access-Timestamp");
        if (auth == null || timestamp == null) return null;
        String[] parts = auth.trim().split(" ");
        if (parts.length != 2) return null;
        Store.Session session = st.sessions.get(parts[0]);
        if (session == null || !sign(session.secret, timestamp).equals(parts[1])) return null;
        return session;
    }

    static String sign(String secret, String timestamp) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret + timestamp).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the Melon-App-Version header ("Android/3.66.2") names a version below the minimum. */
    static boolean versionTooLow(Store st, Req r) {
        String header = r.header("Melon-App-Version");
        if (header == null || st.minimumVersion == null) return false;
        String[] have = header.substring(header.lastIndexOf('/') + 1).split("\\.");
        String[] need = st.minimumVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? number(have[i]) : 0;
            int n = i < need.length ? number(need[i]) : 0;
            if (h != n) return h < n;
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    static JsonObject errors(String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        JsonObject fields = new JsonObject();
        fields.add(field, list);
        JsonObject o = new JsonObject();
        o.add("errors", fields);
        return o;
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** Dates as the app reads them: "yyyy-MM-dd'T'HH:mm:ss.SSS+00:00". */
    static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static String now() {
        return formatDate(new Date());
    }

    /** Reads a date the app sent ("2024-05-01T14:00:00.000+01:00" and close forms); null when unreadable. */
    static Date parseDate(String s) {
        if (s == null) return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    static String contentType(byte[] b) {
        if (b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) return "image/jpeg";
        if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') return "application/pdf";
        return "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** One request: method (X-HTTP-Method-Override applied), path without outer or doubled slashes, query, body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String[] segs;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = (override != null ? override : ex.getRequestMethod()).toUpperCase(Locale.US);
            String p = ex.getRequestURI().getPath();
            path = p == null ? "" : p.replaceAll("/+", "/").replaceAll("^/|/$", "");
            segs = path.isEmpty() ? new String[0] : path.split("/");
            parseForm(ex.getRequestURI().getRawQuery(), query);
            try (InputStream in = ex.getRequestBody()) {
                body = readAll(in);
            }
        }

        String seg(int i) {
            return i < segs.length ? segs[i] : "";
        }

        Integer segInt(int i) {
            try {
                return Integer.valueOf(seg(i));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object (empty when it is none). */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The body as an url-encoded form. */
        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), m);
            return m;
        }

        String cookie(String name) {
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            }
            return null;
        }

        private static void parseForm(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
    }

    /** One answer. */
    static final class Res {
        int status;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, JsonElement body) {
            return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res html(int status, String html) {
            return new Res(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Res text(String text) {
            return new Res(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Res bytes(String type, byte[] b) {
            return new Res(200, type, b);
        }

        static Res redirect(String location) {
            Res r = new Res(302, "text/html; charset=utf-8", new byte[0]);
            r.headers.put("Location", location);
            return r;
        }
    }
}
