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
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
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
    // the password of a user who registers without one (the app's sign-up form has no password field)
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
            {"notification_credentials", "notification_credentials", "notification_credentials", "own"},
            // kept in the same store, served by their own routes
            {"users", null, null, null},
            {"classes", null, null, null},
            {"messages", null, null, null}
    };

    private static SchoolServer shared;

    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final String seedPath;
    private JsonObject db;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    private SchoolServer(HttpServer http, int port, String seedPath) {
        this.http = http;
        this.port = port;
        this.seedPath = seedPath;
        this.pool = http == null ? null : Executors.newCachedThreadPool();
    }

    // Binds 127.0.0.1:port, loads the seed and serves until stop().
    public static SchoolServer start(int port, String seedPath) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            SchoolServer server = new SchoolServer(http, port, seedPath);
            server.reset();
            http.createContext("/", server::handle);
            http.setExecutor(server.pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
    public static synchronized SchoolServer ensureRunning() {
        if (shared == null) {
            try {
                shared = start(DEFAULT_PORT, DEFAULT_SEED);
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException) || !isOurs(DEFAULT_PORT)) {
                    throw e;
                }
                shared = new SchoolServer(null, DEFAULT_PORT, DEFAULT_SEED);
            }
        }
        return shared;
    }

    // Reloads the seed: the data is back in its first state (tokens of users that still exist stay valid).
    public synchronized void reset() {
        try {
            if (http == null) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_reset").openConnection();
                c.setRequestMethod("POST");
                if (c.getResponseCode() != 200) {
                    throw new IOException("reset failed: HTTP " + c.getResponseCode());
                }
                return;
            }
            db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
            files.clear();
            for (String[] list : LISTS) {
                db.add(list[0], db.has(list[0]) ? db.get(list[0]) : new JsonArray());
            }
            // every "/files/..." value of a seed item gets a file: a PDF with the item's title, or a small image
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
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // For tests: empties one list of the server this JVM started.
    public synchronized void clear(String list) {
        db.add(list, new JsonArray());
    }

    private static boolean isOurs(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/resetting/request").openConnection();
            return SERVER_NAME.equals(c.getHeaderField("Server"));
        } catch (IOException e) {
            return false;
        }
    }

    // Arguments: [port (8765)] [seed file (stubs/schoolserver/seed.json)]
    public static void main(String[] args) {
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
        return json(200, key == null ? obj("status", "Ok!") : obj("status", "Ok!", key, value));
    }

    private static Reply fail(int status, String message) {
        return json(status, obj("status", "Error", "error", message));
    }

    private static Reply oauthError(int status, String error, String description) {
        return json(status, obj("error", error, "error_description", description));
    }

    private static Reply html(String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Reset your password</title></head>"
                + "<body><h1>Reset your password</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body,
                        "http://" + (host != null ? host : "127.0.0.1:" + port));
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

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // A JSON object body as it is; a form body as an object of its fields.
    private static JsonObject bodyObject(String body) {
        if (body.trim().startsWith("{")) {
            return JsonParser.parseString(body).getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : parseForm(body.trim()).entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    // ---- routes ----

    private Reply route(String method, String path, Map<String, String> query, String body, String base) {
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
            byte[] data = files.get(path.substring(7));
            String type = path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png" : "image/jpeg";
            return data == null ? fail(404, "no file " + path) : new Reply(200, type, data);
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
            return register(inner(bodyObject(body), "users"));
        }
        JsonObject me = find("users", "id", tokens.get(query.get("access_token")));
        if (me == null) {
            return oauthError(401, "invalid_grant", "The access token provided is invalid.");
        }
        JsonObject in = body.trim().isEmpty() ? new JsonObject() : bodyObject(body);
        switch (method + " " + res) {
            case "GET user":
                return json(200, obj("user", withBase(userView(me), base)));
            case "PUT user":
                return updateUser(me, inner(in, "users"), base);
            case "GET users":
                JsonArray users = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (!str(u, "id").equals(str(me, "id"))) {
                        users.add(obj("id", u.get("id"), "name", u.get("name"), "email", u.get("email"),
                                "contact_number", u.get("contact_number"), "accessLevel", u.get("access_level")));
                    }
                }
                return json(200, obj("user", users));
            case "GET messages":
                return ok("messages", filter("messages", "to_user", str(me, "id")));
            case "POST messages":
                return sendMessage(me, inner(in, "messages"));
            case "GET classes":
                return ok("classes", filter("classes", "teacher_id", str(me, "id")));
            case "POST sponsors/click":
                JsonObject sponsor = find("sponsors", "id", str(inner(in, "sponsor_click"), "sponsor_id"));
                if (sponsor == null) {
                    return fail(404, "no such sponsor");
                }
                sponsor.addProperty("clicks", (sponsor.has("clicks") ? sponsor.get("clicks").getAsInt() : 0) + 1);
                return ok("sponsor", withBase(sponsor, base));
            case "PUT absentee":
                return updateAbsentee(me, inner(in, "absentee"), base);
        }
        for (String[] list : LISTS) {
            if (!list[0].equals(res) || list[1] == null) {
                continue;
            }
            if (method.equals("GET")) {
                boolean all = list[3] == null || (res.equals("absentee") && isStaff(me));
                return json(200, obj(list[1], withBase(all ? db.get(res) : filter(res, "user_id", str(me, "id")), base)));
            }
            if (method.equals("POST") && list[2] != null) {
                return addItem(me, res, list[2], inner(in, list[2]).deepCopy(), base);
            }
            return fail(405, method + " not allowed on " + path);
        }
        return fail(404, "not found: " + path);
    }

    private Reply token(JsonObject p) {
        if (!str(p, "grant_type").equals("password")) {
            return oauthError(400, "unsupported_grant_type", "Invalid grant_type parameter or parameter missing");
        }
        JsonObject user = find("users", "email", str(p, "username"));
        if (user == null || !str(user, "password").equals(str(p, "password"))) {
            return oauthError(400, "invalid_grant", "Invalid username and password combination");
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, str(user, "id"));
        return json(200, obj("access_token", access, "expires_in", 3600, "token_type", "bearer", "scope", null,
                "refresh_token", UUID.randomUUID().toString().replace("-", "")));
    }

    private Reply register(JsonObject u) {
        if (str(u, "email").isEmpty() || str(u, "name").isEmpty()) {
            return fail(400, "email and name are required");
        }
        if (find("users", "email", str(u, "email")) != null) {
            return fail(400, "a user with e-mail " + str(u, "email") + " already exists");
        }
        JsonArray students = new JsonArray();
        int next = nextStudentId();
        for (JsonElement s : u.has("students") && u.get("students").isJsonArray() ? u.getAsJsonArray("students") : new JsonArray()) {
            JsonObject student = s.getAsJsonObject().deepCopy();
            student.addProperty("id", next++);
            students.add(student);
        }
        JsonObject user = obj("id", nextId(db.getAsJsonArray("users")), "name", str(u, "name"), "email", str(u, "email"),
                "password", str(u, "password").isEmpty() ? DEFAULT_PASSWORD : str(u, "password"),
                "access_level", str(u, "access_level").isEmpty() ? "parent" : str(u, "access_level").toLowerCase(),
                "contact_number", str(u, "contact_number"), "students", students, "date_created", now());
        db.getAsJsonArray("users").add(user);
        return ok("user", userView(user));
    }

    private Reply updateUser(JsonObject me, JsonObject in, String base) {
        JsonObject other = find("users", "email", str(in, "email"));
        if (other != null && other != me) {
            return fail(400, "a user with e-mail " + str(in, "email") + " already exists");
        }
        for (String k : new String[]{"name", "email", "contact_number", "password", "android_version"}) {
            if (!str(in, k).isEmpty()) {
                me.addProperty(k, str(in, k));
            }
        }
        // a student of the same name gets the new year; another is added
        int next = nextStudentId();
        for (JsonElement s : in.has("students") ? in.getAsJsonArray("students") : new JsonArray()) {
            JsonObject student = null;
            for (JsonElement mine : me.getAsJsonArray("students")) {
                student = str(mine.getAsJsonObject(), "name").equals(str(s.getAsJsonObject(), "name")) ? mine.getAsJsonObject() : student;
            }
            if (student == null) {
                student = obj("id", next++, "student_id", "", "name", str(s.getAsJsonObject(), "name"));
                me.getAsJsonArray("students").add(student);
            }
            student.addProperty("year_level", str(s.getAsJsonObject(), "year_level"));
        }
        me.addProperty("date_updated", now());
        return ok("user", withBase(userView(me), base));
    }

    // One message per recipient; to_user is [{"id": n}, ...] (or plain ids).
    private Reply sendMessage(JsonObject me, JsonObject in) {
        String text = str(in, "messages").isEmpty() ? str(in, "message") : str(in, "messages");
        if (str(in, "subject").isEmpty() || text.isEmpty()) {
            return fail(400, "subject and message are required");
        }
        JsonElement to = in.has("to_user") && !in.get("to_user").isJsonNull() ? in.get("to_user") : new JsonArray();
        JsonArray ids = new JsonArray();
        for (JsonElement e : to.isJsonArray() ? to.getAsJsonArray() : arrayOf(to)) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
            if (find("users", "id", id) == null) {
                return fail(400, "no user " + id);
            }
            ids.add(id);
        }
        if (ids.size() == 0) {
            return fail(400, "to_user is required");
        }
        JsonArray sent = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject m = obj("id", nextId(db.getAsJsonArray("messages")), "from_user", str(me, "name"),
                    "from_user_id", str(me, "id"), "to_user", id, "subject", str(in, "subject"),
                    "message", str(in, "message").isEmpty() ? text : str(in, "message"), "messages", text, "date_sent", now());
            db.getAsJsonArray("messages").add(m);
            sent.add(m);
        }
        return ok("messages", sent);
    }

    private Reply updateAbsentee(JsonObject me, JsonObject in, String base) {
        if (!isStaff(me)) {
            return fail(403, "only staff can process absentee notes");
        }
        JsonObject note = find("absentee", "id", str(in, "id"));
        String status = str(in, "status").toLowerCase();
        if (note == null) {
            return fail(404, "no absentee note " + str(in, "id"));
        }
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
            // a pin names its record by resource ("alert(s)", "event(s)", "news", "newsletter") and id
            for (JsonElement e : filter("pins", "user_id", str(me, "id"))) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "resource_id").equals(str(item, "resource_id")) && str(p, "record_id").equals(str(item, "record_id"))) {
                    return ok(key, p);
                }
            }
            String r = str(item, "resource_id").toLowerCase();
            JsonObject target = null;
            for (String[] l : LISTS) {
                if (l[1] != null && (l[0].equals(r) || l[0].equals(r + "s"))) {
                    target = find(l[0], "id", str(item, "record_id"));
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
        // a base64 attachment (photo, signature) becomes a served file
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

    // The forgot-password page; it sends no e-mail, it only says whether an account uses the address.
    private Reply resetPage(String email) {
        if (email == null) {
            return html("<form method=\"post\" action=\"/resetting/request\"><label>E-mail address "
                    + "<input type=\"email\" name=\"email\"></label> <button type=\"submit\">Reset password</button></form>");
        }
        String safe = email.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return html(find("users", "email", email) != null
                ? "<p>An account uses " + safe + ". This stand-in sends no e-mail: ask the school office for a new password.</p>"
                : "<p>No account uses " + safe + ".</p><p><a href=\"/resetting/request\">Try again</a></p>");
    }

    // ---- data helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    // A JSON object from key, value pairs (values: JsonElement, String, Number or null).
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray arrayOf(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    // The object under key (the app wraps posted items: {"users": {...}}), or the body itself.
    private static JsonObject inner(JsonObject in, String key) {
        return in.has(key) && in.get(key).isJsonObject() ? in.getAsJsonObject(key) : in;
    }

    private static boolean isStaff(JsonObject user) {
        return str(user, "access_level").equalsIgnoreCase("admin") || str(user, "access_level").equalsIgnoreCase("teacher");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // The items of a list whose key has that value (e-mails compare ignoring case).
    private JsonArray filter(String list, String key, String value) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.getAsJsonArray(list)) {
            String v = str(e.getAsJsonObject(), key);
            if (value != null && !value.isEmpty() && (key.equals("email") ? v.equalsIgnoreCase(value) : v.equals(value))) {
                a.add(e);
            }
        }
        return a;
    }

    private JsonObject find(String list, String key, String value) {
        JsonArray a = filter(list, key, value);
        return a.size() == 0 ? null : a.get(0).getAsJsonObject();
    }

    private static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) {
            String id = str(e.getAsJsonObject(), "id");
            max = id.matches("\\d+") ? Math.max(max, Integer.parseInt(id)) : max;
        }
        return max + 1;
    }

    private int nextStudentId() {
        JsonArray all = new JsonArray();
        for (String holder : new String[]{"users", "classes"}) {
            for (JsonElement e : db.getAsJsonArray(holder)) {
                all.addAll(e.getAsJsonObject().has("students") ? e.getAsJsonObject().getAsJsonArray("students") : new JsonArray());
            }
        }
        return nextId(all);
    }

    // The user without the password, with the names of the teachers of the classes their students (or they) are in.
    private JsonObject userView(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.remove("password");
        u.add("students", u.has("students") ? u.get("students") : new JsonArray());
        JsonArray teachers = new JsonArray();
        for (JsonElement c : db.getAsJsonArray("classes")) {
            boolean in = false;
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("students")) {
                in |= str(s.getAsJsonObject(), "student_id").equals(str(user, "id"));
                for (JsonElement mine : u.getAsJsonArray("students")) {
                    in |= str(mine.getAsJsonObject(), "id").equals(str(s.getAsJsonObject(), "id"));
                }
            }
            JsonObject teacher = find("users", "id", str(c.getAsJsonObject(), "teacher_id"));
            if (in && teacher != null && !teachers.contains(teacher.get("name"))) {
                teachers.add(teacher.get("name"));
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
        JsonElement copy = e.deepCopy();
        if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                copy.getAsJsonArray().set(i, withBase(e.getAsJsonArray().get(i), base));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                copy.getAsJsonObject().add(x.getKey(), withBase(x.getValue(), base));
            }
        }
        return copy;
    }

    // ---- served files ----

    // A one-page PDF showing the text.
    private static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // A small plain image in a colour of its own (PNG, or JPEG for other names).
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(180, 65, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }
}
