package eg.factory.income;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * IncomeAccounts.java — the mobile end of the v2 account model.
 *
 * The owner's local SQLite ledger is still the only writable source. A viewer
 * keeps its token, password verifier and an encrypted report cache, all keyed
 * by its user id.
 */
final class IncomeAccounts {
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a viewer last online at 10:00 stays usable until 10:00
   * the next day.
   */
  static final long OFFLINE_MILLIS = 24L * 60L * 60L * 1000L;

  final FactorySync sync;
  final Ledger ledger;
  final Backups backups;
  final android.content.SharedPreferences prefs;
  final Object identityLock = new Object();
  private final java.util.concurrent.atomic.AtomicLong loginIntent =
      new java.util.concurrent.atomic.AtomicLong();
  private volatile long pausedMonotonic;
  private volatile long pausedWall;

  private volatile String role;
  private volatile String userId;
  private volatile String username;
  private volatile boolean viewerUnlocked;
  // Set after the server rejects the current account; persisted per user id.
  private volatile boolean denied;
  private volatile long epoch = 1L;
  private volatile long lastOnline = 0L;
  private volatile long viewerGeneration = 0L;

  private volatile String phase = "idle";
  private volatile String error = "";
  private volatile String lastSync = "";

  IncomeAccounts(FactorySync sync) {
    this.sync = sync;
    ledger = sync.ledger;
    backups = sync.backups;
    prefs = sync.context.getSharedPreferences("income-accounts-v2", Context.MODE_PRIVATE);
    // Without a stored role, an existing ledger file makes this the owner. Otherwise it is a
    // guest, which is neither owner nor viewer and can never log in.
    role = prefs.getString("role", ledger.file.exists() ? "owner" : "guest");
    userId = prefs.getString("userId", "owner".equals(role) ? "owner" : "");
    username = prefs.getString("username", "");
    lastOnline = prefs.getLong("lastOnline", 0L);
    // Denial is stored per user id, so a denial of one account does not block another.
    denied = prefs.getBoolean(KEY_DENIED_PREFIX + userId, false);
    // A viewer always starts locked after a restart. The cached report needs a fresh password or
    // biometric unlock.
    viewerUnlocked = false;
    if (viewer() && lastOnline > 0L) lastSync = java.time.Instant.ofEpochMilli(lastOnline).toString();
  }

  // Session generation: bumped by every login, logout and lock so that older
  // callbacks can tell they are stale.
  long epoch() { return epoch; }
  String role() { return role; }
  String userId() { return userId; }
  // A denied account never qualifies. The owner always does; a viewer only
  // inside the offline window and with a cached report.
  boolean biometricAllowed() {
    if (denied) return false;
    if (owner()) return true;
    // Requiring now >= lastOnline rejects a clock that was set back to before the last successful
    // contact.
    return viewer() && lastOnline > 0L && System.currentTimeMillis() >= lastOnline
        && System.currentTimeMillis() - lastOnline <= OFFLINE_MILLIS
        && viewerCache().isFile();
  }
  // Account-scoped identity passed to the Keystore: server target, role and
  // user id for a viewer, empty for the owner.
  String biometricScope() throws Exception {
    if (owner()) return "";
    return FactorySync.hash((target() + "\n" + role + "\n" + userId)
        .getBytes(StandardCharsets.UTF_8));
  }

  // Digest of the credential material behind the biometric wallet; it changes
  // whenever the account's stored password material changes.
  byte[] biometricIdentity() throws Exception {
    synchronized (identityLock) {
      if (!biometricAllowed()) throw new java.io.IOException(
          "سجّل الدخول بكلمة مرور حسابك أولًا.");
      final String subject;
      if (owner()) {
        try (android.database.sqlite.SQLiteDatabase database = ledger.open()) {
          // NUL separators keep adjacent fields from running together into the same digest input.
          subject = Ledger.setting(database, "username") + '\0'
              + Ledger.setting(database, "salt") + '\0'
              + Ledger.setting(database, "password");
        }
      } else {
        final String token = viewerToken();
        if (token.isEmpty()) throw new java.io.IOException(
            "سجّل الدخول بحسابك أولًا.");
        final JSONObject verifier = new JSONObject(
            backups.secret(secretKey("verifier")));
        subject = biometricScope() + '\0' + verifier.getString("salt") + '\0'
            + verifier.getString("hash");
      }
      return MessageDigest.getInstance("SHA-256")
          .digest(subject.getBytes(StandardCharsets.UTF_8));
    }
  }
  // Checks the current password against the current account before a
  // biometric save is published.
  void confirmBiometricPassword(String password, long expectedEpoch) throws Exception {
    synchronized (identityLock) {
      requireLogin();
      // A confirmation from an earlier session generation is rejected even if the password would
      // match.
      if (epoch != expectedEpoch || !biometricAllowed()) throw new java.io.IOException(
          "تغيّر الحساب. أعد المحاولة.");
      final boolean matched;
      if (owner()) try (android.database.sqlite.SQLiteDatabase database = ledger.open()) {
        final String expected = Ledger.setting(database, "password");
        final String supplied = Ledger.hash(password, Ledger.setting(database, "salt"));
        matched = MessageDigest.isEqual(
            supplied.getBytes(StandardCharsets.UTF_8),
            expected.getBytes(StandardCharsets.UTF_8));
      } else {
        matched = offlineMatch(username, password);
      }
      if (!matched) throw new java.io.IOException("كلمة المرور الحالية غير صحيحة.");
    }
  }
  boolean owner() { return "owner".equals(role); }
  boolean viewer() { return "viewer".equals(role); }

  // The owner is logged in through the local ledger; a viewer only while
  // unlocked and inside the offline window. A cached report alone is not a
  // login.
  boolean logged() {
    enforceGrace();
    if (denied) return false;
    if (owner()) return ledger.logged();
    return viewer() && viewerUnlocked && System.currentTimeMillis() >= lastOnline
        && System.currentTimeMillis() - lastOnline <= OFFLINE_MILLIS;
  }
  void requireLogin() throws Exception {
    if (!logged()) throw new java.io.IOException("سجّل الدخول إلى حسابك أولًا.");
  }
  void requireOwner() throws Exception {
    requireLogin();
    if (!owner()) throw new java.io.IOException("هذا الحساب للمشاهدة فقط.");
  }
  void ensureOwnerEpoch(long expected) throws Exception {
    requireOwner();
    if (expected != epoch) throw new java.io.IOException(
        "تغيّر الحساب. أعد المحاولة من الحساب الصحيح.");
  }
  String target() { return IncomeTransport.endpoint(sync.context); }

  JSONObject permissions() throws Exception {
    JSONObject value = new JSONObject();
    for (String permission : new String[]{"view","add","edit","delete","export","backup","restore","manageUsers","shareApp"}) {
      // A viewer gets only "view". The owner gets every permission.
      value.put(permission, permission.equals("view") || owner());
    }
    return value;
  }

  JSONObject status() throws Exception {
    return new JSONObject()
        .put("configured", true).put("local", false).put("authenticated", logged())
        .put("csrf", "native").put("role", role).put("userId", userId)
        .put("username", username).put("permissions", permissions())
        .put("accountEpoch", epoch);
  }

  private String secretKey(String suffix) { return "account-" + userId + "-" + suffix; }
  private File viewerCache() {
    try {
      // The cache file name hashes the server target and user id, so each server and account pair
      // has its own file.
      return new File(sync.directory, "viewer-" + FactorySync.hash(
          (target() + "\n" + userId).getBytes(StandardCharsets.UTF_8)) + ".enc");
    } catch (Exception failure) { throw new IllegalStateException(failure); }
  }
  private static final String KEY_DENIED_PREFIX = "denied-";

  private String viewerToken() throws Exception { return backups.secret(secretKey("token")); }

  private void persistProfile(String newRole, String id, String name, long online) throws Exception {
    android.content.SharedPreferences.Editor editor = prefs.edit()
        .putString("role", newRole).putString("userId", id).putString("username", name)
        .putLong("lastOnline", online);
    // A successful login clears any earlier denial of this account.
    editor.putBoolean(KEY_DENIED_PREFIX + id, false);
    if (!editor.commit()) throw new java.io.IOException("تعذر حفظ الحساب على الموبايل.");
    // Memory is only updated after the commit succeeds, so a failed save leaves the previous
    // identity active.
    role = newRole; userId = id; username = name; lastOnline = online;
    denied = false;
    // A new identity starts a new session generation.
    epoch++;
  }
  private void writeCache(JSONObject report) throws Exception {
    validateReport(report);
    byte[] plainBytes = report.toString().getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher picks a fresh one for every write. A key is never reused with
    // a fixed IV.
    cipher.init(Cipher.ENCRYPT_MODE, backups.deviceKey());
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    // The IV is written first, because readCache takes the first 12 bytes as the IV and the rest
    // as ciphertext plus tag.
    bytes.write(cipher.getIV());
    bytes.write(cipher.doFinal(plainBytes));
    FactorySync.atomic(viewerCache(), bytes.toByteArray());
  }
  private JSONObject readCache() throws Exception {
    byte[] raw = Files.readAllBytes(viewerCache().toPath());
    // The file is a 12-byte IV followed by ciphertext and a 16-byte GCM tag. So 12 + 16 = 28 bytes
    // is an empty payload, and anything shorter than 29 cannot hold a report. The upper bound is
    // 48 × 1024 × 1024 = 50,331,648 bytes.
    if (raw.length < 29 || raw.length > 48 * 1024 * 1024)
      throw new java.io.IOException("نسخة المشاهدة غير متاحة.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A tag length of 128 bits matches the 16 bytes counted in the size check above.
    cipher.init(Cipher.DECRYPT_MODE, backups.deviceKey(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
    JSONObject report = new JSONObject(new String(cipher.doFinal(
        Arrays.copyOfRange(raw, 12, raw.length)), StandardCharsets.UTF_8));
    // The report is validated again after decryption, so a cache never yields forbidden fields.
    validateReport(report);
    return report;
  }

  static void validateReport(JSONObject report) throws Exception {
    // Administrative fields never belong in a viewer cache.
    for (String forbidden : new String[]{"settings", "password", "salt",
        "password_hash", "snapshotBase64", "token"}) {
      if (report.has(forbidden)) throw new java.io.IOException(
          "رد المشاهدة يحتوي حقولًا غير مسموحة.");
    }
    // Each getter throws if its field is missing or has the wrong type, so these four fields are
    // required.
    report.getJSONArray("months");
    report.getJSONArray("clients");
    report.getJSONArray("payments");
    report.getString("currency");
  }
  /**
   * If the password still matches the stored verifier, the old salt and hash are kept, and the
   * biometric identity digest stays the same. Any other password replaces it with a fresh 16-byte
   * salt, which changes that digest.
   */
  private void verifier(String password) throws Exception {
    String encoded = backups.secret(secretKey("verifier"));
    if (!encoded.isEmpty()) {
      JSONObject old = new JSONObject(encoded);
      byte[] supplied = Ledger.hash(password, old.getString("salt")).getBytes(StandardCharsets.US_ASCII);
      byte[] actual = old.getString("hash").getBytes(StandardCharsets.US_ASCII);
      if (MessageDigest.isEqual(supplied, actual)) return;
    }
    byte[] saltBytes = Backups.random(16);
    String salt = Ledger.hex(saltBytes);
    backups.secret(secretKey("verifier"), new JSONObject()
        .put("salt", salt).put("hash", Ledger.hash(password, salt))
        .put("verified", System.currentTimeMillis()).toString());
  }
  private boolean offlineMatch(String user, String password) throws Exception {
    // Offline access needs all of these: a viewer role, no denial, the same username, a clock not
    // earlier than the last online time, and at most 24 hours since then.
    if (!viewer() || denied || !username.equals(user)
        || System.currentTimeMillis() < lastOnline
        || System.currentTimeMillis() - lastOnline > OFFLINE_MILLIS) return false;
    String encoded = backups.secret(secretKey("verifier"));
    // A verifier without a cache file cannot unlock anything, because there would be no report to
    // show.
    if (encoded.isEmpty() || !viewerCache().isFile()) return false;
    JSONObject verifier = new JSONObject(encoded);
    return MessageDigest.isEqual(Ledger.hash(password, verifier.getString("salt"))
        .getBytes(StandardCharsets.US_ASCII),
        verifier.getString("hash").getBytes(StandardCharsets.US_ASCII));
  }

  private JSONObject call(String method, String path, JSONObject body, String bearer) throws Exception {
    return sync.call(target(), method, path, body, bearer);
  }
  private <T> T serial(java.util.concurrent.Callable<T> operation) throws Exception {
    // This runs on the sync executor with a 100-second limit. A task failure is rethrown as its
    // own exception; an Error stays wrapped.
    try { return sync.executor.submit(operation).get(100, TimeUnit.SECONDS); }
    catch (java.util.concurrent.ExecutionException failure) {
      Throwable cause = failure.getCause();
      if (cause instanceof Exception) throw (Exception) cause;
      throw failure;
    }
  }

  JSONObject login(String name, String password) throws Exception {
    // Each attempt takes a fresh intent, so an abandoned or superseded attempt
    // cannot publish its result.
    final long intent;
    // The intent is taken under identityLock, so it is ordered against the currentIntent checks
    // that later guard every state change.
    synchronized (identityLock) { intent = loginIntent.incrementAndGet(); }
    final java.util.concurrent.Future<JSONObject> future = sync.executor.submit(
        () -> loginNow(name.trim(), password, intent));
    try { return future.get(100, TimeUnit.SECONDS); }
    catch (Exception failure) {
      // This only advances the counter if no newer attempt has taken an intent since. A newer
      // login keeps its own value and is not cancelled by this failure.
      synchronized (identityLock) { loginIntent.compareAndSet(intent, intent + 1L); }
      future.cancel(true);
      if (failure instanceof java.util.concurrent.ExecutionException
          && failure.getCause() instanceof Exception) throw (Exception) failure.getCause();
      throw failure;
    }
  }
  private void currentIntent(long intent) throws Exception {
    if (loginIntent.get() != intent) throw new java.io.IOException(
        "تغيّرت محاولة الدخول. سجّل الدخول مجددًا.");
  }
  private JSONObject loginNow(String name, String password, long intent) throws Exception {
    JSONObject response;
    try {
      response = call("POST", "/v2/login", new JSONObject()
          .put("username", name).put("password", password)
          .put("deviceId", sync.meta.getString("deviceId")), "");
    } catch (Exception offline) {
      boolean apiFailure = offline instanceof FactorySync.ApiError;
      // A transport failure or a 5xx may switch to a standby server. The whole login is then
      // retried with the same intent.
      if (!apiFailure || ((FactorySync.ApiError) offline).status >= 500) {
        if (IncomeTransport.discoverStandby(sync)) return loginNow(name, password, intent);
      }
      if (apiFailure) {
        int status = ((FactorySync.ApiError) offline).status;
        // A definitive rejection refuses these credentials instead of falling
        // back to offline ones; it says nothing of the stored account.
        if (status == 401 || status == 403) {
          throw offline;
        }
        if (status == 429) throw offline;
        // Only transport failures and a missing endpoint may fall back to
        // local credentials.
        if (status != 404 && status != 405 && status != 501) throw offline;
      }
      synchronized (identityLock) {
        currentIntent(intent);
        if (offlineMatch(name, password)) {
          viewerUnlocked = true;
          // Unlocking the cached viewer starts a new session generation.
          epoch++;
          error = "غير متصل؛ تعرض آخر نسخة محفوظة لحسابك.";
          return status().put("ok", true);
        }
      }
      // Otherwise the local owner ledger may accept the credentials offline.
      synchronized (identityLock) {
        currentIntent(intent);
        if (ledger.file.exists() && !prefs.getBoolean(KEY_DENIED_PREFIX + "owner",
            false)) {
          try {
            ledger.request("/api/login", new JSONObject().put("username", name)
                .put("password", password));
            // The earlier lastOnline is kept. An offline owner login does not count as having
            // reached the server.
            persistProfile("owner", "owner", name, lastOnline);
            viewerUnlocked = false;
            phase = "waiting";
            error = "محفوظ محليًا؛ سيُستكمل الاتصال عند توفر السيرفر.";
            return status().put("ok", true);
          } catch (Exception rejected) {}
        }
      }
      throw offline;
    }
    String returnedRole = response.getString("role");
    String returnedUser = response.getString("userId");
    String returnedName = response.getString("username");
    // The returned identity is validated before it can influence any local
    // state, since the user id becomes part of storage keys.
    if (returnedName.trim().isEmpty() || returnedName.length() > 80
        || !returnedUser.matches("[A-Za-z0-9._:-]{1,128}")
        || (!returnedRole.equals("owner") && !returnedRole.equals("viewer")))
      throw new java.io.IOException("هوية الحساب في رد السيرفر غير صحيحة.");
    String token = response.getString("token");
    long online = System.currentTimeMillis();
    if (!returnedRole.equals("owner")) {
      JSONObject report = call("GET", "/v2/report", null, token);
      // The report is fetched and validated before any identity field changes. A bad report leaves
      // the current account untouched.
      validateReport(report);
      // Switch identity so the secrets are stored under the new account, and
      // restore the previous identity if any step fails.
      synchronized (identityLock) {
        currentIntent(intent);
        String oldRole = role;
        String oldUser = userId;
        String oldName = username;
        // secretKey and viewerCache read userId, so the fields must point at the new account
        // before the token, verifier and cache are written.
        role = "viewer"; userId = returnedUser; username = returnedName;
        try {
          backups.secret(secretKey("token"), token);
          verifier(password);
          writeCache(report);
          // This goes last so the profile, the denial reset and the epoch bump are only stored
          // once all secrets are in place.
          persistProfile("viewer", returnedUser, returnedName, online);
        } catch (Exception rollback) {
          role = oldRole; userId = oldUser; username = oldName; throw rollback;
        }
        // A viewer never holds owner authority over the local ledger.
        ledger.authenticated = false;
        viewerUnlocked = true;
        viewerGeneration++;
        lastSync = Ledger.stamp();
        phase = "idle"; error = "";
        sync.schedule();
      }
    } else {
      // acceptOwnerSession runs outside identityLock, so the intent is checked both before it and
      // again under the lock.
      currentIntent(intent);
      sync.acceptOwnerSession(target(), response);
      synchronized (identityLock) {
        currentIntent(intent);
        persistProfile("owner", "owner", returnedName, online);
        viewerUnlocked = false;
        ledger.authenticated = true; ledger.lastAuth = online;
      }
    }
    return status().put("ok", true);
  }

  void logout() throws Exception {
    // Drops the in-memory session and invalidates pending logins; stored
    // credentials remain.
    synchronized (identityLock) {
      // Bumping the intent makes any login still in flight fail its next currentIntent check.
      loginIntent.incrementAndGet();
      ledger.authenticated = false;
      viewerUnlocked = false;
      epoch++;
      phase = "idle"; error = "";
    }
  }

  // A definitive server rejection: `denied` blocks biometric/offline access,
  // epoch and intent invalidate older callers, and the marker survives a
  // restart.
  void lockKnownDenial() {
    synchronized (identityLock) {
      loginIntent.incrementAndGet();
      denied = true;
      prefs.edit().putBoolean(KEY_DENIED_PREFIX + userId, true).commit();
      ledger.authenticated = false;
      viewerUnlocked = false;
      epoch++;
      phase = "error";
      error = "انتهت صلاحية الحساب أو تغيّرت صلاحياته. سجّل الدخول مجددًا.";
    }
  }

  // Ends the current session and invalidates pending logins.
  void lock() { synchronized (identityLock) { loginIntent.incrementAndGet(); ledger.authenticated = false; viewerUnlocked = false; epoch++; } }

  // A session survives at most 120 seconds in the background, enforced before
  // any authenticated method or protected request. Both elapsed real time and
  // the wall clock are checked, so a wall-clock jump can only lock earlier.
  void background() { pausedMonotonic = android.os.SystemClock.elapsedRealtime();
    pausedWall = System.currentTimeMillis(); }
  /**
   * A zero pausedMonotonic means no background pause is recorded. A wall clock set back before the
   * pause counts as expired.
   */
  private boolean graceExpired() {
    return pausedMonotonic > 0L && (android.os.SystemClock.elapsedRealtime()
        - pausedMonotonic > 120_000L
        || System.currentTimeMillis() - pausedWall > 120_000L
        || System.currentTimeMillis() < pausedWall);
  }
  private void enforceGrace() {
    if (graceExpired()) {
      lock();
      // The pause is cleared after locking so later checks do not lock the session again.
      pausedMonotonic = 0L;
      pausedWall = 0L;
    }
  }
  // Locks if the grace expired while in the background, then clears the pause;
  // returns whether it locked.
  boolean foreground() {
    boolean wasExpired = graceExpired();
    if (wasExpired) lock();
    // The pause is cleared even when the grace has not run out, so a later check in the foreground
    // never locks.
    pausedMonotonic = 0L; pausedWall = 0L;
    return wasExpired;
  }

  // Completes a biometric unlock. A viewer's token is re-checked online; a
  // definitive 401/403 locks the account, while a transport failure or 5xx
  // still allows the cached report.
  void biometricUnlocked(long expectedEpoch, java.util.function.BooleanSupplier stillCurrent) throws Exception {
    serial(() -> {
      final boolean viewer;
      final String challengeToken;
      final String challengeUser;
      synchronized (identityLock) {
        if (expectedEpoch != epoch || !stillCurrent.getAsBoolean() || !biometricAllowed())
          throw new java.io.IOException("سجّل الدخول بالحساب الحالي.");
        viewer = viewer();
        challengeToken = viewer ? viewerToken() : "";
        challengeUser = userId;
        if (viewer) {
          if (challengeToken.isEmpty())
            throw new java.io.IOException("سجّل الدخول بكلمة مرور حسابك.");
          // The stored verifier must still be readable for this account.
          biometricIdentity();
        }
      }
      if (viewer) {
        JSONObject me;
        try {
          me = call("GET", "/v2/me", null, challengeToken);
        } catch (Exception failure) {
          // Unlock may continue offline only for a transport failure or a
          // transient server response.
          if (!(failure instanceof java.io.IOException)) throw failure;
          if (failure instanceof FactorySync.ApiError) {
            int status = ((FactorySync.ApiError) failure).status;
            if (status == 401 || status == 403) {
              synchronized (identityLock) {
                // Only the session that sent the challenge is locked. A newer login or another
                // user is left alone.
                if (expectedEpoch == epoch && challengeUser.equals(userId))
                  lockKnownDenial();
              }
              throw failure;
            }
            // Any other 4xx also aborts. Only a 5xx or a transport failure reaches the offline
            // path below.
            if (status < 500) throw failure;
          }
          me = null;
        }
        // A retained viewer token is not identity proof by itself. A successful
        // but different /v2/me response means the stored cache belongs to
        // another account and must not be unlocked.
        if (me != null && (!me.optString("role").equals("viewer")
            || !me.optString("userId").equals(challengeUser)))
          throw new java.io.IOException("تغيّرت هوية الحساب؛ سجّل الدخول بكلمة المرور.");
      }
      synchronized (identityLock) {
        // Nothing may have changed while the network call was running.
        if (expectedEpoch != epoch || !stillCurrent.getAsBoolean() || !biometricAllowed() || !challengeUser.equals(userId))
          throw new java.io.IOException("سجّل الدخول بالحساب الحالي.");
        if (viewer) {
          // The cache must decrypt and validate before the viewer is marked unlocked.
          readCache();
          ledger.authenticated = false;
          viewerUnlocked = true;
        } else {
          ledger.authenticated = true;
          ledger.lastAuth = System.currentTimeMillis();
        }
        return null;
      }
    });
  }

  JSONObject request(String path, JSONObject body) throws Exception {
    // Status, login and logout are answered without requiring a login.
    if (path.equals("/api/status")) return status();
    if (path.equals("/api/login")) return login(body.optString("username"), body.optString("password"));
    if (path.equals("/api/logout")) { logout(); return new JSONObject().put("ok", true); }
    requireLogin();
    if (path.equals("/api/data")) return viewer() ? readCache() : ledger.report();
    if (path.startsWith("/api/users")) {
      requireOwner();
      String serverPath = path.replaceFirst("^/api/users", "/v2/users");
      // Ownership is checked again inside the queued task, because the identity may change while
      // the task waits. The exact /api/users path is a GET; deeper paths are POSTs with the body.
      return serial(() -> { requireOwner(); return call(path.equals("/api/users") ? "GET" : "POST", serverPath, path.equals("/api/users") ? null : body, backups.secret("sync-token")); });
    }
    requireOwner();
    return ledger.request(path, body);
  }

  void refreshViewer(boolean manual) throws Exception {
    if (!viewer() || denied) return;
    long generation = epoch;
    String activeUser = userId;
    String activeToken = viewerToken();
    if (activeToken.isEmpty()) return;
    phase = "syncing"; error = "";
    try {
      JSONObject me = call("GET", "/v2/me", null, activeToken);
      if (!me.optString("role").equals("viewer") || !me.optString("userId").equals(activeUser))
        throw new java.io.IOException("تغيّرت هوية جلسة المشاهدة.");
      JSONObject report = call("GET", "/v2/report", null, activeToken);
      validateReport(report);
      // A result fetched for an earlier session or another user is dropped without touching the
      // cache.
      if (epoch != generation || !userId.equals(activeUser)) return;
      String oldHash = "";
      // An unreadable cache is treated like an empty hash, which forces a rewrite below.
      try { oldHash = readCache().optString("hash"); } catch (Exception ignored) {}
      if (oldHash.isEmpty() || !oldHash.equals(report.optString("hash"))) {
        // A changed report bumps the generation so the UI reloads it.
        writeCache(report);
        viewerGeneration++;
      }
      // Only a full successful refresh restarts the 24-hour offline window.
      lastOnline = System.currentTimeMillis();
      prefs.edit().putLong("lastOnline", lastOnline).commit();
      lastSync = Ledger.stamp();
      phase = "idle";
    } catch (Exception failure) {
      if (failure instanceof FactorySync.ApiError) {
        int status = ((FactorySync.ApiError) failure).status;
        // A 401/403 proves the stored token is dead; any other failure keeps
        // the offline grace.
        if (status == 401 || status == 403) lockKnownDenial();
        else { phase = "error"; error = FactorySync.friendly(failure); }
      } else { phase = "error"; error = FactorySync.friendly(failure); }
      throw failure;
    }
  }

  String syncStatus() {
    // For example, epoch 3 with viewer generation 5 reports generation 3,000,005.
    try { return new JSONObject().put("configured", true).put("preconfigured", true)
        .put("role", role).put("phase", phase).put("pending", false)
        .put("conflict", false)
        .put("lastSync", lastSync)
        // The account epoch scopes the viewer generation, so a switched
        // account never compares as the same revision.
        .put("generation", viewerGeneration + epoch * 1_000_000L)
        .put("error", error)
        .put("notifications", false).put("needsAccountConfirmation", false).toString(); }
    catch (Exception failure) { return "{}"; }
  }

  // The theme is stored per account, never globally.
  String theme() { return prefs.getString("theme-" + userId, "blue"); }
  void theme(String value) throws Exception {
    requireLogin();
    if (!Arrays.asList("blue", "green", "teal", "purple", "orange",
        "burgundy").contains(value))
      throw new java.io.IOException("لون غير معروف.");
    if (!prefs.edit().putString("theme-" + userId, value).commit())
      throw new java.io.IOException("تعذر حفظ اللون.");
  }
}
