/*
 * Keeps the phone's SQLite ledger in step with a remote server over a JSON HTTP API, and tracks
 * the sync state that status reports. One process-wide instance, made by get, owns the ledger, the
 * Backups helper, a metadata object persisted to income/sync.json, and a single-thread executor on
 * which kick, resolve and restoreLocal run their work one task at a time. An owner pass compares
 * the ledger's report hash and the server's revision with the last agreed revision and hash in the
 * metadata. It then uploads, downloads, or records a conflict for resolve to settle. Each
 * replacement of the ledger file goes through replace, which bumps generation so the number status
 * reports changes.
 */
package eg.factory.income;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sync with the factory server: the owner's copy up and down, viewers' refresh, conflicts, restore and the active server. */
final class FactorySync {
    /**
     * The single instance for the process; get creates it on first use and every later call
     * returns it.
     */
    static FactorySync instance;
    final Context context;
    final File directory;
    final Ledger ledger;
    final Backups backups;
    final JSONObject meta;
    /**
     * Work submitted here runs one task at a time in submission order, so passes, conflict
     * resolution and restores never overlap.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    volatile boolean foreground, uiBusy, nativeBusy;
    /**
     * True while a kick has submitted a pass that has not started yet, so a burst of kicks
     * collapses into one pass.
     */
    private final AtomicBoolean queued = new AtomicBoolean();
    private IncomeAccounts accounts;
    /**
     * Set by ownerPass, conflict and resolve and reported by status; phase is one of idle,
     * syncing, conflict or error.
     */
    private volatile String phase = "idle", error = "";
    /**
     * True when the ledger may hold changes the server lacks: set by changed and conflict, and
     * recomputed by each owner pass from the stored hash.
     */
    private volatile boolean pending;
    /**
     * Counts local changes and file replacements; status folds it into the number it reports.
     */
    private volatile long generation;

    /**
     * Keeps the application context rather than the caller's, since the instance outlives any
     * activity.
     */
    static synchronized FactorySync get(Context context) {
        if (instance == null) instance = new FactorySync(context.getApplicationContext());
        return instance;
    }

    /**
     * A missing or unreadable sync.json leaves meta empty; the first start then stores a fresh
     * random deviceId, which also writes the file.
     */
    private FactorySync(Context context) {
        this.context = context;
        directory = new File(context.getFilesDir(), "income");
        ledger = new Ledger(new File(directory, "ledger.db"));
        backups = new Backups(context, ledger, directory);
        JSONObject stored;
        try { stored = new JSONObject(new String(Files.readAllBytes(new File(directory, "sync.json").toPath()), StandardCharsets.UTF_8)); }
        catch (Exception e) { stored = new JSONObject(); }
        meta = stored;
        if (!meta.has("deviceId")) set("deviceId", UUID.randomUUID().toString());
    }

    /**
     * Made on first use and then shared; synchronized so two threads never create two.
     */
    synchronized IncomeAccounts accounts() {
        if (accounts == null) accounts = new IncomeAccounts(this);
        return accounts;
    }

    /**
     * Carries the HTTP status of a non-2xx reply so callers can tell cases apart, as ownerPass
     * does for 409.
     */
    static final class ApiError extends IOException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Sends one JSON request to target + path and returns the parsed reply. The bearer header is
     * added only for a non-empty token, a body is written as UTF-8 JSON, and the reply is read
     * with a cap of 64 << 20 = 67,108,864 bytes passed to Backups.read. A 2xx reply that is not a
     * JSON object fails with IOException. A non-2xx reply becomes ApiError with the server's error
     * field, or a generic message naming the status when the body is empty or not JSON; for
     * example, an HTML 502 page gives ApiError(502, ...).
     */
    JSONObject call(String target, String method, String path, JSONObject body, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(target + path).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(30000); c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (bearer != null && !bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            String text = "";
            // Error replies carry their body on the error stream, which may be null; the text then
            // stays empty.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) text = new String(Backups.read(in, 64 << 20), StandardCharsets.UTF_8);
            }
            JSONObject answer;
            try { answer = new JSONObject(text); }
            catch (Exception e) {
                if (status / 100 == 2) throw new IOException("رد السيرفر غير مفهوم.");
                answer = new JSONObject();
            }
            if (status / 100 != 2) throw new ApiError(status, answer.optString("error", "رد غير متوقع من السيرفر (" + status + ")."));
            return answer;
        } finally { c.disconnect(); }
    }

    static String friendly(Exception e) { return AppUpdates.safe(e); }

    static String hash(byte[] bytes) throws Exception { return Ledger.hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    /**
     * Writes to file.tmp, forces it to disk, then renames it over the target in one step, so
     * readers see either the old file or the whole new one. Parent folders are created first.
     */
    static void atomic(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); out.getFD().sync(); }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Takes alternating key and value arguments, e.g. set("revision", 7, "hash", h), and rewrites
     * the whole sync.json on each call. A non-String key or an odd count fails, wrapped in
     * IllegalStateException.
     */
    synchronized void set(Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) meta.put((String) pairs[i], pairs[i + 1]);
            atomic(new File(directory, "sync.json"), meta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private String target() { return IncomeTransport.endpoint(context); }

    // Runs on the executor, inside the owner's login.
    void acceptOwnerSession(String target, JSONObject response) throws Exception {
        String token = response.getString("token");
        if (!ledger.file.exists()) {
            JSONObject copy = call(target, "GET", "/v2/snapshot", null, token);
            if (!copy.has("snapshotBase64")) throw new IOException("لا توجد نسخة بيانات على السيرفر بعد.");
            adopt(copy);
        }
        backups.secret("sync-token", token);
        set("accountChanged", false);
        schedule();
        try { ownerPass(false); } catch (Exception ignored) {}
    }

    void kick(boolean background, Runnable done) {
        // If a pass is already waiting, no second one is queued; done still runs on the executor,
        // after the waiting pass.
        if (!queued.compareAndSet(false, true)) {
            if (done != null) executor.execute(done);
            return;
        }
        executor.execute(() -> {
            // Cleared as the pass starts, so a change made during it queues another pass instead
            // of being lost.
            queued.set(false);
            try {
                // Viewers refresh (interactively unless background), owners run a pass, and any
                // other role does nothing. Errors are swallowed here after ownerPass has stored
                // them in phase and error, and done always runs.
                if (accounts().viewer()) accounts().refreshViewer(!background);
                else if (accounts().owner()) ownerPass(background);
            } catch (Exception ignored) {
            } finally { if (done != null) done.run(); }
        });
    }

    // One owner pass: pushes the phone's copy when only it changed, pulls the server's when only that changed.
    private void ownerPass(boolean background) throws Exception {
        String token = backups.secret("sync-token");
        if (token.isEmpty() || !ledger.file.exists()) return;
        // A recorded conflict blocks syncing, with no network call, until an upload or download
        // writes conflict 0.
        if (meta.optLong("conflict") > 0) { phase = "conflict"; return; }
        phase = "syncing";
        try {
            JSONObject remote = call(target(), "GET", "/v2/revision", null, token);
            long current = remote.optLong("revision");
            String local = ledger.report().getString("hash");
            // Equal content on both sides lets the server's revision become the new base without a
            // download. This runs before base is read, so that case never counts as a conflict.
            if (local.equals(remote.optString("hash"))) set("revision", current, "hash", local, "dataset", remote.optString("dataset"));
            long base = meta.optLong("revision");
            // Local changes are judged against the hash stored at the last agreed revision.
            pending = !local.equals(meta.optString("hash"));
            // Example: stored revision 5 with hash A, server at 6, local hash B gives a conflict.
            // Only the server moving gives a download; only the phone changing gives an upload
            // with base 5.
            if (current != base && pending) { conflict(token, background); return; }
            if (current != base) {
                adopt(call(target(), "GET", "/v2/snapshot", null, token));
                notify(background, "copy-" + current, "وصلت نسخة جديدة من بيانات المصنع.");
            } else if (pending) upload(token, base);
            pending = false; phase = "idle"; error = "";
        } catch (ApiError e) {
            // A 409 from any call in the pass is handled as a conflict rather than an error.
            if (e.status == 409) { conflict(token, background); return; }
            phase = "error"; error = friendly(e);
            throw e;
        } catch (Exception e) { phase = "error"; error = friendly(e); throw e; }
    }

    /**
     * Sends the whole database file as Base64 with its report, its hash and the revision it was
     * based on. It then stores the revision the server assigns as the new base and clears any
     * conflict.
     */
    private void upload(String token, long base) throws Exception {
        JSONObject report = ledger.report();
        byte[] file = Files.readAllBytes(ledger.file.toPath());
        JSONObject answer = call(target(), "POST", "/v2/snapshot", new JSONObject().put("baseRevision", base)
                .put("hash", report.getString("hash")).put("snapshotBase64", Base64.encodeToString(file, Base64.NO_WRAP))
                .put("report", report), token);
        set("revision", answer.getLong("revision"), "hash", report.getString("hash"), "dataset", answer.optString("dataset"),
                "lastSync", Ledger.stamp(), "conflict", 0);
    }

    // The server's copy becomes the phone's ledger.
    private void adopt(JSONObject copy) throws Exception {
        // The stored hash is recomputed from the new ledger, the same way ownerPass computes it,
        // so the next pass sees no pending change.
        replace(Base64.decode(copy.getString("snapshotBase64"), Base64.NO_WRAP));
        set("revision", copy.getLong("revision"), "hash", ledger.report().getString("hash"), "dataset", copy.optString("dataset"),
                "lastSync", Ledger.stamp(), "conflict", 0);
    }

    private void replace(byte[] file) throws Exception {
        atomic(ledger.file, file);
        // A leftover journal or WAL file of the old database would otherwise be applied by SQLite
        // to the new file on its next open.
        for (String suffix : new String[]{"-journal", "-wal", "-shm"}) new File(ledger.file.getPath() + suffix).delete();
        generation++;
    }

    private void conflict(String token, boolean background) throws Exception {
        // Keeps the server's metadata and report, without the database bytes, in conflict.json for
        // conflictSummary.
        JSONObject copy = call(target(), "GET", "/v2/snapshot", null, token);
        copy.remove("snapshotBase64");
        atomic(new File(directory, "conflict.json"), copy.toString().getBytes(StandardCharsets.UTF_8));
        set("conflict", Math.max(1L, copy.optLong("revision")));
        phase = "conflict"; pending = true; error = "";
        // The event name carries the server revision, so each new server revision can notify once.
        notify(background, "conflict-" + copy.optLong("revision"), "نسخة الموبايل ونسخة السيرفر مختلفتان. راجع التعارض.");
    }

    // One notification per event, for background passes only.
    private void notify(boolean background, String event, String text) {
        // Also returns when notifications are switched off, or on Android 13 and later without the
        // POST_NOTIFICATIONS grant.
        if (!background || !meta.optBoolean("notifications") || event.equals(meta.optString("notified"))
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) return;
        set("notified", event);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this runs on every notification.
        manager.createNotificationChannel(new NotificationChannel("income-sync", "مزامنة Income", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 13011, new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 13011 makes each new notification replace the previous one.
        manager.notify(13011, new Notification.Builder(context, "income-sync").setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("دخل المصنع").setContentText(text).setContentIntent(open).setAutoCancel(true).build());
    }

    /**
     * Called after a local edit: marks work for the server, bumps generation and starts a
     * foreground pass.
     */
    void changed() { pending = true; generation++; kick(false, null); }

    /**
     * A changed local account must be confirmed again, so the prompted flag is reset; status
     * reports both flags.
     */
    void localAccountChanged() { set("accountChanged", true, "accountPrompted", false); }

    void markAccountPrompted() { set("accountPrompted", true); }

    void schedule() {
        // Job id 13010 is fixed, so scheduling again replaces the earlier job instead of adding
        // one; 15 minutes is the shortest period JobScheduler allows.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(13010, new ComponentName(context, SyncJob.class))
                .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    String localUsername() {
        // Checked first because open would otherwise create an empty ledger file, which other
        // methods take as data being present.
        if (!ledger.file.exists()) return "";
        try (SQLiteDatabase db = ledger.open()) { return Ledger.setting(db, "username"); }
    }

    String status() {
        IncomeAccounts a = accounts();
        // Non-owners get what IncomeAccounts reports; owners get this JSON, or {} if building it
        // fails.
        if (!a.owner()) return a.syncStatus();
        try {
            boolean configured = !backups.secret("sync-token").isEmpty();
            // Epoch and generation share one number: epoch 2 with generation 5 gives 2,000,005, so
            // an account switch changes it. needsAccountConfirmation holds when a ledger exists
            // and either no token is stored or the account changed.
            return new JSONObject().put("configured", configured).put("preconfigured", true).put("role", "owner")
                    .put("phase", phase).put("pending", pending).put("conflict", meta.optLong("conflict") > 0)
                    .put("lastSync", meta.optString("lastSync")).put("generation", generation + a.epoch() * 1_000_000L)
                    .put("error", error).put("notifications", meta.optBoolean("notifications"))
                    .put("needsAccountConfirmation", ledger.file.exists() && (!configured || meta.optBoolean("accountChanged")))
                    .put("accountPrompted", meta.optBoolean("accountPrompted")).toString();
        } catch (Exception e) { return "{}"; }
    }

    String conflictSummary() {
        try {
            // Compares the phone's current payments with the server report saved by conflict; any
            // failure, such as no conflict.json, gives an explanatory message instead.
            JSONObject server = new JSONObject(new String(Files.readAllBytes(new File(directory, "conflict.json").toPath()), StandardCharsets.UTF_8));
            JSONArray phone = ledger.report().getJSONArray("payments"), shared = server.getJSONObject("report").getJSONArray("payments");
            return "نسخة الموبايل: " + phone.length() + " تحصيل، آخر مزامنة " + meta.optString("lastSync", "—")
                    + "\nنسخة السينولوجي: المراجعة " + server.optLong("revision") + " بتاريخ " + server.optString("updatedAt") + "، " + shared.length() + " تحصيل"
                    + "\nتحصيلات على الموبايل فقط: " + missing(phone, shared) + "\nتحصيلات على السينولوجي فقط: " + missing(shared, phone);
        } catch (Exception e) { return "تعذر قراءة تفاصيل التعارض. " + friendly(e); }
    }

    // How many payments of `from` are not in `in`, compared by their content.
    private static int missing(JSONArray from, JSONArray in) throws Exception {
        Map<String, Integer> left = new HashMap<>();
        for (int i = 0; i < in.length(); i++) left.merge(key(in.getJSONObject(i)), 1, Integer::sum);
        int count = 0;
        for (int i = 0; i < from.length(); i++) if (left.merge(key(from.getJSONObject(i)), -1, Integer::sum) < 0) count++;
        return count;
    }

    private static String key(JSONObject p) throws Exception {
        // Payment id and client name are left out, so the same payment with different ids on the
        // two sides still matches; a null or missing paid_on both become "null".
        return p.getLong("client_id") + "|" + p.getLong("amount") + "|" + p.getString("period") + "|" + p.opt("paid_on") + "|" + p.optString("method") + "|" + p.optString("notes");
    }

    void resolve(boolean mobile, Consumer<String> done) {
        // Both copies are archived under conflicts/ with one millisecond stamp before either is
        // overwritten. Keeping the phone's copy uploads it over the server's current revision;
        // otherwise the server's copy is adopted. done receives "" on success or a readable error,
        // on the executor thread.
        executor.execute(() -> {
            try {
                String token = backups.secret("sync-token");
                JSONObject copy = call(target(), "GET", "/v2/snapshot", null, token);
                long stamp = System.currentTimeMillis();
                atomic(new File(directory, "conflicts/mobile-" + stamp + ".db"), Files.readAllBytes(ledger.file.toPath()));
                if (copy.has("snapshotBase64"))
                    atomic(new File(directory, "conflicts/server-" + stamp + ".db"), Base64.decode(copy.getString("snapshotBase64"), Base64.NO_WRAP));
                if (mobile) upload(token, copy.getLong("revision"));
                else adopt(copy);
                generation++; pending = false; phase = "idle"; error = "";
                done.accept("");
            } catch (Exception e) { done.accept(friendly(e)); }
        });
    }

    void notifications(boolean enabled) { set("notifications", enabled); }

    /**
     * Replaces the ledger with the one in a backup zip opened with password, then clears the sync
     * token and the agreed revision, so ownerPass does nothing until an owner login stores a new
     * token.
     */
    void restoreLocal(byte[] zip, String password, Consumer<String> done) {
        executor.execute(() -> {
            try {
                byte[] file = Backups.ledger(zip, password);
                // The backup's ledger is tried in a scratch file first and accepted only if it
                // opens read-only and has a non-empty username setting. Every failure there gives
                // the same message, and the scratch file is always deleted.
                File check = new File(directory, "restore-check.db");
                atomic(check, file);
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(check.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                    if (Ledger.setting(db, "username").isEmpty()) throw new IOException();
                } catch (Exception e) {
                    throw new IOException("الملف لا يحتوي على بيانات المصنع.");
                } finally { check.delete(); }
                backups.local();
                replace(file);
                backups.secret("sync-token", "");
                set("revision", 0, "hash", "", "conflict", 0, "lastSync", "");
                accounts().lock();
                done.accept("");
            } catch (Exception e) { done.accept(friendly(e)); }
        });
    }

    /**
     * Runs on the caller's thread and makes network calls. The epoch check refuses the switch if
     * the account changed after the caller read expectedEpoch.
     */
    void selectServer(boolean standby, long expectedEpoch) throws Exception {
        if (accounts().epoch() != expectedEpoch) throw new IOException("تغيّر الحساب. أعد المحاولة من الحساب الصحيح.");
        String target = standby ? IncomeTransport.STANDBY : IncomeTransport.PRIMARY;
        boolean writable;
        if (standby) writable = IncomeTransport.standbyPromoted(this);
        else {
            JSONObject health = call(target, "GET", "/health", null, "");
            // The primary counts as writable only at protocol 2 or later, in primary mode, with
            // readOnly present and false; a reply lacking readOnly is taken as read-only.
            writable = health.optInt("protocol") >= 2 && health.optString("serverMode").equals("primary") && !health.optBoolean("readOnly", true);
        }
        if (!writable) throw new IOException("السيرفر المطلوب غير مفعّل للكتابة بعد.");
        String dataset = meta.optString("dataset");
        // When this phone has a dataset recorded, the target must report the same one; an empty
        // dataset skips the check.
        if (!dataset.isEmpty() && !dataset.equals(call(target, "GET", "/v2/revision", null, backups.secret("sync-token")).optString("dataset")))
            throw new IOException("نسخة السيرفر المطلوب لا تطابق بيانات هذا الموبايل.");
        IncomeTransport.use(context, target);
    }
}
