// Stand-in for the factory server (the primary, and the standby Synology) and the update server,
// which can't be had: HTTPS JSON on 127.0.0.1:443 (primary.plant-ledger.example, updates.example)
// and :7444 (backup.plant-ledger.example, standby.example) of the address that stubs/hosts names and trusted through
// stubs/truststore.p12. It keeps real users (salted PBKDF2 hashes), random tokens, the owner's
// uploaded copy with its revision, and a release file, all in memory. The standby replicates the
// primary after every write and stays read-only until promote().
package eg.factory.income.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FactoryServer {
    public static FactoryServer primary, standby;
    final Map<String, JSONObject> users = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    public JSONObject copy = new JSONObject();
    public String dataset = UUID.randomUUID().toString();
    String lastReplicaAt, lastReplicaCheckAt;
    public volatile String mode;
    public volatile boolean readOnly, down;
    public volatile int requests;
    byte[] release;
    long releaseCode;
    int next = 1;

    FactoryServer(String mode) { this.mode = mode; readOnly = !mode.equals("primary"); }

    /** Starts both servers once per process. */
    public static synchronized void start() throws Exception {
        if (primary != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        primary = new FactoryServer("primary");
        standby = new FactoryServer("standby");
        for (FactoryServer s : new FactoryServer[]{primary, standby}) {
            HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("primary.plant-ledger.example"), s == primary ? 443 : 7444), 16);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            http.createContext("/", s::serve);
            http.start();
        }
    }

    /** A fresh primary with one owner account and, when given, the owner's first copy; the standby replicates it. */
    public void reset(String owner, String password, byte[] ledger, JSONObject report) throws Exception {
        synchronized (this) {
            users.clear(); tokens.clear(); copy = new JSONObject().put("revision", 0); release = null;
            dataset = UUID.randomUUID().toString(); mode = "primary"; readOnly = false; down = false;
            user("owner", owner, password);
            if (ledger != null) store(ledger, report);
        }
        standby.mode = "standby"; standby.readOnly = true; standby.down = false;
        standby.replicate(this);
    }

    public synchronized void replicate(FactoryServer from) throws Exception {
        synchronized (from) {
            users.clear(); tokens.clear();
            for (Map.Entry<String, JSONObject> u : from.users.entrySet()) users.put(u.getKey(), new JSONObject(u.getValue().toString()));
            tokens.putAll(from.tokens);
            copy = new JSONObject(from.copy.toString()); dataset = from.dataset; next = from.next;
        }
        lastReplicaAt = lastReplicaCheckAt = Instant.now().toString();
    }

    public void promote() { mode = "primary"; readOnly = false; }

    public synchronized void release(byte[] file, long versionCode) { release = file; releaseCode = versionCode; }

    public synchronized void store(byte[] ledger, JSONObject report) throws Exception {
        copy = new JSONObject().put("revision", copy.optLong("revision") + 1).put("hash", report.getString("hash"))
                .put("snapshotBase64", java.util.Base64.getEncoder().encodeToString(ledger)).put("report", report)
                .put("updatedAt", Instant.now().toString());
    }

    synchronized JSONObject user(String role, String name, String password) throws Exception {
        String salt = hex(random(16)), id = role + "-" + next++;
        JSONObject u = new JSONObject().put("userId", id).put("username", name).put("role", role).put("salt", salt).put("hash", hash(password, salt));
        users.put(id, u);
        return u;
    }

    void serve(HttpExchange ex) {
        requests++;
        if (down) { ex.close(); return; }
        try { answer(ex); } catch (Exception e) { bytes(ex, 500, "application/json", new byte[0]); }
    }

    void answer(HttpExchange ex) throws Exception {
        int status = 200;
        JSONObject out;
        try {
            out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
            if (out == null) { bytes(ex, 200, "application/vnd.android.package-archive", release); return; }
        } catch (Refused r) {
            status = r.status; out = new JSONObject().put("error", r.getMessage());
        } catch (Exception e) {
            status = 400; out = new JSONObject().put("error", "طلب غير صالح.");
        }
        bytes(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized JSONObject route(String method, String path, HttpExchange ex) throws Exception {
        byte[] raw = ex.getRequestBody().readAllBytes();
        JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (path.equals("/health")) {
            if (this == standby) lastReplicaCheckAt = Instant.now().toString();
            return new JSONObject().put("ok", true).put("protocol", 2).put("serverMode", mode).put("readOnly", readOnly)
                    .put("lastReplicaAt", lastReplicaAt == null ? JSONObject.NULL : lastReplicaAt)
                    .put("lastReplicaCheckAt", lastReplicaCheckAt == null ? JSONObject.NULL : lastReplicaCheckAt);
        }
        if (path.equals("/app/version")) {
            if (release == null) throw new Refused(404, "لا يوجد إصدار.");
            return new JSONObject().put("versionCode", releaseCode).put("versionName", "1." + releaseCode).put("packageName", "eg.factory.income")
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(release))).put("size", release.length).put("downloadUrl", "/app/download");
        }
        if (path.equals("/app/download")) { if (release == null) throw new Refused(404, "لا يوجد إصدار."); return null; }
        if (path.equals("/v2/login")) {
            for (JSONObject u : users.values())
                if (u.getString("username").equals(in.optString("username")) && u.getString("hash").equals(hash(in.optString("password"), u.getString("salt")))) {
                    String token = hex(random(24));
                    tokens.put(token, u.getString("userId"));
                    replicated();
                    return new JSONObject().put("token", token).put("userId", u.getString("userId")).put("username", u.getString("username")).put("role", u.getString("role"));
                }
            throw new Refused(401, "اسم الدخول أو كلمة المرور غير صحيحة.");
        }
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject me = bearer == null ? null : users.get(tokens.get(bearer.replaceFirst("^Bearer ", "")));
        if (me == null) throw new Refused(401, "انتهت الجلسة. سجّل الدخول مجددًا.");
        if (path.equals("/v2/me")) return new JSONObject().put("userId", me.get("userId")).put("username", me.get("username")).put("role", me.get("role"));
        if (path.equals("/v2/report")) {
            if (!copy.has("report")) throw new Refused(404, "لا توجد نسخة بعد.");
            return copy.getJSONObject("report");
        }
        if (!me.getString("role").equals("owner")) throw new Refused(403, "هذا الحساب للمشاهدة فقط.");
        boolean write = method.equals("POST");
        if (write && readOnly) throw new Refused(503, "السيرفر للقراءة فقط.");
        JSONObject answer;
        if (path.equals("/v2/backup-status")) {
            answer = new JSONObject().put("revision", copy.optLong("revision")).put("lastBackupAt", copy.optString("updatedAt"))
                    .put("lastReplicaAt", standby.lastReplicaAt == null ? JSONObject.NULL : standby.lastReplicaAt);
        } else if (path.equals("/v2/revision") || (path.equals("/v2/snapshot") && !write)) {
            answer = new JSONObject(copy.toString()).put("dataset", dataset);
            if (path.equals("/v2/revision")) { answer.remove("snapshotBase64"); answer.remove("report"); }
        } else if (path.equals("/v2/snapshot")) {
            if (in.getLong("baseRevision") != copy.optLong("revision")) throw new Refused(409, "نسخة السيرفر تغيّرت منذ آخر مزامنة.");
            store(java.util.Base64.getDecoder().decode(in.getString("snapshotBase64")), in.getJSONObject("report"));
            answer = new JSONObject().put("revision", copy.getLong("revision")).put("dataset", dataset);
        } else if (path.equals("/v2/users")) {
            JSONArray list = new JSONArray();
            for (JSONObject u : users.values()) list.put(new JSONObject().put("userId", u.get("userId")).put("username", u.get("username")).put("role", u.get("role")));
            answer = new JSONObject().put("users", list);
        } else if (path.equals("/v2/users/create")) {
            String name = in.optString("username").trim();
            if (name.isEmpty() || in.optString("password").length() < 8) throw new Refused(400, "أدخل اسمًا وكلمة مرور من 8 أحرف على الأقل.");
            for (JSONObject u : users.values()) if (u.getString("username").equals(name)) throw new Refused(409, "اسم الدخول مستخدم.");
            answer = new JSONObject().put("ok", true).put("userId", user("viewer", name, in.getString("password")).get("userId"));
        } else if (path.equals("/v2/users/remove")) {
            JSONObject u = users.get(in.optString("userId"));
            if (u == null || u.getString("role").equals("owner")) throw new Refused(404, "الحساب غير موجود.");
            users.remove(u.getString("userId"));
            tokens.values().removeIf(u.optString("userId")::equals);
            answer = new JSONObject().put("ok", true);
        } else throw new Refused(404, "المسار غير موجود.");
        if (write) replicated();
        return answer;
    }

    void replicated() throws Exception { if (this == primary && standby.mode.equals("standby")) standby.replicate(this); }

    static void bytes(HttpExchange ex, int status, String type, byte[] body) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (Exception ignored) {}
    }

    static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    static byte[] random(int n) { byte[] b = new byte[n]; new SecureRandom().nextBytes(b); return b; }

    static String hash(String password, String salt) throws Exception {
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10_000, 256)).getEncoded());
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
