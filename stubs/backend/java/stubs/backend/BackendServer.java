// Stand-in for the app's backend (and the SMS gateway and WeChat's OAuth server): an in-memory server for runs and tests.
package stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every path the app calls (main, device, WeChat {@code /sns/}, report) on one port of 127.0.0.1.
 * Replies use the app's envelope {uuid, type, success, error{code, description}, content}; the report
 * server's Libre paths and WeChat's paths reply in their own plain shapes. Records are kept generically:
 * kind -> user id -> duid -> the JSON the app sent. Endpoints: {@link Routes}.
 */
public final class BackendServer {
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A reply that is not JSON with status 200. */
    record Raw(int status, String type, byte[] body) {
        static Raw json(int status, JsonElement o) {
            return new Raw(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** open: no token check; needsUser: refused without a valid session. */
    private record Route(Handler handler, boolean open, boolean needsUser) {
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Map<String, Map<String, JsonObject>>> store = new HashMap<>();
    final JsonObject seed;
    final SecureRandom random = new SecureRandom();
    final Map<String, String> updated = new HashMap<>();         // kind/user/duid -> server update time
    final Map<String, JsonObject> users = new LinkedHashMap<>(); // user_id -> profile (with password)
    final Map<String, String> tokens = new HashMap<>();          // session token -> user_id
    final Map<String, String> codes = new HashMap<>();           // phone -> last SMS code
    final Set<String> verified = new HashSet<>();                // phones whose code passed
    final Map<String, String> wxTokens = new HashMap<>();        // WeChat access_token -> openid
    final Map<String, String> wxRefresh = new HashMap<>();       // WeChat refresh_token -> openid

    private BackendServer(int port) throws IOException {
        seed = loadSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        Routes.register(this);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot listen on port " + port, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.baseUrl());
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The SMS stand-in: the last code made for the phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Copies of the stored records of a kind ("sport", "meal", "medication", "cgm", ...) for a user. */
    public synchronized List<JsonObject> records(String kind, String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : bucket(kind, userId).values()) out.add(o.deepCopy());
        return out;
    }

    /** A copy of the stored profile (user_id, username, mobileNumber, password...) of the user with this phone, or null. */
    public synchronized JsonObject user(String phone) {
        JsonObject u = userByPhone(phone);
        return u == null ? null : u.deepCopy();
    }

    /** An account as registration makes it, for runs and tests that start logged out with an existing user. */
    public synchronized JsonObject addUser(String phone, String password) {
        return newUser(phone, phone, password).deepCopy();
    }

    void route(String path, boolean open, boolean needsUser, Handler h) {
        routes.put(trim(path), new Route(h, open, needsUser));
    }

    /** The path as sent (URI.getPath() would read "//api/x" as host "api" and path "/x"). */
    private static String pathOf(HttpExchange ex) {
        return ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*", "");
    }

    /** "//a/b/" and "/a/b" are one path (a base URL ending in "/" joined with a path starting with one gives "//"). */
    private static String trim(String path) {
        path = path.replaceAll("/{2,}", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = pathOf(ex);
        Object reply;
        Req r = null;
        try {
            r = new Req(ex);
            Route route = routes.get(trim(path));
            if (route == null) reply = Raw.json(404, base(null, false, 404, "未知接口 " + path));
            else synchronized (this) {
                reply = dispatch(route, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Raw.json(500, base(r, false, 500, String.valueOf(e)));
        }
        Raw raw = reply instanceof Raw ? (Raw) reply : Raw.json(200, (JsonElement) reply);
        System.out.println("backend: " + ex.getRequestMethod() + " " + path + " -> " + raw.status());
        ex.getResponseHeaders().set("Content-Type", raw.type());
        ex.sendResponseHeaders(raw.status(), raw.body().length == 0 ? -1 : raw.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.body());
        }
    }

    /** A token the server did not issue is refused; the report server's own shapes get an HTTP 401 instead. */
    private Object dispatch(Route route, Req r) throws Exception {
        String token = r.top("token");
        if (!blank(token)) r.uid = tokens.get(token);
        if ((!blank(token) && r.uid == null && !route.open()) || (route.needsUser() && r.uid == null)) {
            JsonObject f = fail(r, 401, "登录已失效");
            return r.path.startsWith("/liferay/") || r.path.startsWith("/api/agpService/") ? Raw.json(401, f) : f;
        }
        return route.handler().handle(r);
    }

    static JsonObject base(Req r, boolean success, int code, String description) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"uuid", "type", "version"}) if (r != null && r.body.has(k)) o.add(k, r.body.get(k));
        return merge(o, obj("success", success, "error", obj("code", code, "description", description)));
    }

    /** A JSON object from name/value pairs (strings, numbers, booleans, JSON); null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonObject ok(Req r, JsonElement content) {
        JsonObject o = base(r, true, 0, "成功");
        if (content != null) o.add("content", content);
        return o;
    }

    static JsonObject fail(Req r, int code, String description) {
        return base(r, false, code, description);
    }

    synchronized JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) if (phone != null && (phone.equals(str(u, "mobileNumber")) || phone.equals(str(u, "username")))) return u;
        return null;
    }

    /** The user signed in with these WeChat ids (unionId first), or null. */
    JsonObject userByWeChat(String unionId, String openId) {
        for (JsonObject u : users.values()) {
            if ((unionId != null && unionId.equals(str(u, "unionId"))) || (openId != null && openId.equals(str(u, "openId")))) return u;
        }
        return null;
    }

    JsonObject newUser(String username, String phone, String password) {
        JsonObject u = obj("user_id", UUID.randomUUID().toString(), "username", username, "mobileNumber", phone, "password", password);
        users.put(str(u, "user_id"), u);
        return u;
    }

    static JsonObject profile(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("password");
        return p;
    }

    /** Opens a session: the token in the envelope and in the profile content. */
    JsonObject session(Req r, JsonObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(u, "user_id"));
        JsonObject p = profile(u), o = ok(r, p);
        p.addProperty("token", token);
        o.addProperty("token", token);
        return o;
    }

    /** Copies the non-null fields of c into u, except the ids and secrets; returns u. */
    static JsonObject merge(JsonObject u, JsonObject c) {
        if (c != null) c.entrySet().forEach(e -> {
            if (!e.getValue().isJsonNull() && !Set.of("user_id", "password", "token").contains(e.getKey())) u.add(e.getKey(), e.getValue().deepCopy());
        });
        return u;
    }

    Map<String, JsonObject> bucket(String kind, String userId) {
        return store.computeIfAbsent(kind, k -> new LinkedHashMap<>()).computeIfAbsent(String.valueOf(userId), k -> new LinkedHashMap<>());
    }

    /** Ids of the users that hold records of the kind. */
    List<String> usersWith(String kind) {
        return new ArrayList<>(store.getOrDefault(kind, new HashMap<>()).keySet());
    }

    /** Stores each record under its duid (one is made when missing); returns the duids. */
    JsonArray put(String kind, String userId, List<JsonElement> items) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject().deepCopy();
            String id = keyOf(o);
            if (id == null) o.addProperty("duid", id = UUID.randomUUID().toString());
            bucket(kind, userId).put(id, o);
            updated.put(kind + "/" + userId + "/" + id, fmt(new Date(), "yyyy-MM-dd HH:mm:ss"));
            ids.add(id);
        }
        return ids;
    }

    /** Removes the records named by duid strings or by records; returns the duids. */
    JsonArray remove(String kind, String userId, List<JsonElement> items) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : items) {
            String id = e.isJsonPrimitive() ? e.getAsString() : e.isJsonObject() ? keyOf(e.getAsJsonObject()) : null;
            if (id == null) continue;
            bucket(kind, userId).remove(id);
            updated.remove(kind + "/" + userId + "/" + id);
            ids.add(id);
        }
        return ids;
    }

    /** Records of the user whose time lies within [from, to] (null = open end). */
    JsonArray list(String kind, String userId, Long from, Long to) {
        JsonArray out = new JsonArray();
        for (JsonObject o : bucket(kind, userId).values()) {
            Long t = timeOf(o);
            if (t == null || ((from == null || t >= from) && (to == null || t <= to))) out.add(o.deepCopy());
        }
        return out;
    }

    static final String[] KEYS = {"duid", "meal_duid", "recordId", "device_sn", "medicant_id", "id"};
    static final String[] TIME_KEYS = {"start_time", "meal_time", "taking_time", "done_date", "collectTime", "measure_time", "bindingTime", "startTime"};

    static String keyOf(JsonObject o) {
        for (String k : KEYS) if (!blank(str(o, k))) return str(o, k);
        return null;
    }

    /** The record's own time in ms (its first time field), or null. */
    static Long timeOf(JsonObject o) {
        for (String k : TIME_KEYS) if (o.has(k) && !o.get(k).isJsonNull()) return millis(o.get(k));
        return null;
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String first(String... values) {
        for (String v : values) if (!blank(v)) return v;
        return null;
    }

    static Long millis(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        return e.getAsJsonPrimitive().isNumber() ? Long.valueOf(e.getAsLong()) : millis(e.getAsString());
    }

    /** "yyyy-MM-dd HH:mm:ss" (the app's Gson format), shorter forms, or ms. */
    static Long millis(String s) {
        if (blank(s)) return null;
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s.trim()).getTime();
            } catch (ParseException ignored) {
            }
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String fmt(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    private static JsonObject loadSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/backend/resources/backend-seed.json"));
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject(); // lenient: the seed's first line is a comment
        }
    }

    /** One request: its JSON body (form fields and query parameters become string members) and its user. */
    static final class Req {
        final String path;
        final JsonObject body = new JsonObject();
        final HttpExchange ex;
        String uid;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = trim(pathOf(ex));
            addParams(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("form-urlencoded")) addParams(text);
            else if (!type.contains("multipart") && !text.trim().isEmpty()) {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) body.add(m.getKey(), m.getValue());
                else body.add("content", e);
            }
        }

        private void addParams(String q) {
            if (q == null || q.isEmpty()) return;
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                body.addProperty(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        String top(String k) {
            return str(body, k);
        }

        JsonObject content() {
            JsonElement c = body.get("content");
            return c != null && c.isJsonObject() ? c.getAsJsonObject() : null;
        }

        /** A field of the content object, else of the body. */
        String in(String k) {
            return first(str(content(), k), top(k));
        }

        /** The records the body carries: content as a list or one object, or a duids list. */
        List<JsonElement> items() {
            List<JsonElement> out = new ArrayList<>();
            JsonElement c = body.has("content") ? body.get("content") : body.get("duids");
            if (c != null && c.isJsonArray()) c.getAsJsonArray().forEach(out::add);
            else if (c != null && !c.isJsonNull()) out.add(c);
            return out;
        }

        /** The body's time bounds (from_time/to_time or start_time/end_time) in ms. */
        Long from() {
            return millis(first(in("from_time"), in("start_time")));
        }

        Long to() {
            return millis(first(in("to_time"), in("end_time")));
        }

        String host() {
            return first(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + ex.getLocalAddress().getPort());
        }
    }
}
