/*
 * Covers sync between the phone and the factory server: sign-in on a fresh phone, viewer accounts
 * online and offline, upload of local payments and download of newer server copies, the background
 * job, merging of repeated kicks, and account confirmation after a local password change. status()
 * reads the bridge's sync state as JSON, whose phase, pending, generation and flags the tests
 * check after settle() has run the queued work.
 */
package eg.factory.income;

import android.app.AlertDialog;
import android.app.job.JobScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import eg.factory.income.stubs.FactoryServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends Harness {
    JSONObject status() throws Exception { return new JSONObject(bridge.syncStatus()); }

    JSONObject viewer() throws Exception {
        return new JSONObject().put("username", "viewer1").put("password", "viewer-pass-1");
    }

    @Test public void ownerLogsInOnAFreshPhoneAndGetsTheServersCopy() throws Exception {
        launch(false);
        assertEquals("اسم الدخول أو كلمة المرور غير صحيحة.", login("owner", "wrong-pass").getString("error"));
        // With no ledger the phone signs in against the server, takes its copy (same hash) and
        // schedules one background job.
        assertTrue(login("owner", "owner-pass-1").getBoolean("authenticated"));
        assertEquals(FactoryServer.primary.copy.getString("hash"), call("/api/data", null).getString("hash"));
        assertEquals(1, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test public void viewerSeesTheReportOnlineAndOfflineUntilTheServerRefusesIt() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        call("/api/users/create", viewer());
        call("/api/logout", null);
        assertEquals("viewer", login("viewer1", "viewer-pass-1").getString("role"));
        assertEquals(2, call("/api/data", null).getJSONArray("payments").length());
        assertFalse(call("/api/status", null).getJSONObject("permissions").getBoolean("add"));
        // A viewer reads the two payments but has no add permission and is refused writes.
        assertEquals("هذا الحساب للمشاهدة فقط.", call("/api/payments/add", new JSONObject()).getString("error"));
        call("/api/logout", null);
        FactoryServer.primary.down = true;
        assertTrue(login("viewer1", "viewer-pass-1").getBoolean("authenticated"));
        assertEquals(2, call("/api/data", null).getJSONArray("payments").length());
        FactoryServer.primary.down = false;
        // Resets the server to the owner alone, so viewer1 no longer exists there; the next sync
        // signs the viewer out and ends in phase error.
        FactoryServer.primary.reset("owner", "owner-pass-1", null, null);
        bridge.syncNow();
        settle();
        assertFalse(call("/api/status", null).getBoolean("authenticated"));
        assertEquals("error", status().getString("phase"));
    }

    @Test public void ownerManagesViewers() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        String id = call("/api/users/create", viewer()).getString("userId");
        assertEquals(2, call("/api/users", null).getJSONArray("users").length());
        call("/api/users/remove", new JSONObject().put("userId", id));
        assertEquals(1, call("/api/users", null).getJSONArray("users").length());
        call("/api/logout", null);
        assertEquals("اسم الدخول أو كلمة المرور غير صحيحة.", login("viewer1", "viewer-pass-1").getString("error"));
    }

    @Test public void savedCollectionsGoUpAndNewerServerCopiesComeDown() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        // The lenient JSON parser accepts unquoted keys and single quotes.
        call("/api/payments/add", new JSONObject("{client_id:1,amount:70000,period:'2025-02',paid_on:'',method:'cheque',notes:''}"));
        settle();
        // The upload raises the server's revision from 1 to 2 and its hash matches the phone's.
        assertEquals(2, FactoryServer.primary.copy.getLong("revision"));
        assertEquals(call("/api/data", null).getString("hash"), FactoryServer.primary.copy.getString("hash"));
        File other = new File(activity.getCacheDir(), "other.db");
        StartApp.seed(other);
        // Replaces the server copy with a fresh seeded ledger; the sync must bring it down,
        // dropping the third payment and moving to a new generation.
        FactoryServer.primary.store(Files.readAllBytes(other.toPath()), new Ledger(other).report());
        long generation = status().getLong("generation");
        bridge.syncNow();
        settle();
        JSONObject s = status();
        assertEquals(2, call("/api/data", null).getJSONArray("payments").length());
        assertEquals("idle", s.getString("phase"));
        assertFalse(s.getBoolean("pending"));
        assertNotEquals(generation, s.getLong("generation"));
        assertFalse(s.getString("lastSync").isEmpty());
    }

    @Test public void backgroundJobRunsOnePassAndFinishes() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        int before = FactoryServer.primary.requests;
        // Returning true means the job goes on in the background; after settle it must have
        // finished after exactly one request.
        assertTrue(job.onStartJob(null));
        settle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(before + 1, FactoryServer.primary.requests);
    }

    @Test public void foregroundKicksDoNotPileUp() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        CountDownLatch hold = new CountDownLatch(1);
        // Holds the sync executor so the five kicks below arrive while it is busy; after release
        // only one request reaches the server.
        activity.sync.executor.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) {} });
        int before = FactoryServer.primary.requests;
        for (int i = 0; i < 5; i++) activity.sync.kick(false, null);
        hold.countDown();
        settle();
        assertEquals(before + 1, FactoryServer.primary.requests);
    }

    @Test public void localPasswordChangeAsksToConfirmTheAccount() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        // Changing the password locally sets needsAccountConfirmation, since the server still
        // holds the old one.
        call("/api/password", new JSONObject().put("currentPassword", "owner-pass-1").put("newPassword", "new-pass-22"));
        assertTrue(status().getBoolean("needsAccountConfirmation"));
        FactoryServer.primary.down = true;
        login("owner", "new-pass-22");
        FactoryServer.primary.down = false;
        bridge.configureSync();
        settle();
        assertTrue(status().getBoolean("accountPrompted"));
        // Enters the server's credentials, still the old password, which links the account and
        // clears the flag.
        fill(ShadowAlertDialog.getLatestAlertDialog(), "owner", "owner-pass-1");
        assertFalse(status().getBoolean("needsAccountConfirmation"));
        assertEquals("تم الربط. التحصيلات تُحفظ على الموبايل أولًا، ثم تتم مزامنتها تلقائيًا.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
