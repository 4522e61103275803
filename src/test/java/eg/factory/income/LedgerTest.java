/*
 * Drives the phone-side ledger through the bridge's JSON request path: login with and without the
 * primary server, the login delay after a failure, logout, the data report with its months and
 * hash, payment add, edit and delete, input checks, password change, theme, sharing and the lock
 * after time away. Most tests start from owner(), which launches with the demo ledger already on
 * the phone and logs in. Setting FactoryServer.primary.down makes the login and password calls
 * succeed or fail from the phone's own data alone. The report hash is compared before and after a
 * change to show whether anything was written.
 */
package eg.factory.income;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import eg.factory.income.stubs.FactoryServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LedgerTest extends Harness {
    /**
     * PW matches the password StartApp.seed() hashes into the ledger's settings; ADD is reused by
     * pay() and the input checks.
     */
    static final String PW = "owner-pass-1", ADD = "/api/payments/add";

    void owner() throws Exception { launch(true); login("owner", PW); }
    JSONObject data() throws Exception { return call("/api/data", null); }
    boolean authed() throws Exception { return call("/api/status", null).getBoolean("authenticated"); }
    /**
     * Builds a valid default payment (client 1, 25000, period 2024-05, cash); kv alternates a
     * String key and its value, each pair replacing or adding one field, so pay(ADD, "amount", -5)
     * changes only the amount.
     */
    JSONObject pay(String path, Object... kv) throws Exception {
        JSONObject b = new JSONObject().put("client_id", 1).put("amount", 25000).put("period", "2024-05").put("method", "cash");
        for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
        return call(path, b);
    }

    /**
     * The first wrong attempt runs with the primary up; after it goes down, a wrong password must
     * still fail and leave the session signed out, while the right one signs in as owner with the
     * manageUsers permission.
     */
    @Test public void ownerLogsInOffline() throws Exception {
        launch(true);
        login("owner", "wrong-pass");
        FactoryServer.primary.down = true;
        assertTrue(login("owner", "wrong-pass").has("error"));
        assertFalse(authed());
        assertTrue(login("owner", PW).getBoolean("authenticated"));
        JSONObject s = call("/api/status", null);
        assertEquals("owner", s.getString("role"));
        assertTrue(s.getJSONObject("permissions").getBoolean("manageUsers"));
    }

    @Test public void failedLoginDelaysNext() throws Exception {
        launch(true);
        login("owner", "wrong-pass");
        JSONObject b = new JSONObject().put("username", "owner").put("password", PW);
        // call() is used instead of login() because login() sets loginAttempt back to zero, which
        // would skip the delay left by the failure above.
        assertEquals("انتظر قليلًا قبل محاولة الدخول مجددًا.", call("/api/login", b).getString("error"));
        // Real wall-clock time, so the delay after one failure must end within four seconds.
        Thread.sleep(4000);
        assertTrue(call("/api/login", b).getBoolean("authenticated"));
    }

    @Test public void logsOut() throws Exception {
        owner();
        call("/api/logout", null);
        assertFalse(authed());
        assertEquals("سجّل الدخول إلى حسابك أولًا.", data().getString("error"));
    }

    /**
     * The expected values come from seed(): the currency setting, client 2's name, and client 1's
     * December bank payment at index 0; two reads with no change in between must give the same
     * hash.
     */
    @Test public void reportsLedger() throws Exception {
        owner();
        JSONObject r = data(), p = r.getJSONArray("payments").getJSONObject(0);
        assertEquals("ج.م", r.getString("currency"));
        assertEquals("مصنع الأمل", r.getJSONArray("clients").getJSONObject(1).getString("name"));
        assertEquals("شركة النور", p.getString("name"));
        assertEquals("2024-12-20 bank", p.getString("paid_on") + " " + p.getString("method"));
        assertEquals(r.getString("hash"), data().getString("hash"));
    }

    /**
     * Months are compared as exact JSON. Index 0: baseline 100000 with no payment gives amount
     * 100000. Index 11: baseline 12 × 100000 = 1200000 plus the 150000 payment gives 1350000.
     * Index 12 has no baseline row, so the amount is just the 50000 payment.
     */
    @Test public void monthRules() throws Exception {
        owner();
        JSONArray m = data().getJSONArray("months");
        assertEquals("{\"period\":\"2024-01\",\"baseline\":100000,\"amount\":100000,\"source\":\"baseline\"}", m.getString(0));
        assertEquals("{\"period\":\"2024-12\",\"baseline\":1200000,\"amount\":1350000,\"source\":\"baseline_plus_new\"}", m.getString(11));
        assertEquals("{\"period\":\"2025-01\",\"baseline\":null,\"amount\":50000,\"source\":\"payments\"}", m.getString(12));
    }

    @Test public void recordsEditsDeletes() throws Exception {
        owner();
        String h = data().getString("hash");
        File copies = new File(activity.getFilesDir(), "income/copies");
        // Empties the copies folder so the count below sees only the copy this add makes.
        for (File f : copies.listFiles()) f.delete();
        long id = pay(ADD).getLong("id");
        settle();
        assertEquals(1, copies.list().length);
        // May (index 4) is baseline 5 × 100000 = 500000 plus the new 25000, giving 525000.
        assertEquals(525000, data().getJSONArray("months").getJSONObject(4).getLong("amount"));
        // Edit sends the same default body plus the id, so only the amount differs from the added
        // row.
        pay("/api/payments/edit", "id", id, "amount", 30000);
        assertEquals(30000, data().getJSONArray("payments").getJSONObject(0).getLong("amount"));
        call("/api/payments/delete", new JSONObject().put("id", id));
        // After add, edit and delete the hash returns to its starting value, so it follows the
        // current rows, not their history.
        assertEquals(h, data().getString("hash"));
    }

    @Test public void refusesWrongInput() throws Exception {
        owner();
        String h = data().getString("hash");
        // Each refused body differs from a valid one by one field; the unchanged hash at the end
        // shows none of them was stored.
        assertEquals("أدخل مبلغًا صحيحًا.", pay(ADD, "amount", "").getString("error"));
        assertEquals("أدخل مبلغًا صحيحًا.", pay(ADD, "amount", -5).getString("error"));
        assertEquals("شهر التسجيل غير صحيح.", pay(ADD, "period", "2024-13").getString("error"));
        assertEquals("العميل غير موجود.", pay(ADD, "client_id", 9).getString("error"));
        assertEquals(h, data().getString("hash"));
    }

    /**
     * All of it runs with the primary down. Once the password changes, the session no longer reads
     * data, the old password fails and the new one signs in.
     */
    @Test public void changesPassword() throws Exception {
        owner();
        FactoryServer.primary.down = true;
        JSONObject b = new JSONObject().put("currentPassword", "wrong-pass").put("newPassword", "new-pass-22");
        assertEquals("كلمة المرور الحالية غير صحيحة.", call("/api/password", b).getString("error"));
        assertTrue(call("/api/password", b.put("currentPassword", PW)).getBoolean("ok"));
        assertTrue(data().has("error"));
        assertTrue(login("owner", PW).has("error"));
        assertTrue(login("owner", "new-pass-22").getBoolean("authenticated"));
    }

    @Test public void themeAndShare() throws Exception {
        owner();
        bridge.setTheme("green");
        // An unknown colour keeps the previous theme and reports an error dialog.
        bridge.setTheme("pink");
        settle();
        assertEquals("green", bridge.getTheme());
        assertEquals("لون غير معروف.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        bridge.shareAppLink();
        settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share starts a chooser, and the intent it wraps is a plain send.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test public void locksAfter120sAway() throws Exception {
        owner();
        activity.onStop();
        // Under Robolectric this advances the simulated clock instead of waiting; 60 s away keeps
        // the session, 121 s, past 120, signs it out.
        SystemClock.sleep(60_000);
        activity.onResume();
        assertTrue(authed());
        activity.onStop();
        SystemClock.sleep(121_000);
        activity.onResume();
        assertFalse(authed());
    }
}
