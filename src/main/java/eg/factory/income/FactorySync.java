package eg.factory.income;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

final class FactorySync {
    static FactorySync instance;
    final Context context;
    final File directory;
    final Ledger ledger;
    final Backups backups;
    final JSONObject meta = new JSONObject();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    volatile boolean foreground, uiBusy, nativeBusy;
    static synchronized FactorySync get(Context c) { if (instance == null) instance = new FactorySync(c.getApplicationContext()); return instance; }
    FactorySync(Context c) { context = c; directory = new File(c.getFilesDir(), "income"); ledger = new Ledger(new File(directory, "ledger.db")); backups = new Backups(c, ledger, directory); try { meta.put("deviceId", "x"); } catch (Exception e) {} }
    IncomeAccounts accounts;
    synchronized IncomeAccounts accounts() { if (accounts == null) accounts = new IncomeAccounts(this); return accounts; }
    static final class ApiError extends IOException { final int status; ApiError(int s, String m) { super(m); status = s; } }
    JSONObject call(String target, String method, String path, JSONObject body, String bearer) throws Exception { throw new UnsupportedOperationException(); }
    static String friendly(Exception e) { return AppUpdates.safe(e); }
    static String hash(byte[] b) throws Exception { return Ledger.hex(java.security.MessageDigest.getInstance("SHA-256").digest(b)); }
    static void atomic(File f, byte[] b) throws Exception { throw new UnsupportedOperationException(); }
    void acceptOwnerSession(String target, JSONObject r) throws Exception {}
    void kick(boolean background, Runnable done) {}
    void changed() {}
    void localAccountChanged() {}
    void schedule() {}
    void markAccountPrompted() {}
    String localUsername() { return ""; }
    String status() { return "{}"; }
    String conflictSummary() { return ""; }
    void resolve(boolean mobile, Consumer<String> done) {}
    void notifications(boolean on) {}
    void restoreLocal(byte[] zip, String password, Consumer<String> done) {}
    void selectServer(boolean standby, long expectedEpoch) throws Exception {}
}
