// The README's start: launches MainActivity in Robolectric with the factory-server stand-in running
// (run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false), prints the URL the
// screen loaded and the bridge's first /api/status answer. seed() builds the demo ledger that the start
// and the tests give the server and the phone.
package eg.factory.income;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eg.factory.income.stubs.ApkSigningShadow;
import eg.factory.income.stubs.FactoryServer;
import eg.factory.income.stubs.KeyStoreStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static final String OWNER = "owner", PASSWORD = "owner-pass-1";

    /** Writes the demo ledger (two clients, 2024's historical months, two collections) to file. */
    public static void seed(File file) throws Exception {
        file.delete();
        try (SQLiteDatabase db = new Ledger(file).open()) {
            String salt = Ledger.hex(Backups.random(16));
            String[][] settings = {{"username", OWNER}, {"salt", salt}, {"password", Ledger.hash(PASSWORD, salt)}, {"currency", "ج.م"}};
            for (String[] s : settings) db.insert("settings", null, values("key", s[0], "value", s[1]));
            db.insert("clients", null, values("id", 1, "name", "شركة النور"));
            db.insert("clients", null, values("id", 2, "name", "مصنع الأمل"));
            for (int m = 1; m <= 12; m++) db.insert("months", null, values("period", String.format("2024-%02d", m), "baseline", 100000L * m));
            db.insert("payments", null, values("client_id", 1, "amount", 150000L, "period", "2024-12", "paid_on", "2024-12-20", "method", "bank", "notes", "دفعة ديسمبر"));
            db.insert("payments", null, values("client_id", 2, "amount", 50000L, "period", "2025-01", "paid_on", "2025-01-05", "method", "cash", "notes", ""));
        }
    }

    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /** Gives the primary (and through it the standby) the owner account and the demo ledger as its copy; signs the installed app with stubs/release.p12. */
    public static void serve(File scratch) throws Exception {
        KeyStoreStub.install();
        ApkSigningShadow.install("stubs/release.p12", "release");
        FactoryServer.start();
        seed(scratch);
        FactoryServer.primary.reset(OWNER, PASSWORD, Files.readAllBytes(scratch.toPath()), new Ledger(scratch).report());
        scratch.delete();
    }

    @Test public void start() throws Exception {
        serve(new File(System.getProperty("java.io.tmpdir"), "income-seed.db"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("URL: " + shadowOf(activity.web).getLastLoadedUrl());
        System.out.println("/api/status: " + new JSONObject(activity.new Bridge().request("/api/status", "null")).toString(2));
    }
}
