/*
 * Hosts the app's single-page interface in a WebView that loads bundled assets under a fixed HTTPS
 * origin, and exposes a JavaScript bridge that routes API calls to the account layer and starts
 * exports, backups, restores, sync and update actions. Bridge methods run on a WebView background
 * thread, not the main thread. Slow or throwing work is queued on a single-thread worker through
 * task, which reports failures as dialogs, and UI work is posted back with runOnUiThread. Owner
 * actions record the accounts epoch first and check it again with ensureOwnerEpoch before acting,
 * so an action started under one session is dropped if the session changes in between. While the
 * activity is resumed, a main-looper handler repeats a sync-and-update tick, and the lifecycle
 * callbacks set the foreground and busy flags shared with FactorySync.
 */
package eg.factory.income;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Having one thread means queued tasks run one at a time in submission order, so a backup
     * queued by afterSave runs after any task already waiting.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * loginAttempt is the millisecond time of the last login call that passed the back-off check
     * in Bridge.request.
     */
    long loginAttempt = 0, pausedAt = 0, pausedWall = 0;
    /**
     * Set by pickRestore to the accounts epoch at the moment a restore file is chosen, and checked
     * again at each later restore step; -1 until then.
     */
    long restoreEpoch = -1;
    /**
     * Count of login failures since the last successful login; it sets the back-off delay in
     * Bridge.request.
     */
    int failures = 0;
    /**
     * Set while a print WebView is loading, so print refuses a second report until the first one
     * is handed to the print system or fails.
     */
    boolean pdfExporting = false;
    /**
     * web holds the visible app page; printView holds the off-screen view of the latest print job
     * and is destroyed when a new job replaces it.
     */
    WebView web, printView;
    IncomeAccounts accounts;
    Ledger ledger;
    Backups backups;
    FactorySync sync;
    AppUpdates updates;
    BiometricUnlock biometrics;
    final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 5000 ms on the main looper. onResume starts the chain, and onStop and
     * onDestroy remove it.
     */
    final Runnable syncTick = new Runnable() { public void run() {
        unlockedSync();
        syncHandler.postDelayed(this, 5000L);
    }};
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // With ADJUST_RESIZE the window shrinks for the keyboard, and on API 30+ the ime insets
        // handled in insetContent pad the content above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30+ the window draws behind the system bars, so insetContent must supply the
        // padding itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // The ledger, backups and accounts are read from the sync object, so this activity works
        // on the same instances that sync uses.
        sync = FactorySync.get(this);
        ledger = sync.ledger;
        backups = sync.backups;
        accounts = sync.accounts();
        updates = AppUpdates.get(this);
        updates.attach(this);
        // Built after ledger is assigned because it is passed in; showApp comes last because the
        // bridge calls into every field set above.
        biometrics = new BiometricUnlock(this, ledger);
        showApp();
    }
    /**
     * Lets lambdas throw checked exceptions, which task catches.
     */
    interface Throwing { void run() throws Exception; }
    /**
     * Catches every Exception, runtime ones included, and shows its message, or a generic Arabic
     * text when the message is null. The caller is not told about the failure.
     */
    void task(Throwing r) { worker.execute(() -> {
        try {
            r.run();
        } catch(Exception e) {
            message(e.getMessage() == null ? "تعذر إتمام العملية." : e.getMessage());
        }
    });}
    /**
     * Posts to the UI thread, so it can be called from the worker, the bridge thread or the main
     * thread.
     */
    void message(String text) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("دخل المصنع").setMessage(text).setPositiveButton("حسنًا", null).show());
    }
    /**
     * Wraps content in a FrameLayout whose padding equals the system bar, cutout and keyboard
     * insets, then makes it the content view. Consuming the insets keeps the child from applying
     * them a second time.
     */
    void insetContent(View content) {
        FrameLayout root = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ the typed insets already include the display cutout and the keyboard,
                // so one call gives the full padding.
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            }
            // Before API 30 the system window insets are used, and the cutout is merged in
            // separately below.
            int l = insets.getSystemWindowInsetLeft(), t = insets.getSystemWindowInsetTop();
            int r = insets.getSystemWindowInsetRight(), bo = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    // Each side takes the larger of the two values. For example, a 24 px status
                    // bar with a 32 px cutout safe inset gives a top padding of 32.
                    l = Math.max(l, cutout.getSafeInsetLeft()); t = Math.max(t, cutout.getSafeInsetTop());
                    r = Math.max(r, cutout.getSafeInsetRight()); bo = Math.max(bo, cutout.getSafeInsetBottom());
                }
            }
            v.setPadding(l, t, r, bo);
            WindowInsets consumed = insets.consumeSystemWindowInsets();
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? consumed.consumeDisplayCutout() : consumed;
        });
        setContentView(root);
        // Forces an inset pass for the new root, because the listener was attached after the
        // window's last dispatch.
        root.requestApplyInsets();
    }
    /**
     * Builds a right-to-left start screen with a logo and two buttons, one to pick a backup file
     * and one to open the sync setup. It runs on the UI thread so it can be called from any
     * thread.
     */
    void showWelcome() { runOnUiThread(() -> {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32,60,32,32); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ImageView logo = new ImageView(this); logo.setContentDescription("Example Works Income");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the logo asset is missing, the IOException is ignored and the image stays empty.
        try (InputStream input = getAssets().open("public/brand-logo.png")) {
            logo.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch(IOException ignored) {}
        // The logo is 120 dp tall, converted to pixels. At density 2.75 that is 330 px.
        box.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * getResources().getDisplayMetrics().density)));
        TextView msg = new TextView(this);
        msg.setText("دخل المصنع\n\nاستعد بياناتك وحسابك من ملف النسخة الاحتياطية. بعد الاستعادة يعمل التطبيق بدون السيرفر.");
        msg.setTextSize(22); box.addView(msg);
        Button restore = new Button(this); restore.setText("استيراد نسخة بيانات المصنع ZIP");
        restore.setOnClickListener(v -> pickRestore()); box.addView(restore);
        Button sync = new Button(this); sync.setText("استعادة بياناتي من السينولوجي");
        sync.setOnClickListener(v -> SyncDialogs.configure(this)); box.addView(sync);
        insetContent(box);
    });}
    /**
     * Answers page requests only from the APK's public asset folder under ORIGIN. Anything else
     * gets the empty 404 from blocked().
     */
    WebViewClient client() { return new WebViewClient() {
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            // Any scheme other than https, or any other host, is refused before the asset folder
            // is touched.
            if (!"https".equals(u.getScheme()) || !ORIGIN.equals(u.getScheme() + "://" + u.getHost())) return blocked();
            String path = u.getPath();
            // A bare origin or "/" maps to index.html.
            if (path == null || path.equals("/")) path = "/index.html";
            // Only single-segment names made of letters, digits, underscore, dot and hyphen are
            // allowed. "/app.js" passes, while "/js/app.js" and "/a b.css" are blocked.
            if (!path.matches("/[a-zA-Z0-9_.-]+")) return blocked();
            try {
                // The MIME type comes from the extension, with text/html as the default. For
                // example, "/logo.png" gives image/png with a null encoding, and "/notes.txt"
                // gives text/plain in UTF-8.
                String mime = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".png") ? "image/png" : path.endsWith(".ttf") ? "font/ttf" : path.endsWith(".txt") ? "text/plain" : "text/html";
                String encoding = path.endsWith(".ttf") || path.endsWith(".png") ? null : "UTF-8";
                // If the asset cannot be opened, the catch turns it into a 404 rather than an
                // error page.
                return new WebResourceResponse(mime, encoding, getAssets().open("public"+path));
            } catch(Exception e) { return blocked(); }
        }
        // Same-origin navigation stays in the WebView. An https main-frame link opens in an
        // external app. Every other navigation, including subframes and non-https schemes, is
        // swallowed by returning true.
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            if (ORIGIN.equals(u.getScheme() + "://" + u.getHost())) return false;
            if (r.isForMainFrame() && "https".equals(u.getScheme())) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch(Exception e) { message("لا يوجد متصفح لفتح الرابط."); }
            }
            return true;
        }
    };}
    /**
     * Status 404 with an empty body and no headers. Used for every refused or missing resource.
     */
    WebResourceResponse blocked() { return new WebResourceResponse("text/plain","UTF-8",404,"Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    /**
     * Applies the same restrictions to both the app view and the print view: no file or content
     * URLs, no DOM storage, no mixed content and no extra windows. It then installs the asset-only
     * client.
     */
    void secure(WebView v, boolean js) {
        WebSettings s = v.getSettings(); s.setJavaScriptEnabled(js); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setDomStorageEnabled(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(false);
        v.setWebViewClient(client());
    }
    /**
     * Creates a fresh WebView and makes it the content view each time it runs. It is called from
     * onCreate and again after a successful restore.
     */
    void showApp() { runOnUiThread(() -> {
        web = new WebView(this); secure(web, true);
        web.setWebChromeClient(new WebChromeClient() { @Override public boolean onJsConfirm(WebView v,String u,String m,JsResult r) {
            // A JavaScript confirm() becomes a native dialog. Back or outside-tap cancels the
            // result, so the page's confirm always returns.
            new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("تأكيد",(d,w)->r.confirm()).setNegativeButton("إلغاء",(d,w)->r.cancel()).setOnCancelListener(d->r.cancel()).show(); return true; }
        });
        // The page reaches the Bridge methods through window.FactoryNative.
        web.addJavascriptInterface(new Bridge(), "FactoryNative"); insetContent(web); web.loadUrl(ORIGIN+"/");
    });}
    public final class Bridge {
        /**
         * Takes an API path p and a JSON body b, or the literal string "null", and returns the
         * response JSON as text or an {"error": ...} object. Login calls are throttled: the delay
         * is min(30000, failures × 2000) ms. For example, after 3 failures a new attempt within
         * 6000 ms of the last one is refused, and that refusal counts as another failure.
         */
        @JavascriptInterface public String request(String p,String b){ try {
            if(p.equals("/api/login")) {
                long delay = Math.min(30000, failures * 2000L);
                if(System.currentTimeMillis() - loginAttempt < delay) throw new Exception("انتظر قليلًا قبل محاولة الدخول مجددًا.");
                // The timestamp is taken before the request runs, so a failed login also starts
                // the next waiting window.
                loginAttempt = System.currentTimeMillis();
            }
            // Any pending biometric prompt is dropped once the session changes by password.
            if(p.equals("/api/login") || p.equals("/api/logout")) biometrics.cancel();
            // A body that is not valid JSON makes the constructor throw, and the caller gets the
            // error object.
            JSONObject in = b.equals("null")?new JSONObject():new JSONObject(b);
            JSONObject out = accounts.request(p,in);
            // This is only reached when accounts.request did not throw, so the login succeeded.
            if (p.equals("/api/login")) {
                failures = 0;
                // An owner login also queues a local backup.
                if (accounts.owner()) afterSave();
                sync.kick(false,null);
            }
            if (p.equals("/api/password")) {
                // After a password change the session is locked, sync is told about the account
                // change, and biometric unlock is turned off, so the old credential no longer
                // unlocks.
                accounts.lock();
                sync.localAccountChanged();
                biometrics.disable();
            }
            // Payment changes and password changes each queue a local backup and mark sync data as
            // changed.
            if(p.startsWith("/api/payments") || p.equals("/api/password")) { afterSave(); sync.changed(); }
            return out.toString();
        }catch(Exception e){
            // Only login errors add to the back-off count; other failed calls leave it unchanged.
            if(p.equals("/api/login")) failures++;
            // JSONObject.quote escapes the message, so quotes or newlines in it still produce
            // valid JSON.
            return "{\"error\":"+JSONObject.quote(e.getMessage()==null?"تعذر حفظ العملية.":e.getMessage())+"}";
        }}
        /**
         * The owner check runs on the worker. Printing needs a WebView, so the rest moves to the
         * UI thread, where the epoch is checked again.
         */
        @JavascriptInterface public void printPdf(String title,String html){task(() -> {
            requireOwner();
            long expected = accounts.epoch();
            runOnUiThread(() -> {
                try { accounts.ensureOwnerEpoch(expected); print(title,html,expected); } catch(Exception e){message(e.getMessage());}
            });
        });}
        @JavascriptInterface public void clientPdf(String payload){task(() -> {
            requireOwner();
            JSONObject request = new JSONObject(payload);
            Long clientId = ClientPdf.filterClient(request);
            byte[] file = ClientPdf.export(ledger, request);
            // The file name is "client-<id or all>-<period>-<today>.pdf". For example, client 7
            // gives "client-7-…" and no client filter gives "client-all-…".
            saveFile(file,"client-"+(clientId==null?"all":clientId)+"-"+exportPeriod(request)+"-"+LocalDate.now()+".pdf",
                    "application/pdf");
        });}
        @JavascriptInterface public void annualPdf(String payload){task(() -> {
            requireOwner();
            JSONObject request = new JSONObject(payload);
            saveFile(AnnualPdf.export(ledger,request),"annual-report-"+exportPeriod(request)+"-"+LocalDate.now()+".pdf",
                    "application/pdf");
        });}
        @JavascriptInterface public void monthPdf(String payload){task(() -> {
            requireOwner();
            JSONObject request = new JSONObject(payload);
            Long clientId = ClientPdf.filterClient(request);
            // The client part is added only when a client filter is present.
            saveFile(MonthPdf.export(ledger,request),"monthly-report-"+exportPeriod(request)+
                    (clientId == null ? "" : "-client-" + clientId) + "-"+LocalDate.now()+".pdf",
                    "application/pdf");
        });}
        @JavascriptInterface public void download(String path,String name){task(() -> {
            requireOwner();
            // Only the /api/export path is accepted. The query gives year, mode (defaulting to
            // "effective"), month and the client, where clientId wins over client_id.
            Uri uri=Uri.parse(path); if(!"/api/export".equals(uri.getPath())) throw new Exception("تصدير غير مدعوم.");
            String y=uri.getQueryParameter("year"), mode=uri.getQueryParameter("mode"), month=uri.getQueryParameter("month");
            String client=uri.getQueryParameter("clientId"); if(client==null) client=uri.getQueryParameter("client_id");
            byte[] f=Excel.export(ledger,y,mode==null?"effective":mode,month,client); saveFile(f,name,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        });}
        /**
         * The owner check runs on the worker before the password dialog opens on the UI thread.
         */
        @JavascriptInterface public void backup(){task(() -> { requireOwner(); runOnUiThread(() -> passwordForBackup()); });}
        @JavascriptInterface public void restore(){task(() -> {
            requireOwner();
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this).setTitle("استعادة البيانات")
                    .setMessage("الاستعادة تستبدل البيانات الحالية بمحتوى النسخة. سنحتفظ بنسخة محلية قبل الاستبدال. صدّر نسخة حديثة أولًا إذا سجلت تحصيلات جديدة.")
                    .setPositiveButton("اختيار نسخة", (d,w) -> pickRestore()).setNegativeButton("إلغاء", null).show());
        });}
        @JavascriptInterface public String syncStatus(){ return sync.status(); }
        /**
         * While the page reports that it is busy, beginUpdateBarrier refuses to block touches.
         */
        @JavascriptInterface public void syncUiBusy(boolean busy){ sync.uiBusy = busy; }
        @JavascriptInterface public void configureSync(){task(() -> { requireOwner(); runOnUiThread(() -> SyncDialogs.configure(MainActivity.this)); });}
        @JavascriptInterface public void syncNow(){task(() -> { requireLogin(); sync.kick(false,null); });}
        @JavascriptInterface public void syncConflict(){task(() -> { requireOwner(); runOnUiThread(() -> SyncDialogs.conflict(MainActivity.this)); });}
        @JavascriptInterface public void syncNotifications(){task(() -> { requireOwner(); runOnUiThread(() -> SyncDialogs.notifications(MainActivity.this)); });}
        @JavascriptInterface public String biometricStatus(){ return biometrics.status(); }
        /**
         * Biometric prompts are started on the UI thread. The status call above returns directly
         * on the bridge thread.
         */
        @JavascriptInterface public void configureBiometric(){ runOnUiThread(() -> biometrics.configure()); }
        @JavascriptInterface public void unlockBiometric(){ runOnUiThread(() -> biometrics.authenticate(false)); }
        @JavascriptInterface public String getTheme(){ return accounts.theme(); }
        /**
         * The theme write runs on the worker, and any failure is shown as a dialog.
         */
        @JavascriptInterface public void setTheme(String value){task(() -> accounts.theme(value));}
        @JavascriptInterface public String updateStatus(){ return updates.status(); }
        @JavascriptInterface public void checkUpdate(){ updates.check(true); }
        /**
         * Non-owners get an empty object instead of backup details.
         */
        @JavascriptInterface public String backupStatus(){ return accounts.owner() ? updates.backupStatus() : "{}"; }
        @JavascriptInterface public void shareAppLink(){task(() -> {
            requireOwner();
            long expected = accounts.epoch();
            runOnUiThread(() -> {
                try {
                    // The epoch is checked again on the UI thread right before the share sheet
                    // opens.
                    accounts.ensureOwnerEpoch(expected);
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                            "Income — دخل المصنع\nhttps://income.factory.example/app/download");
                    startActivity(Intent.createChooser(share, "مشاركة رابط Income"));
                } catch(Exception e) { message(e.getMessage()); }
            });
        });}
        @JavascriptInterface public void selectServer(String target){task(() -> {
            requireOwner();
            // Any target other than "primary" or "standby" is rejected before a dialog is shown.
            if(!target.equals("primary")&&!target.equals("standby")) throw new IOException("اختيار غير صالح.");
            long expected=accounts.epoch();
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this).setTitle("السيرفر النشط")
                    .setMessage("يُسمح بالتحويل بعد تفعيل السيرفر المطلوب وحجب الكتابة على الآخر. سيُراجع التطبيق هوية النسخة قبل المزامنة.")
                    .setPositiveButton("فحص وتحويل", (d,w) -> sync.executor.execute(() -> {
                        try {
                            sync.selectServer("standby".equals(target),expected);
                            refreshApp();
                        } catch(Exception e){ message(FactorySync.friendly(e)); }
                    }))
                    .setNegativeButton("إلغاء", null).show());
        });}
    }
    // Blocks touches while an update runs; false when the UI is busy, in the background or the wait times out.
    boolean beginUpdateBarrier() throws Exception {
        // The calling thread waits on this latch for the UI-thread block, for at most 3 seconds.
        CountDownLatch done = new CountDownLatch(1);
        // 0 = pending, 1 = barrier set, 2 = abandoned
        AtomicInteger state = new AtomicInteger(0);
        runOnUiThread(() -> {
            try {
                // The barrier is set only when the app is in front, neither the page nor native
                // code is busy, the activity is not finishing, and the waiter has not already
                // given up. The compare-and-set loses to a timeout that stored 2 first.
                if (sync.foreground && !sync.uiBusy && !sync.nativeBusy && !isFinishing() && state.compareAndSet(0, 1)) {
                    sync.nativeBusy = true;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            } catch (RuntimeException e) {
                // If the flag change throws, the state is marked abandoned and the flags are
                // cleared again, so nativeBusy is not left set.
                state.set(2);
                endUpdateBarrier();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(3, TimeUnit.SECONDS)) {
            // If the UI block set the barrier between the timeout and this line, the barrier is
            // undone here. If it has not run yet, its compare-and-set will fail.
            if (state.getAndSet(2) == 1) endUpdateBarrier();
            return false;
        }
        // State 0 means the checks refused, so the caller gets false and no barrier is set.
        return state.get() == 1;
    }
    /**
     * Posted to the UI thread so it can be called from any thread. It clears both the touch block
     * and nativeBusy.
     */
    void endUpdateBarrier() {
        runOnUiThread(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            sync.nativeBusy = false;
        });
    }
    void requireLogin() throws Exception { accounts.requireLogin(); }
    void requireOwner() throws Exception { accounts.requireOwner(); }
    /**
     * Runs on the worker after any task already queued.
     */
    void afterSave() { task(() -> backups.local()); }
    /**
     * Does nothing unless sync exists, the app is in front and a user is logged in. Otherwise it
     * kicks sync, checks for updates without prompting, tries a pending install and refreshes the
     * backup status.
     */
    void unlockedSync() { if (sync != null && sync.foreground && accounts.logged()) { sync.kick(false,null); updates.check(false); updates.maybeInstall(); updates.refreshBackupStatus(); } }
    void refreshApp() {
        runOnUiThread(() -> {
            // Reruns the page's boot() so it reloads its state from the bridge.
            if (web != null) web.evaluateJavascript("boot()", null);
            unlockedSync();
        });
    }
    @Override protected void onStop() {
        // Stops the repeating tick, marks sync as in the background, tells the accounts layer, and
        // cancels any biometric prompt.
        syncHandler.removeCallbacks(syncTick);
        if (sync != null) sync.foreground = false;
        if (accounts != null) accounts.background();
        if (biometrics != null) biometrics.cancel();
        super.onStop();
    }
    @Override protected void onResume() {
        super.onResume();
        // accounts.foreground() returning true means the page must boot again. It is checked
        // before the tick restarts.
        boolean reboot = accounts != null && accounts.foreground();
        if (sync != null) {
            sync.foreground = true;
            // Removing before posting keeps only one tick chain running, even if onResume runs
            // twice without onStop.
            syncHandler.removeCallbacks(syncTick);
            syncHandler.post(syncTick);
        }
        // The typeof guard skips the call when the page has not defined boot yet.
        if (reboot && web != null) web.evaluateJavascript("if(typeof boot==='function')boot()", null);
        if (updates != null) updates.maybeInstall();
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent. The update action triggers a check
        // that may prompt the user.
        setIntent(intent);
        if ("eg.factory.income.UPDATE".equals(intent.getAction())) updates.check(true);
    }
    /**
     * When a backup password is stored, the encrypted zip is exported at once with no dialog.
     * Otherwise a dialog asks for a new password, and nativeBusy stays true from the moment it
     * opens until the export task finishes or the dialog closes without saving.
     */
    void passwordForBackup() {
        task(() -> {
            requireOwner();
            long expected = accounts.epoch();
            String stored = backups.secret("backup-password");
            // The stored secret is compared with isEmpty, so it must be non-null for this check.
            if(!stored.isEmpty()){
                saveFile(backups.encrypted(stored),"factory-income-"+LocalDate.now()+".zip","application/zip");
                return;
            }
            runOnUiThread(() -> {
                // The dialog opens only if the owner session from the worker step is still
                // current.
                try { accounts.ensureOwnerEpoch(expected); } catch(Exception e) { message(e.getMessage()); return; }
                sync.nativeBusy = true;
                boolean[] saved = { false };
                LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(30,15,30,15);
                EditText p1=new EditText(this), p2=new EditText(this); p1.setHint("كلمة مرور النسخة (10 أحرف على الأقل)"); p2.setHint("تأكيد كلمة مرور النسخة");p1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);p2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);box.addView(p1);box.addView(p2);
                AlertDialog d=new AlertDialog.Builder(this).setTitle("تشفير النسخة الاحتياطية").setMessage("احتفظ بهذه الكلمة خارج الموبايل. لن يمكن استعادة النسخة بدونها.").setView(box)
                    .setPositiveButton("حفظ وتصدير",null).setNegativeButton("إلغاء",null).create();
                // When saving has started, dismissal leaves nativeBusy set, and the export task's
                // finally block clears it instead.
                d.setOnDismissListener(dialog -> { if (!saved[0]) sync.nativeBusy = false; });
                // The positive button is replaced after show, so invalid input keeps the dialog
                // open instead of the default close on click.
                d.setOnShowListener(dialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String v1=p1.getText().toString(), v2=p2.getText().toString();
                    // The password must be at least 10 characters and match the confirmation. For
                    // example, a 9-character password is rejected even if both fields match.
                    if(v1.length()<10||!v1.equals(v2)){p2.setError("الكلمتان يجب أن تتطابقا وتكونا 10 أحرف على الأقل.");return;}
                    saved[0] = true;
                    d.dismiss();
                    task(() -> {
                        try {
                            // The epoch is checked again because the session may have changed
                            // while the dialog was open. The password is stored before the zip is
                            // built with it.
                            accounts.ensureOwnerEpoch(expected);
                            backups.secret("backup-password", v1);
                            saveFile(backups.encrypted(v1),"factory-income-"+LocalDate.now()+".zip","application/zip");
                            afterSave();
                        } finally {
                            sync.nativeBusy = false;
                        }
                    });
                }));
                d.show();
            });
        });
    }
    /**
     * Runs on the UI thread, called from a button or a dialog. It records the owner epoch for the
     * later restore steps, then opens the system picker with request code 102, which
     * onActivityResult matches.
     */
    void pickRestore(){
        try {
            requireOwner();
            restoreEpoch = accounts.epoch();
        } catch(Exception e) {
            message(e.getMessage());
            return;
        }
        // Any openable MIME type can be picked; the zip content is checked later by Backups.
        Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i,102);
    }
    /**
     * Writes content to a new random folder under cache/shared-exports and shares it as a content
     * URI of the form authority/shareId/fileName. Because each call gets its own folder, exports
     * with the same name do not overwrite each other.
     */
    void saveFile(byte[] content,String name,String mime) throws Exception{
        requireOwner();
        long expected=accounts.epoch();
        // Backslashes, slashes and control characters become "_", so the name stays one path part.
        // For example, "a/b.pdf" becomes "a_b.pdf". An empty result falls back to "export".
        String safeName=name.replaceAll("[\\\\/\\p{Cntrl}]","_");
        String fileName = safeName.isEmpty() ? "export" : safeName;
        String shareId = UUID.randomUUID().toString();
        File dir = new File(new File(getCacheDir(), "shared-exports"), shareId);
        // mkdirs returns false if the folder could not be created, and that becomes an error
        // dialog through task.
        if (!dir.mkdirs()) throw new IOException("تعذر تجهيز ملف المشاركة.");
        File file = new File(dir, fileName);
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(content); }
        Uri shared = new Uri.Builder().scheme("content").authority(ExportProvider.AUTHORITY)
                .appendPath(shareId).appendPath(fileName).build();
        runOnUiThread(() -> {
            // If the session changed while the file was being built, nothing is shared, but the
            // written file stays in the cache.
            try { accounts.ensureOwnerEpoch(expected); } catch(Exception e) { message(e.getMessage()); return; }
            Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, shared)
                    .putExtra(Intent.EXTRA_TITLE,fileName).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The grant flag and the ClipData are set on both the send intent and the chooser, so
            // the app the user picks gets read access to the URI.
            send.setClipData(ClipData.newUri(getContentResolver(), fileName, shared));
            Intent chooser = Intent.createChooser(send,"مشاركة الملف — دخل المصنع").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.setClipData(send.getClipData());
            try { startActivity(chooser); }
            catch(ActivityNotFoundException e) { message("لا يوجد تطبيق مناسب لمشاركة هذا الملف على الموبايل."); }
        });
    }
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data);
        // Cancelled picks and empty results are ignored.
        if(result!=RESULT_OK||data==null||data.getData()==null)return; Uri u=data.getData();
        if(request==102)task(() -> {
            // The epoch recorded in pickRestore must still match, or the restore stops before the
            // file is read.
            accounts.ensureOwnerEpoch(restoreEpoch);
            // At most 100,000,000 bytes are read; the stream closes before the prompt is shown.
            try(InputStream stream = getContentResolver().openInputStream(u)) { restorePrompt(Backups.read(stream, 100_000_000)); }
        });
    }
    void restorePrompt(byte[] zipBytes) throws Exception{
        accounts.ensureOwnerEpoch(restoreEpoch);
        // Whether the zip is password-locked decides if a password field is shown.
        boolean locked = Backups.locked(zipBytes);
        runOnUiThread(() -> {
            EditText pass = new EditText(this); pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setHint("كلمة مرور النسخة الاحتياطية");
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("استعادة بيانات المصنع")
                .setMessage(ledger.file.exists()
                    ? "سيتم استبدال البيانات الحالية وحفظ نسخة قبل الاستعادة وفصل المزامنة. بعدها سجّل الدخول بالحساب الموجود في النسخة وأعد ربط السينولوجي لمراجعة الفرق."
                    : "سيتم استيراد البيانات والحساب الموجودين في النسخة.");
            if (locked) builder.setView(pass);
            builder.setNegativeButton("إلغاء", null)
                .setPositiveButton("استعادة", (d,w)->task(() -> {
                    accounts.ensureOwnerEpoch(restoreEpoch);
                    // When the backup is not locked the field was never shown, so an empty
                    // password is passed on.
                    String password = pass.getText().toString();
                    sync.restoreLocal(zipBytes,password,err->{
                    // An empty err string means the restore succeeded. Anything else is shown
                    // as-is.
                    if(!err.isEmpty()){message(err);return;}
                    task(() -> {
                        // After a restore, biometrics is turned off, the backup password is kept
                        // if one was used, and the WebView is rebuilt for the restored account.
                        biometrics.disable();
                        if(locked) backups.secret("backup-password",password);
                        showApp();
                        message("تمت الاستعادة. سجل الدخول بنفس حساب المصنع. أعد إعداد المزامنة إن أردت ربط هذه النسخة.");
                    });
                    });
                })).show();
        });
    }
    /**
     * Loads the given HTML in a WebView with JavaScript off and sends it to the system print
     * service once it has loaded. pdfExporting allows only one job at a time.
     */
    void print(String title,String html,long expected){
        try { accounts.ensureOwnerEpoch(expected); }
        catch(Exception e) { message(e.getMessage()); return; }
        if(pdfExporting) { message("انتظر انتهاء تجهيز تقرير PDF الحالي."); return; }
        pdfExporting = true;
        if(printView != null) printView.destroy();
        printView = new WebView(this);
        secure(printView,false);
        // The report is served from memory at a fixed URL on ORIGIN, so relative asset links in it
        // go through the asset client.
        final byte[] report = html.getBytes(StandardCharsets.UTF_8);
        WebViewClient fallback = client();
        printView.setWebViewClient(new WebViewClient() {
            boolean failed = false, started = false;
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                if ((ORIGIN+"/print-report.html").equals(request.getUrl().toString()))
                    return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(report));
                // Every other request, such as fonts or images, goes through the same asset-only
                // rules as the app page.
                return fallback.shouldInterceptRequest(v, request);
            }
            // The failed flag makes the error dialog show only once, even when several resources
            // fail.
            void fail() {
                if (failed) return;
                failed = true;
                pdfExporting = false;
                message("تعذر تحميل التقرير. لم يتم إنشاء PDF. أعد المحاولة.");
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) { fail(); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) { fail(); }
            @Override public void onPageFinished(WebView v, String url) {
                // The page can finish more than once. started and the URL check make sure only one
                // print job starts, and only for the report page.
                if (failed || started || !(ORIGIN+"/print-report.html").equals(url)) return;
                try { accounts.ensureOwnerEpoch(expected); }
                catch (Exception e) { failed = true; pdfExporting = false; return; }
                started = true;
                // pdfExporting is cleared once the job is handed to the print system, so another
                // report can begin.
                pdfExporting = false;
                PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE);
                // The report is printed on A4 paper in landscape, in color.
                pm.print(title,v.createPrintDocumentAdapter(title),new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
            }
        });
        printView.loadUrl(ORIGIN+"/print-report.html");
    }
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // evaluateJavascript returns JSON text, so only a handled back gives "true". An undefined
        // function gives "false" and falls through to WebView history or the default back action.
        web.evaluateJavascript("typeof handleAppBack==='function'&&handleAppBack()", value -> { if (!"true".equals(value)) backOrExit(); });
    }
    void backOrExit() { if(web!=null&&web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the first result of request 13009 is read, and an empty result counts as denied.
        if (request == 13009) {
            boolean allowed = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            sync.notifications(allowed);
            message(allowed ? "تم تفعيل إشعارات المزامنة." : "لم يتم منح إذن الإشعارات. الحفظ والمزامنة متاحان.");
        }
    }
    @Override protected void onDestroy() {
        syncHandler.removeCallbacks(syncTick);
        // The busy flags are cleared so they cannot stay set after this activity is gone.
        if (sync != null) { sync.nativeBusy = false; sync.uiBusy = false; }
        // The session is locked only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (accounts != null && isFinishing()) accounts.lock();
        if (biometrics != null) biometrics.cancel();
        super.onDestroy();
    }
    /**
     * The single host the WebView treats as the app. The asset client, the link handling and the
     * print report URL all compare against it.
     */
    static final String ORIGIN="https://appassets.androidplatform.net";
    /**
     * Builds the period part of export file names. With no year and no month it gives "all-years",
     * a year Y with month M gives "Y-M", and a month without a year gives "all-years-M".
     */
    static String exportPeriod(JSONObject request) throws Exception {
        String year = ClientPdf.filterYear(request), month = ClientPdf.filterMonth(request);
        return (year.isEmpty() ? "all-years" : year) + (month.isEmpty() ? "" : "-" + month);
    }
}
