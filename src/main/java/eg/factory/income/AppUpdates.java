/*
 * Checks a remote version manifest, downloads the announced APK into the cache directory while
 * hashing it, and checks its package name, version and signer against the installed app. It then
 * streams the APK into a PackageInstaller session and commits it only while the attached
 * MainActivity is alive, in the foreground and neither UI nor native work is busy. Progress is
 * published as a small JSON string read through status(). Network and install work runs on one
 * single-thread executor, so checks, installs and backup polls run one after another in submission
 * order. Install results come back through result(), which releases the activity's update barrier
 * and either finishes, defers, or keeps a confirmation intent for later.
 */
package eg.factory.income;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Created lazily in get() under the class lock, so every caller in the process shares one
     * instance.
     */
    private static AppUpdates instance;
    final Context context;
    /**
     * A single thread means a queued install never overlaps a download or a backup poll, and
     * manifest and ready are only written from this thread.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    // The AppUpdates object belongs to the whole process. Its receiver methods
    // must either use a short-lived local Activity or hold only a WeakReference,
    // otherwise a rotated Activity can be retained by this singleton.
    private WeakReference<MainActivity> activity = new WeakReference<>(null);
    /**
     * Replaced as a whole string by publish(), so readers on other threads see either the old or
     * the new JSON, never a half-built one; maybeInstall() looks for the ready phase in this text.
     */
    private volatile String state = "{\"phase\":\"idle\",\"available\":false}";
    /**
     * Set inside synchronized check() and cleared in the worker's finally block, so at most one
     * version check is queued or running at a time.
     */
    private volatile boolean running;
    /**
     * True only from a successful beginUpdateBarrier() until releaseBarrier(), which lets
     * releaseBarrier() run any number of times but end the barrier once.
     */
    private volatile boolean installBarrier;
    /**
     * Wall-clock milliseconds when the last network check started; automatic checks are skipped
     * for six hours after it.
     */
    private volatile long lastCheck;
    /**
     * System installer intent waiting for a safe moment; it is cleared when shown, on success or
     * on any other result.
     */
    private volatile Intent pendingConfirmation;
    /**
     * The accepted version manifest; its presence also marks the update as available when an error
     * is published.
     */
    private JSONObject manifest;
    /**
     * The downloaded APK in the cache directory after its size and SHA-256 matched the manifest.
     */
    private File ready;

    static synchronized AppUpdates get(Context context) {
        // Keeping the application context instead of the caller's context stops the singleton from
        // holding an Activity.
        if (instance == null) instance = new AppUpdates(context.getApplicationContext());
        return instance;
    }

    AppUpdates(Context context) { this.context = context; }

    /**
     * Only a weak reference is kept, so a destroyed Activity can still be collected; the newest
     * attach wins.
     */
    void attach(MainActivity next) { activity = new WeakReference<>(next); }
    String status() { return state; }
    private volatile long lastBackupCheck;
    /**
     * Built by refreshBackupStatus() on the worker; starts with both sources reported unavailable.
     */
    private volatile String backupState = "{\"primaryAvailable\":false,\"standbyAvailable\":false}";
    String backupStatus() { return backupState; }
    /**
     * Queries the primary and the standby independently, so one failing does not hide the other;
     * for example a working primary and an unreachable standby give primaryAvailable true with its
     * body, standbyAvailable false and an error text.
     */
    void refreshBackupStatus() {
        FactorySync sync = FactorySync.get(context);
        // Only the owner polls backup health, at most once every five minutes.
        if (!sync.accounts().owner() || System.currentTimeMillis() - lastBackupCheck < 300_000L) return;
        // The timestamp is set before the request is queued, so repeated calls while it runs
        // return early.
        lastBackupCheck = System.currentTimeMillis();
        // The account epoch is captured now and compared after the requests, so a status fetched
        // for a previous account is thrown away.
        long epoch = sync.accounts().epoch();
        worker.execute(() -> {
            try {
                JSONObject result = new JSONObject();
                try {
                    JSONObject primary = sync.call("https://updates.example", "GET", "/v2/backup-status", null, sync.backups.secret("sync-token"));
                    result.put("primaryAvailable", true).put("primary", primary);
                } catch (Exception ignored) { result.put("primaryAvailable", false); }
                try {
                    // The standby is asked without a token; a missing ok field reads as false, and
                    // absent timestamps leave their keys out because org.json drops null values.
                    JSONObject replica = sync.call("https://standby.example:7444", "GET", "/health", null, "");
                    result.put("standbyAvailable", replica.optBoolean("ok"))
                            .put("lastCopyAt", replica.opt("lastReplicaAt"))
                            .put("lastCheckAt", replica.opt("lastReplicaCheckAt"));
                } catch (Exception ignored) {
                    result.put("standbyAvailable", false).put("error", "تعذر التحقق من آخر نسخة وصلت للسينولوجي.");
                }
                // The result is kept only if the account is still the owner and the epoch did not
                // change while the requests ran.
                if (sync.accounts().owner() && sync.accounts().epoch() == epoch) backupState = result.toString();
            } catch (Exception ignored) {}
        });
    }

    synchronized void check(boolean manual) {
        if (running) return;
        if (manual && ready != null && manifest != null) {
            // A package that was already downloaded is installed directly on a
            // manual check instead of being fetched again.
            worker.execute(() -> {
                // A manual check counts as user-initiated, which allows the install-permission
                // dialog to be shown.
                try { installWhenSafe(true); }
                catch (Exception exception) { publish("error", true, safe(exception)); }
            });
            return;
        }
        // Six hours is 21,600,000 ms, which fits in int arithmetic; manual checks skip this
        // throttle.
        if (!manual && System.currentTimeMillis() - lastCheck < 6 * 60 * 60 * 1000) return;
        running = true;
        lastCheck = System.currentTimeMillis();
        worker.execute(() -> {
            try {
                publish("checking", false, "");
                JSONObject next = FactorySync.get(context).call("https://updates.example", "GET", "/app/version", null, "");
                // An equal or lower remote version means nothing to install; for example remote 42
                // against installed 42 publishes current.
                if (next.getLong("versionCode") <= installedVersion()) {
                    // Clearing the manifest makes later published states carry an empty
                    // versionName.
                    manifest = null;
                    publish("current", false, "");
                    if (manual) notice("أنت تستخدم أحدث إصدار من Income.");
                    return;
                }
                // The manifest must name this package, give a SHA-256 as 64 hex digits, and
                // declare a size from 1 byte up to 104,857,600 bytes (100 MiB).
                if (!next.getString("packageName").equals(context.getPackageName())
                        || !next.getString("sha256").matches("[a-fA-F0-9]{64}")
                        || next.getLong("size") < 1L || next.getLong("size") > 100L * 1024 * 1024) {
                    throw new IOException("بيانات التحديث غير صالحة.");
                }
                manifest = next;
                publish("downloading", true, "");
                // download() already rejects a wrong size or hash; verify() then checks what the
                // APK itself declares and who signed it.
                ready = download(next);
                verify(ready, next);
                publish("ready", true, "");
                // If the app is not idle, installWhenSafe() only republishes ready, and
                // maybeInstall() tries again later.
                installWhenSafe(manual);
            } catch (Exception exception) {
                // Once a manifest was accepted, the update is still reported as available.
                publish("error", manifest != null, "تعذر تجهيز التحديث. " + safe(exception));
                if (manual) notice("تعذر تجهيز التحديث. " + safe(exception));
                // lastCheck was set before this attempt, so automatic checks wait
                // for the next interval instead of retrying at once.
            } finally { running = false; }
        });
    }

    long installedVersion() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From Android P the long version code is read, so versions above the int range compare
        // correctly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Falls back to a generic retry message when the exception carries no message.
     */
    static String safe(Exception exception) {
        // Preserve server/authentication diagnostics from FactorySync, but translate
        // the ubiquitous raw JVM network errors into an operator-actionable message.
        if (exception instanceof FactorySync.ApiError) return exception.getMessage();
        if (exception instanceof UnknownHostException
                || exception instanceof ConnectException
                || exception instanceof SocketTimeoutException) {
            return "تحقق من اتصال الإنترنت وأعد المحاولة.";
        }
        return exception.getMessage() == null ? "أعد المحاولة لاحقًا." : exception.getMessage();
    }

    private void publish(String phase, boolean available, String error) {
        try {
            // The manifest is read once into a local, so the versionName comes from a single
            // manifest even if the worker replaces it meanwhile.
            JSONObject current = manifest;
            state = new JSONObject().put("phase", phase).put("available", available)
                    .put("versionName", current == null ? "" : current.optString("versionName"))
                    .put("error", error).toString();
        } catch (Exception ignored) {}
    }

    private File download(JSONObject next) throws Exception {
        URI primary = new URI("https://updates.example");
        // Relative paths resolve onto the update host; absolute links elsewhere fail the checks
        // below, as does an explicit port that differs from the primary's default port, since both
        // sides must report the same port.
        URI resolved = primary.resolve(next.getString("downloadUrl"));
        if (!"https".equals(resolved.getScheme()) || !Objects.equals(primary.getHost(), resolved.getHost())
                || resolved.getUserInfo() != null || resolved.getFragment() != null
                || resolved.getPort() != primary.getPort()) {
            throw new IOException("رابط التحديث غير معتمد.");
        }
        HttpURLConnection connection = (HttpURLConnection) resolved.toURL().openConnection();
        // Redirects are not followed, so any 3xx answer fails the 200 check and the download
        // cannot leave the approved host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        // Data goes to the partial file first and reaches the target name only after size and hash
        // match; the finally block deletes the partial file, which is a no-op after a successful
        // move.
        File partial = new File(context.getCacheDir(), "income-update.part");
        File target = new File(context.getCacheDir(), "income-update.apk");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("ملف التحديث غير متاح الآن.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before each write, so an oversized body stops
                    // as soon as it passes the declared size or the 100 MiB cap.
                    if (total > next.getLong("size") || total > 100L * 1024 * 1024) throw new IOException("حجم التحديث غير صحيح.");
                    output.write(buffer, 0, read); digest.update(buffer, 0, read);
                }
                // Flushing to disk before the move keeps a crash from leaving a truncated file
                // under the final name.
                output.getFD().sync();
            }
            // A short body passes the loop, so the exact length is compared again here together
            // with the hash.
            if (total != next.getLong("size") || !Ledger.hex(digest.digest()).equalsIgnoreCase(next.getString("sha256"))) {
                throw new IOException("ملف التحديث غير مكتمل أو تغيّر أثناء التنزيل.");
            }
            // The atomic move leaves the target as either the previous file or the complete new
            // one.
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } finally { connection.disconnect(); partial.delete(); }
    }

    /**
     * The archive must carry this package name and exactly the manifest's version code, which must
     * be above the installed one, and both apps must have exactly one signer whose certificate
     * bytes are equal; several signers are rejected.
     */
    private void verify(File file, JSONObject next) throws Exception {
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getPath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)) throw new IOException("التحديث لا يخص تطبيق Income.");
        long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode;
        if (version != next.getLong("versionCode") || version <= installedVersion()) throw new IOException("إصدار التحديث غير صالح.");
        Signature[] left = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] right = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        if (left == null || right == null || left.length != right.length || left.length != 1
                || !MessageDigest.isEqual(left[0].toByteArray(), right[0].toByteArray())) {
            throw new IOException("توقيع التحديث لا يطابق التطبيق المثبت.");
        }
    }

    synchronized void maybeInstall() {
        // A preserved confirmation gets the same safety gate before it may appear.
        if (pendingConfirmation != null) {
            showConfirmationIfSafe();
            return;
        }
        // Needs a verified file, an accepted manifest and the ready phase; during installing or
        // confirmation nothing new is started.
        if (ready == null || manifest == null || !state.contains("\"ready\"")) return;
        worker.execute(() -> {
            try { installWhenSafe(false); }
            catch (Exception exception) { publish("error", true, safe(exception)); }
        });
    }

    private void installWhenSafe(boolean userInitiated) throws Exception {
        MainActivity current = activity.get();
        FactorySync sync = FactorySync.get(context);
        // If the activity is gone or the app is busy or in the background, the phase returns to
        // ready so a later maybeInstall() can retry.
        if (current == null || current.isFinishing() || current.isDestroyed()
                || !sync.foreground || sync.uiBusy || sync.nativeBusy) {
            publish("ready", true, "");
            return;
        }
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            publish("ready", true, "اسمح لـIncome بتثبيت تحديثاته من إعدادات أندرويد مرة واحدة.");
            // Automatic attempts only record the hint in the state; the settings dialog appears
            // just for user-initiated ones.
            if (userInitiated) current.runOnUiThread(() -> new AlertDialog.Builder(current)
                    .setTitle("تحديث Income")
                    .setMessage("لإكمال التحديث، اسمح للتطبيق بتثبيت تحديثاته من إعدادات أندرويد.")
                    .setPositiveButton("فتح الإعدادات", (dialog, which) -> current.startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName()))))
                    .setNegativeButton("لاحقًا", null).show());
            return;
        }
        // The file is verified again right before it is copied, because it may have sat in the
        // cache since the download.
        verify(ready, manifest);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(ready.length());
        // Let the platform skip the installer confirmation where it allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // The session id is also the PendingIntent request code, so each session gets its own
        // callback.
        int sessionId = installer.createSession(params);
        // Stays false unless commit() was called; otherwise the finally block abandons the
        // session.
        boolean keepSession = false;
        try {
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                    FileInputStream input = new FileInputStream(ready);
                    OutputStream output = session.openWrite("Income.apk", 0, ready.length())) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                session.fsync(output);
                // The write stream is closed before commit, because a session cannot be committed
                // while it still has open streams.
                output.close();
                Intent callback = new Intent(context, AppUpdateReceiver.class);
                PendingIntent result = PendingIntent.getBroadcast(context, sessionId, callback,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                // Recheck the gate right before taking the update barrier and committing.
                if (sync.uiBusy || sync.nativeBusy || !sync.foreground || !current.beginUpdateBarrier()) {
                    publish("ready", true, "");
                } else {
                    // The flag is set before commit so the result callback or the finally block
                    // can release the barrier.
                    installBarrier = true;
                    publish("installing", true, "");
                    session.commit(result.getIntentSender());
                    keepSession = true;
                }
            }
        } finally {
            if (!keepSession) {
                // releaseBarrier is idempotent; call it even if openSession or the
                // copy loop failed before the barrier was acquired.
                releaseBarrier();
                try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            }
        }
    }

    private void releaseBarrier() {
        if (!installBarrier) return;
        // The flag is cleared even when the activity is already gone, so the next call cannot end
        // a barrier twice.
        installBarrier = false;
        MainActivity current = activity.get();
        if (current != null) current.endUpdateBarrier();
    }

    /**
     * With a pending user action, the confirmation is kept and shown when safe, or announced by
     * notification when in the background; success publishes current; any other status publishes
     * deferred while keeping the update available.
     */
    void result(int status, Intent confirmation) {
        // The session has reported its result, so the update barrier can be released.
        releaseBarrier();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmation != null) {
            pendingConfirmation = confirmation;
            publish("confirmation", true, "التحديث جاهز لتأكيد التثبيت بعد إنهاء الإدخال.");
            showConfirmationIfSafe();
            if (!FactorySync.get(context).foreground) notifyConfirmation(confirmation);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            pendingConfirmation = null;
            publish("current", false, "");
        } else {
            pendingConfirmation = null;
            publish("deferred", true, "يمكنك إعادة محاولة التحديث من الإعدادات عندما تكون جاهزًا.");
        }
    }

    private void showConfirmationIfSafe() {
        MainActivity current = activity.get();
        FactorySync sync = FactorySync.get(context);
        // A result can arrive while the operator is busy. Keep the pending
        // user-action intent and show it only when the app is idle in the
        // foreground; notifications cover backgrounded sessions.
        Intent pending = pendingConfirmation;
        if (pending == null || current == null || current.isFinishing() || current.isDestroyed()
                || !sync.foreground || sync.uiBusy || sync.nativeBusy) return;
        current.runOnUiThread(() -> {
            // Re-check immediately before starting the native confirmation Activity;
            // a UI action can race between the preceding gate and execution.
            if (sync.foreground && !sync.uiBusy && !sync.nativeBusy && pendingConfirmation == pending) {
                pendingConfirmation = null;
                current.startActivity(pending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    /**
     * Skipped without the notification permission on Android 13 and later; recreating an existing
     * channel changes nothing.
     */
    private void notifyConfirmation(Intent confirmation) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        manager.createNotificationChannel(new NotificationChannel("income-updates", "تحديثات Income",
                NotificationManager.IMPORTANCE_DEFAULT));
        // The same value serves as request code and notification id, so a newer confirmation
        // replaces the previous notification and, through FLAG_UPDATE_CURRENT, its intent.
        PendingIntent tap = PendingIntent.getActivity(context, 13012,
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(13012, new Notification.Builder(context, "income-updates")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("تحديث Income جاهز").setContentText("اضغط لتأكيد تثبيت التحديث.")
                .setContentIntent(tap).setAutoCancel(true).build());
    }

    private void notice(String text) {
        // The message is dropped when no activity is attached.
        MainActivity current = activity.get();
        if (current != null) current.message(text);
    }
}
