// Stand-in for the app's backend (api, config and object-storage hosts), for tests and local runs: a small
// HTTP server on 127.0.0.1 that answers from stubs/backend/data.json and keeps what the app posts in memory.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {
    /** The endpoints of one part of the app; answers and returns true when the request is its own. */
    public interface Api {
        boolean handle(BackendServer backend, HttpExchange ex, String path, Map<String, String> params) throws IOException;
    }

    /** Each part's endpoints beside the ones below, tried in turn for any other path. */
    private static final List<Api> APIS = List.of(new ComplaintApi(), new ChatroomApi(), new HomeApi(), new ProfileApi(), new PlayerApi(), new AnnexApi(), new TabsApi(), new CollectApi(), new DownloadApi());
    private static final String DATA = "stubs/backend";
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        // every .json file in the folder adds its top-level members
        data = new JsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(DATA), "*.json")) {
            for (Path file : files) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // a connection that a handler keeps (the attendance socket) must not hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts on a free port and points coral.backend at it. */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    private static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        System.setProperty("coral.backend", backend.origin());
        return backend;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("coral.backend");
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The data the answers are computed from; a test may change it. */
    public JsonObject data() {
        return data;
    }

    /** The last code sent by sendSms to this phone of this area, or null. */
    public String smsCode(String area, String phone) {
        return smsCodes.get(area + " " + phone);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("X-Original-Host");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host != null && host.endsWith(".myqcloud.com")) {
                storage(ex, host + path, body);
                return;
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            switch (path) {
                case "/web/config/AppUpdateConfig_coral.json":
                    send(ex, 200, "application/json; charset=utf-8", data.get("update").toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/onlineapi/user/app/loginHash":
                    JsonObject account = null;
                    for (JsonElement e : data.getAsJsonArray("accounts")) {
                        JsonObject a = e.getAsJsonObject();
                        if (hash("SHA-256", a.get("phone").getAsString() + ":example_salt").toUpperCase().equals(p.get("phone_hash"))
                                && passwordHash(a).equals(p.get("password_hash"))) {
                            account = a;
                        }
                    }
                    if (account == null) json(ex, "400", "账号或密码错误", null);
                    else login(ex, account);
                    break;
                case "/onlineapi/common/index/sendSms":
                    if (account(p.get("area"), p.get("phone")) == null) {
                        json(ex, "400", "该手机号未注册", null);
                    } else {
                        smsCodes.put(p.get("area") + " " + p.get("phone"), String.format("%06d", random.nextInt(1_000_000)));
                        json(ex, "200", "验证码已发送", null);
                    }
                    break;
                case "/onlineapi/user/app/phoneLogin":
                    String code = smsCode(p.get("area"), p.get("phone"));
                    if (code == null || !code.equals(p.get("code"))) {
                        json(ex, "400", "验证码错误", null);
                    } else {
                        smsCodes.remove(p.get("area") + " " + p.get("phone"));
                        login(ex, account(p.get("area"), p.get("phone")));
                    }
                    break;
                case "/onlineapi/user/app/register":
                    if (p.getOrDefault("phone", "").isEmpty()) {
                        json(ex, "400", "请输入手机号", null);
                        break;
                    }
                    if (account(p.get("area"), p.get("phone")) != null) {
                        json(ex, "400", "该手机号已注册", null);
                        break;
                    }
                    String fansId = "fans_" + p.get("area") + p.get("phone");
                    JsonObject created = new JsonObject();
                    created.addProperty("fansId", fansId);
                    created.addProperty("org_id", p.get("org_id"));
                    created.addProperty("nick_name", p.getOrDefault("nick", p.get("phone")));
                    created.addProperty("icon", "https://res-live.example/admin/img/youke_header.png");
                    created.addProperty("account", p.get("phone"));
                    created.addProperty("sign", "sig_" + fansId);
                    created.addProperty("imAccount", fansId);
                    created.addProperty("is_bind", "0");
                    JsonObject registered = new JsonObject();
                    for (String key : new String[]{"phone", "area", "password"}) registered.addProperty(key, p.get(key));
                    registered.add("user", created);
                    data.getAsJsonArray("accounts").add(registered);
                    login(ex, registered);
                    break;
                case "/onlineapi/common/index/getCosSign":
                    if (user(ex, p) == null) break;
                    JsonObject credentials = new JsonObject();
                    credentials.addProperty("tmpSecretId", "AKID" + secret());
                    credentials.addProperty("tmpSecretKey", secret());
                    credentials.addProperty("sessionToken", secret() + secret());
                    JsonObject sign = new JsonObject();
                    long now = System.currentTimeMillis() / 1000;
                    sign.add("credentials", credentials);
                    sign.addProperty("startTime", now);
                    sign.addProperty("expiredTime", now + 1800);
                    json(ex, "200", "success", sign);
                    break;
                case "/onlineapi/user/index/updateUserInfo":
                    JsonObject user = user(ex, p);
                    if (user == null) break;
                    for (String key : new String[]{"icon", "sex", "nick_name"}) {
                        if (p.get(key) != null) user.addProperty(key, p.get(key));
                    }
                    json(ex, "200", "修改成功", user);
                    break;
                case "/onlineapi/user/announcement":
                    if (user(ex, p) != null) json(ex, "200", "success", data.getAsJsonArray("notices"));
                    break;
                default:
                    for (Api api : APIS) {
                        if (api.handle(this, ex, path, p)) return;
                    }
                    json(ex, 404, "404", "not found: " + path, null);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Object storage here only keeps PUT bodies and returns them on GET, keyed by host and path.
     * No request signature is checked, and any other request or an unknown key gets this stub's
     * JSON 404. COS itself answers errors as XML and refuses a request to a private bucket whose
     * signature does not match.
     */
    private void storage(HttpExchange ex, String key, byte[] body) throws IOException {
        if ("PUT".equals(ex.getRequestMethod())) {
            objects.put(key, body);
            ex.getResponseHeaders().set("ETag", "\"" + hash("MD5", body) + "\"");
            send(ex, 200, "text/plain", new byte[0]);
        } else if ("GET".equals(ex.getRequestMethod()) && objects.containsKey(key)) {
            send(ex, 200, "application/octet-stream", objects.get(key));
        } else {
            json(ex, 404, "404", "no such object: " + key, null);
        }
    }

    private void login(HttpExchange ex, JsonObject account) throws IOException {
        JsonObject user = account.getAsJsonObject("user");
        String token = secret();
        sessions.values().removeIf(u -> u == user);
        sessions.put(token, user);
        JsonObject answer = user.deepCopy();
        answer.addProperty("token", token);
        json(ex, "200", "登录成功", answer);
    }

    /** The user of the request's token, or null after answering 100068, or 100067 once the user's study access has ended. */
    public JsonObject user(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject user = p.get("token") == null ? null : sessions.get(p.get("token"));
        if (user == null) {
            json(ex, "100068", "身份验证已失效,请重新登录", null);
        } else if (user.has("study_end") && LocalDate.parse(user.get("study_end").getAsString()).isBefore(LocalDate.now())) {
            json(ex, "100067", "学习权限已过期", null);
            return null;
        }
        return user;
    }

    /** The hash the app sends for the account's password; a changed password is kept only as its hash. */
    public static String passwordHash(JsonObject account) {
        return account.has("password_hash") ? account.get("password_hash").getAsString()
                : hash("MD5", "Example@" + account.get("password").getAsString());
    }

    private JsonObject account(String area, String phone) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("phone").getAsString().equals(phone) && a.get("area").getAsString().equals(area)) return a;
        }
        return null;
    }

    private String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String hash(String algorithm, String text) {
        return hash(algorithm, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void json(HttpExchange ex, String code, String message, JsonElement data) throws IOException {
        json(ex, 200, code, message, data);
    }

    private static void json(HttpExchange ex, int status, String code, String message, JsonElement data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("data", data);
        send(ex, status, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.origin());
    }
}
