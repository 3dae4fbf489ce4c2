// Stand-in for the school's SkoolBag/MySchoolApps REST server (not available): in-memory data seeded from seed.json.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SchoolServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_SEED = "stubs/schoolserver/seed.json";
    public static final String DEFAULT_PASSWORD = "welcome";
    private static final String SERVER_NAME = "SchoolServer";

    // path under /api/ -> { key of the list in a GET answer, key a POSTed item is wrapped in (null: read only),
    //                       "own" when each user sees only the items they posted (staff see all absentee notes) }
    private static final String[][] LISTS = {
            {"alerts", "alerts", null, null},
            {"events", "events", null, null},
            {"news", "news", null, null},
            {"newsletter", "newsletter", null, null},
            {"category", "category", null, null},
            {"cool_content", "cool_content", null, null},
            {"sponsors", "sponsor", null, null},
            {"gallery", "gallery", "gallery", null},
            {"pins", "pins", "pin", "own"},
            {"absentee", "absentee", "absentee", "own"},
            {"notification_credentials", "notification_credentials", "notification_credentials", "own"}
    };

    private static SchoolServer shared;

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final String seedPath;
    private JsonObject db;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private SchoolServer(HttpServer http, int port, String seedPath) {
        this.http = http;
        this.port = port;
        this.seedPath = seedPath;
        this.pool = http == null ? null : Executors.newCachedThreadPool();
    }

    public static SchoolServer start(int port, String seedPath) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SchoolServer server = new SchoolServer(http, port, seedPath);
        server.reset();
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public void stop() {
        synchronized (SchoolServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
        }
    }

    public int getPort() {
        return port;
    }

    // For tests: one server per JVM on the default port; a server of ours already on that port is used as it is.
    public static synchronized SchoolServer ensureRunning() throws IOException {
        if (shared == null) {
            try {
                shared = start(DEFAULT_PORT, DEFAULT_SEED);
            } catch (BindException e) {
                if (!isOurs(DEFAULT_PORT)) {
                    throw e;
                }
                shared = new SchoolServer(null, DEFAULT_PORT, DEFAULT_SEED);
            }
        }
        return shared;
    }

    // Reloads the seed: data back to its first state (tokens of users that still exist stay valid).
    public synchronized void reset() throws IOException {
        if (http == null) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_reset").openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 200) {
                throw new IOException("reset failed: " + c.getResponseCode());
            }
            return;
        }
        db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String name : new String[]{"users", "classes", "messages"}) {
            if (!db.has(name)) {
                db.add(name, new JsonArray());
            }
        }
        for (String[] list : LISTS) {
            if (!db.has(list[0])) {
                db.add(list[0], new JsonArray());
            }
        }
        files.clear();
        for (Map.Entry<String, JsonElement> e : db.entrySet()) {
            for (JsonElement item : e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : new JsonArray()) {
                for (Map.Entry<String, JsonElement> f : item.getAsJsonObject().entrySet()) {
                    String v = f.getValue().isJsonPrimitive() ? f.getValue().getAsString() : "";
                    if (v.startsWith("/files/")) {
                        String name = v.substring(7);
                        files.put(name, name.endsWith(".pdf") ? pdf(str(item.getAsJsonObject(), "title")) : image(name));
                    }
                }
            }
        }
    }

    private static boolean isOurs(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/resetting/request").openConnection();
            return SERVER_NAME.equals(c.getHeaderField("Server"));
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        start(port, seed);
        System.out.println("School server stand-in running at http://localhost:" + port + " (seed " + seed + "); Ctrl-C stops it");
    }

    // ---- HTTP plumbing ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "Ok!");
        if (key != null) {
            o.add(key, value);
        }
        return json(200, o);
    }

    private static Reply fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "Error");
        o.addProperty("error", message);
        return json(status, o);
    }

    private static Reply oauthError(int status, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return json(status, o);
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = readAll(ex.getRequestBody());
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!query.containsKey("access_token") && auth != null && auth.startsWith("Bearer ")) {
                query.put("access_token", auth.substring(7).trim());
            }
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Server", SERVER_NAME);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // A JSON object body as it is; a form body as an object of its fields.
    private static JsonObject bodyObject(String body) {
        String b = body.trim();
        if (b.startsWith("{")) {
            return JsonParser.parseString(b).getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : parseForm(b).entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    // ---- routes ----

    private Reply route(String method, String path, Map<String, String> query, String body, String base) throws IOException {
        if (path.equals("/oauth/v2/token") && method.equals("POST")) {
            JsonObject p = bodyObject(body);
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!p.has(e.getKey())) {
                    p.addProperty(e.getKey(), e.getValue());
                }
            }
            return token(p);
        }
        if (path.equals("/resetting/request")) {
            return resetPage(method.equals("POST") ? parseForm(body).get("email") : null);
        }
        if (path.startsWith("/files/") && method.equals("GET")) {
            String name = path.substring(7);
            byte[] data = files.get(name);
            if (data == null) {
                return fail(404, "no file " + name);
            }
            String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "image/jpeg";
            return new Reply(200, type, data);
        }
        if (path.equals("/_reset") && method.equals("POST")) {
            reset();
            return ok(null, null);
        }
        if (!path.startsWith("/api/")) {
            return fail(404, "not found: " + path);
        }
        String res = path.substring(5);
        if (res.equals("user") && method.equals("POST")) {
            return register(bodyObject(body));
        }
        JsonObject me = find("users", accessTokens.get(query.get("access_token")));
        if (me == null) {
            return oauthError(401, "invalid_grant", "The access token provided is invalid.");
        }
        JsonObject in = body.trim().isEmpty() ? new JsonObject() : bodyObject(body);
        switch (method + " " + res) {
            case "GET user":
                return json(200, wrap("user", withBase(userView(me), base)));
            case "PUT user":
                return updateUser(me, in.has("users") ? in.getAsJsonObject("users") : in, base);
            case "GET users":
                JsonArray users = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (!sameId(u, me)) {
                        JsonObject o = new JsonObject();
                        for (String k : new String[]{"id", "name", "email", "contact_number"}) {
                            o.add(k, u.has(k) ? u.get(k) : JsonNull.INSTANCE);
                        }
                        o.add("accessLevel", u.get("access_level"));
                        users.add(o);
                    }
                }
                return json(200, wrap("user", users));
            case "GET messages":
                JsonArray mine = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("messages")) {
                    if (str(e.getAsJsonObject(), "to_user").equals(str(me, "id"))) {
                        mine.add(e);
                    }
                }
                return ok("messages", mine);
            case "POST messages":
                return sendMessage(me, in.has("messages") && in.get("messages").isJsonObject() ? in.getAsJsonObject("messages") : in);
            case "GET classes":
                JsonArray classes = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("classes")) {
                    if (str(e.getAsJsonObject(), "teacher_id").equals(str(me, "id"))) {
                        classes.add(e);
                    }
                }
                return ok("classes", classes);
            case "POST sponsors/click":
                JsonObject click = in.has("sponsor_click") ? in.getAsJsonObject("sponsor_click") : in;
                JsonObject sponsor = find("sponsors", str(click, "sponsor_id"));
                if (sponsor == null) {
                    return fail(404, "no sponsor " + str(click, "sponsor_id"));
                }
                sponsor.addProperty("clicks", (sponsor.has("clicks") ? sponsor.get("clicks").getAsInt() : 0) + 1);
                return ok("sponsor", withBase(sponsor, base));
            case "PUT absentee":
                return updateAbsentee(me, in.has("absentee") ? in.getAsJsonObject("absentee") : in, base);
        }
        for (String[] list : LISTS) {
            if (list[0].equals(res)) {
                if (method.equals("GET")) {
                    boolean seeAll = list[3] == null || (res.equals("absentee") && isStaff(me));
                    JsonArray items = new JsonArray();
                    for (JsonElement e : db.getAsJsonArray(res)) {
                        if (seeAll || str(e.getAsJsonObject(), "user_id").equals(str(me, "id"))) {
                            items.add(withBase(e, base));
                        }
                    }
                    return json(200, wrap(list[1], items));
                }
                if (method.equals("POST") && list[2] != null) {
                    JsonObject item = in.has(list[2]) && in.get(list[2]).isJsonObject() ? in.getAsJsonObject(list[2]) : in;
                    return addItem(me, res, list[2], item.deepCopy(), base);
                }
                return fail(405, method + " not allowed on " + path);
            }
        }
        return fail(404, "not found: " + path);
    }

    private Reply token(JsonObject p) {
        JsonObject user;
        String grant = str(p, "grant_type");
        if (grant.equals("password")) {
            user = null;
            for (JsonElement e : db.getAsJsonArray("users")) {
                if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(str(p, "username"))) {
                    user = e.getAsJsonObject();
                }
            }
            if (user == null || !str(user, "password").equals(str(p, "password"))) {
                return oauthError(400, "invalid_grant", "Invalid username and password combination");
            }
        } else if (grant.equals("refresh_token")) {
            user = find("users", refreshTokens.remove(str(p, "refresh_token")));
            if (user == null) {
                return oauthError(400, "invalid_grant", "Invalid refresh token");
            }
        } else {
            return oauthError(400, "unsupported_grant_type", "Invalid grant_type parameter or parameter missing");
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, str(user, "id"));
        refreshTokens.put(refresh, str(user, "id"));
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("expires_in", 3600);
        t.addProperty("token_type", "bearer");
        t.add("scope", JsonNull.INSTANCE);
        t.addProperty("refresh_token", refresh);
        return json(200, t);
    }

    private Reply register(JsonObject in) {
        JsonObject u = in.has("users") && in.get("users").isJsonObject() ? in.getAsJsonObject("users") : in;
        if (str(u, "email").isEmpty() || str(u, "name").isEmpty()) {
            return fail(400, "email and name are required");
        }
        if (userByEmail(str(u, "email"), null) != null) {
            return fail(400, "a user with e-mail " + str(u, "email") + " already exists");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId(db.getAsJsonArray("users")));
        user.addProperty("name", str(u, "name"));
        user.addProperty("email", str(u, "email"));
        user.addProperty("password", str(u, "password").isEmpty() ? DEFAULT_PASSWORD : str(u, "password"));
        user.addProperty("access_level", str(u, "access_level").isEmpty() ? "parent" : str(u, "access_level").toLowerCase());
        user.addProperty("contact_number", str(u, "contact_number"));
        user.addProperty("date_created", now());
        JsonArray students = new JsonArray();
        if (u.has("students") && u.get("students").isJsonArray()) {
            int next = nextStudentId();
            for (JsonElement s : u.getAsJsonArray("students")) {
                JsonObject student = s.getAsJsonObject().deepCopy();
                student.addProperty("id", next++);
                students.add(student);
            }
        }
        user.add("students", students);
        db.getAsJsonArray("users").add(user);
        return ok("user", userView(user));
    }

    private Reply updateUser(JsonObject me, JsonObject in, String base) {
        if (in.has("email") && !str(in, "email").isEmpty() && userByEmail(str(in, "email"), me) != null) {
            return fail(400, "a user with e-mail " + str(in, "email") + " already exists");
        }
        for (String k : new String[]{"name", "email", "contact_number", "password", "android_version"}) {
            if (!str(in, k).isEmpty()) {
                me.addProperty(k, str(in, k));
            }
        }
        me.addProperty("date_updated", now());
        return ok("user", withBase(userView(me), base));
    }

    private Reply sendMessage(JsonObject me, JsonObject in) {
        if (str(in, "subject").isEmpty() || (str(in, "message").isEmpty() && str(in, "messages").isEmpty())) {
            return fail(400, "subject and message are required");
        }
        JsonArray to = new JsonArray();
        JsonElement list = in.get("to_user");
        for (JsonElement e : list == null ? new JsonArray() : list.isJsonArray() ? list.getAsJsonArray() : wrapArray(list)) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
            if (find("users", id) == null) {
                return fail(400, "no user " + id);
            }
            to.add(id);
        }
        if (to.size() == 0) {
            return fail(400, "to_user is required");
        }
        JsonArray sent = new JsonArray();
        for (JsonElement id : to) {
            JsonObject m = new JsonObject();
            m.addProperty("id", nextId(db.getAsJsonArray("messages")));
            m.addProperty("from_user", str(me, "name"));
            m.addProperty("from_user_id", str(me, "id"));
            m.addProperty("to_user", id.getAsString());
            m.addProperty("subject", str(in, "subject"));
            m.addProperty("message", str(in, "message").isEmpty() ? str(in, "messages") : str(in, "message"));
            m.addProperty("messages", str(in, "messages").isEmpty() ? str(in, "message") : str(in, "messages"));
            m.addProperty("date_sent", now());
            db.getAsJsonArray("messages").add(m);
            sent.add(m);
        }
        return ok("messages", sent);
    }

    private Reply updateAbsentee(JsonObject me, JsonObject in, String base) {
        if (!isStaff(me)) {
            return fail(403, "only staff can process absentee notes");
        }
        JsonObject note = find("absentee", str(in, "id"));
        if (note == null) {
            return fail(404, "no absentee note " + str(in, "id"));
        }
        String status = str(in, "status").toLowerCase();
        if (!status.equals("pending") && !status.equals("approved") && !status.equals("rejected")) {
            return fail(400, "status must be pending, approved or rejected");
        }
        note.addProperty("status", status);
        note.addProperty("date_updated", now());
        return ok("absentee", withBase(note, base));
    }

    private Reply addItem(JsonObject me, String res, String key, JsonObject item, String base) {
        JsonArray list = db.getAsJsonArray(res);
        item.addProperty("id", nextId(list));
        item.addProperty("user_id", str(me, "id"));
        item.addProperty("date_created", now());
        if (res.equals("pins")) {
            for (JsonElement e : list) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "user_id").equals(str(me, "id")) && str(p, "resource_id").equals(str(item, "resource_id"))
                        && str(p, "record_id").equals(str(item, "record_id"))) {
                    return ok(key, p);
                }
            }
            String r = str(item, "resource_id").toLowerCase();
            JsonObject target = null;
            for (String[] l : LISTS) {
                if (l[0].equals(r) || l[0].equals(r + "s")) {
                    target = find(l[0], str(item, "record_id"));
                }
            }
            if (target == null) {
                return fail(404, "no " + str(item, "resource_id") + " " + str(item, "record_id"));
            }
            item.addProperty("title", str(target, "title"));
            item.addProperty("content", str(target, "description"));
        } else if (res.equals("absentee")) {
            item.addProperty("status", "pending");
        } else if (res.equals("notification_credentials")) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (str(list.get(i).getAsJsonObject(), "device_id").equals(str(item, "device_id"))) {
                    list.remove(i);
                }
            }
        }
        if (item.has("attachment") && !str(item, "attachment").startsWith("/files/")) {
            try {
                String name = res + "-" + str(item, "id") + ".jpg";
                files.put(name, Base64.getMimeDecoder().decode(str(item, "attachment")));
                item.addProperty("attachment", "/files/" + name);
            } catch (IllegalArgumentException e) {
                return fail(400, "attachment is not base64");
            }
        }
        list.add(item);
        return ok(key, withBase(item, base));
    }

    private Reply resetPage(String email) {
        if (email == null) {
            return html("Reset your password", "<form method=\"post\" action=\"/resetting/request\">"
                    + "<label>E-mail address <input type=\"email\" name=\"email\"></label> <button type=\"submit\">Reset password</button></form>");
        }
        String safe = email.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return html("Reset your password", userByEmail(email, null) != null
                ? "<p>An account uses " + safe + ". This stand-in sends no e-mail; its seeded passwords are in the README.</p>"
                : "<p>No account uses " + safe + ".</p><p><a href=\"/resetting/request\">Try again</a></p>");
    }

    // ---- data helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray wrapArray(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static boolean sameId(JsonObject a, JsonObject b) {
        return str(a, "id").equals(str(b, "id"));
    }

    private static boolean isStaff(JsonObject user) {
        return str(user, "access_level").equalsIgnoreCase("admin") || str(user, "access_level").equalsIgnoreCase("teacher");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private JsonObject find(String list, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JsonElement e : db.getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userByEmail(String email, JsonObject except) {
        for (JsonElement e : db.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "email").equalsIgnoreCase(email) && (except == null || !sameId(u, except))) {
                return u;
            }
        }
        return null;
    }

    private static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) {
            try {
                max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), "id")));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers do not count
            }
        }
        return max + 1;
    }

    private int nextStudentId() {
        JsonArray all = new JsonArray();
        for (String holder : new String[]{"users", "classes"}) {
            for (JsonElement e : db.getAsJsonArray(holder)) {
                if (e.getAsJsonObject().has("students")) {
                    all.addAll(e.getAsJsonObject().getAsJsonArray("students"));
                }
            }
        }
        return nextId(all);
    }

    // The user without the password, with the names of the teachers of the classes their students (or they) are in.
    private JsonObject userView(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.remove("password");
        if (!u.has("students")) {
            u.add("students", new JsonArray());
        }
        JsonArray teachers = new JsonArray();
        for (JsonElement c : db.getAsJsonArray("classes")) {
            boolean in = false;
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("students")) {
                String sid = str(s.getAsJsonObject(), "id");
                in |= str(s.getAsJsonObject(), "student_id").equals(str(user, "id"));
                for (JsonElement mine : u.getAsJsonArray("students")) {
                    in |= str(mine.getAsJsonObject(), "id").equals(sid);
                }
            }
            JsonObject teacher = find("users", str(c.getAsJsonObject(), "teacher_id"));
            JsonPrimitive name = new JsonPrimitive(str(teacher, "name"));
            if (in && teacher != null && !teachers.contains(name)) {
                teachers.add(name);
            }
        }
        u.add("teachers", teachers);
        return u;
    }

    // A copy whose "/files/..." strings are full URLs on the host the client used.
    private static JsonElement withBase(JsonElement e, String base) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(base + e.getAsString());
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(withBase(x, base));
            }
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                o.add(x.getKey(), withBase(x.getValue(), base));
            }
            return o;
        }
        return e;
    }

    // ---- served files ----

    // A one-page PDF showing the text.
    private static byte[] pdf(String text) {
        String t = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 72 720 Td (" + t + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // A small plain image in a colour of its own (PNG, or JPEG for other names).
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(180, 65, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }
}
