/*
 * Stores the owner's data in one SQLite file with four tables (settings, clients, months,
 * payments) and serves it two ways. report turns everything into a JSON document with per-month
 * totals and a SHA-256 hash of that document. request handles login, password change, and adding,
 * editing or deleting payments. Each call opens the database with open, which creates any missing
 * table, and closes it before returning. The password is kept only as a salted PBKDF2 hash in
 * settings; a successful login sets authenticated and lastAuth, which logged reads back.
 */
package eg.factory.income;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** The owner's local SQLite ledger: settings, clients, historical months and recorded payments. */
final class Ledger {
    final File file;
    /**
     * Set by a successful login and read by logged; nothing in this class clears it.
     */
    volatile boolean authenticated;
    volatile long lastAuth;

    Ledger(File file) { this.file = file; }

    /**
     * Creates the file if absent and runs the CREATE TABLE IF NOT EXISTS statements on each open,
     * so any missing table is added; the caller must close the returned handle.
     */
    SQLiteDatabase open() {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS clients(id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS months(period TEXT PRIMARY KEY, baseline INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS payments(id INTEGER PRIMARY KEY AUTOINCREMENT, client_id INTEGER NOT NULL REFERENCES clients(id),"
                + " amount INTEGER NOT NULL, period TEXT NOT NULL, paid_on TEXT, method TEXT, notes TEXT)");
        return db;
    }

    static String setting(SQLiteDatabase db, String key) {
        try (Cursor c = db.rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key})) {
            // A missing key reads as an empty string, never null.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    static String hash(String password, String salt) throws Exception {
        // PBKDF2 with HMAC-SHA256, 100,000 iterations and a 256-bit result, giving 64 hex
        // characters; the salt is used as its UTF-8 text.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 100_000, 256);
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Two lowercase digits per byte, negative bytes included: (byte) -1 gives "ff".
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * The current UTC instant in ISO-8601 form.
     */
    static String stamp() { return Instant.now().toString(); }

    boolean logged() { return authenticated; }

    JSONObject report() throws Exception {
        JSONObject out = new JSONObject();
        JSONArray clients = new JSONArray(), payments = new JSONArray(), months = new JSONArray();
        TreeMap<String, long[]> periods = new TreeMap<>(); // period -> {has baseline, baseline, payments, sum}
        try (SQLiteDatabase db = open()) {
            String currency = setting(db, "currency");
            out.put("currency", currency.isEmpty() ? "ج.م" : currency);
            try (Cursor c = db.rawQuery("SELECT id, name FROM clients ORDER BY id", null)) {
                while (c.moveToNext()) clients.put(new JSONObject().put("id", c.getLong(0)).put("name", c.getString(1)));
            }
            // The inner join drops any payment whose client row is missing.
            try (Cursor c = db.rawQuery("SELECT p.id, p.client_id, c.name, p.amount, p.period, p.paid_on, p.method, p.notes"
                    + " FROM payments p JOIN clients c ON c.id = p.client_id ORDER BY p.period, p.id", null)) {
                while (c.moveToNext()) {
                    payments.put(new JSONObject().put("id", c.getLong(0)).put("client_id", c.getLong(1)).put("name", c.getString(2))
                            .put("amount", c.getLong(3)).put("period", c.getString(4)).put("paid_on", c.isNull(5) ? JSONObject.NULL : c.getString(5))
                            .put("method", c.isNull(6) ? "" : c.getString(6)).put("notes", c.isNull(7) ? "" : c.getString(7)));
                    long[] p = periods.computeIfAbsent(c.getString(4), k -> new long[4]);
                    p[2]++; p[3] += c.getLong(3);
                }
            }
            try (Cursor c = db.rawQuery("SELECT period, baseline FROM months", null)) {
                while (c.moveToNext()) {
                    long[] p = periods.computeIfAbsent(c.getString(0), k -> new long[4]);
                    // A months row with a null baseline still creates its period, which then shows
                    // as empty if no payments fall in it.
                    if (!c.isNull(1)) { p[0] = 1; p[1] = c.getLong(1); }
                }
            }
        }
        // TreeMap keys come out in string order, which for YYYY-MM periods is date order.
        for (String period : periods.keySet()) {
            long[] p = periods.get(period);
            boolean base = p[0] == 1, paid = p[2] > 0;
            // amount is baseline plus payments: baseline 1000 with payments of 200 and 300 gives
            // 1500 and source baseline_plus_new. With no baseline and no payments, amount is null
            // and source is empty.
            months.put(new JSONObject().put("period", period).put("baseline", base ? p[1] : JSONObject.NULL)
                    .put("amount", base || paid ? p[1] + p[3] : JSONObject.NULL)
                    .put("source", base ? (paid ? "baseline_plus_new" : "baseline") : paid ? "payments" : "empty"));
        }
        out.put("clients", clients).put("payments", payments).put("months", months);
        // The hash covers the JSON text built so far, before the hash key is added; FactorySync
        // compares it with the stored and server hashes to detect changes.
        return out.put("hash", FactorySync.hash(out.toString().getBytes(StandardCharsets.UTF_8)));
    }

    JSONObject request(String path, JSONObject body) throws Exception {
        try (SQLiteDatabase db = open()) {
            if (path.equals("/api/login")) {
                // A wrong username and a wrong password give the same message.
                if (!body.optString("username").equals(setting(db, "username")) || !matches(db, body.optString("password")))
                    throw new IOException("اسم الدخول أو كلمة المرور غير صحيحة.");
                lastAuth = System.currentTimeMillis();
                authenticated = true;
                return new JSONObject().put("ok", true);
            }
            if (path.equals("/api/password")) {
                String next = body.optString("newPassword");
                if (!matches(db, body.optString("currentPassword"))) throw new IOException("كلمة المرور الحالية غير صحيحة.");
                if (next.length() < 8) throw new IOException("كلمة المرور الجديدة 8 أحرف على الأقل.");
                // A new 16-byte salt (32 hex characters) on each change; salt and hash are written
                // in one transaction so they never disagree.
                String salt = hex(Backups.random(16));
                db.beginTransaction();
                try {
                    put(db, "salt", salt);
                    put(db, "password", hash(next, salt));
                    db.setTransactionSuccessful();
                } finally { db.endTransaction(); }
                return new JSONObject().put("ok", true);
            }
            if (path.equals("/api/payments/delete")) {
                // A missing id reads as 0 and matches no row; anything other than exactly one
                // deleted row is an error.
                if (db.delete("payments", "id=?", new String[]{String.valueOf(body.optLong("id"))}) != 1)
                    throw new IOException("المعاملة غير موجودة.");
                return new JSONObject().put("ok", true);
            }
            boolean add = path.equals("/api/payments/add");
            if (!add && !path.equals("/api/payments/edit")) throw new IOException("طلب غير معروف.");
            ContentValues row = new ContentValues();
            long client = body.optLong("client_id");
            try (Cursor c = db.rawQuery("SELECT 1 FROM clients WHERE id=?", new String[]{String.valueOf(client)})) {
                if (!c.moveToFirst()) throw new IOException("العميل غير موجود.");
            }
            long amount;
            // Whole amounts only: "1500" and "1500.00" give 1500, while "12.5", an empty or
            // non-numeric value, or one beyond long range fail.
            try { amount = new BigDecimal(body.optString("amount").trim()).longValueExact(); }
            catch (ArithmeticException | NumberFormatException e) { throw new IOException("أدخل مبلغًا صحيحًا."); }
            if (amount <= 0) throw new IOException("أدخل مبلغًا صحيحًا.");
            // A paid_on that is missing, JSON null or blank is stored as NULL; otherwise it must
            // be an ISO date such as 2024-03-15.
            String period = body.optString("period"), paidOn = body.isNull("paid_on") ? "" : body.optString("paid_on").trim();
            String method = body.optString("method");
            // The period must be YYYY-MM with month 01 to 12, so 2024-13 and 2024-3 are rejected.
            if (!period.matches("\\d{4}-(0[1-9]|1[0-2])")) throw new IOException("شهر التسجيل غير صحيح.");
            if (!paidOn.isEmpty()) {
                try { LocalDate.parse(paidOn); } catch (Exception e) { throw new IOException("تاريخ التحصيل غير صحيح."); }
            }
            // String.matches needs the whole string to match, so only bank, cash or cheque pass.
            if (!method.matches("bank|cash|cheque")) throw new IOException("طريقة التحصيل غير صحيحة.");
            row.put("client_id", client); row.put("amount", amount); row.put("period", period);
            row.put("paid_on", paidOn.isEmpty() ? null : paidOn); row.put("method", method); row.put("notes", body.optString("notes").trim());
            // Add returns the new row id; edit needs an existing id and returns it.
            if (add) return new JSONObject().put("ok", true).put("id", db.insertOrThrow("payments", null, row));
            if (db.update("payments", row, "id=?", new String[]{String.valueOf(body.optLong("id"))}) != 1)
                throw new IOException("المعاملة غير موجودة.");
            return new JSONObject().put("ok", true).put("id", body.optLong("id"));
        }
    }

    private static boolean matches(SQLiteDatabase db, String password) throws Exception {
        String expected = setting(db, "password");
        // An empty stored password never matches, so no login succeeds before one is set; the hex
        // texts are compared with MessageDigest.isEqual.
        return !expected.isEmpty() && MessageDigest.isEqual(hash(password, setting(db, "salt")).getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII));
    }

    private static void put(SQLiteDatabase db, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key); v.put("value", value);
        // Upserts: REPLACE swaps out any row with the same key.
        db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
