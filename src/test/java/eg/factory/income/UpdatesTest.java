/*
 * Covers app updates: the installer's result broadcasts, manual and automatic checks, and refusal
 * of releases that are not this app or are signed with another key. checked() starts a check and
 * waits for the update worker while keeping the main looper running, then returns the bridge's
 * update status. A verified release first asks for install permission and then goes through the
 * package installer.
 */
package eg.factory.income;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Future;

import eg.factory.income.stubs.FactoryServer;
import eg.factory.income.stubs.PackageInstallerShadow;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.pm.PackageInstaller.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends Harness {
    String phase() throws Exception { return new JSONObject(bridge.updateStatus()).getString("phase"); }

    void installer(int status, Intent confirm) {
        // Delivers an installer result to the receiver as the system would, then runs what it
        // posted.
        new AppUpdateReceiver().onReceive(activity, new Intent().putExtra(EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void installerResults() throws Exception {
        launch(false);
        installer(STATUS_SUCCESS, null);
        assertEquals("current", phase());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // While the UI is marked busy the confirmation is held back; maybeInstall starts the same
        // intent once it is free.
        bridge.syncUiBusy(true);
        installer(STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("confirmation", phase());
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.syncUiBusy(false);
        activity.updates.maybeInstall();
        assertSame(confirm, shadowOf(activity).getNextStartedActivity());
        // A failed install moves the phase to deferred.
        installer(STATUS_FAILURE, null);
        assertEquals("deferred", phase());
    }

    JSONObject checked(boolean manual) throws Exception {
        // A manual check goes through the bridge; an automatic one is started by five seconds of
        // looper time.
        if (manual) bridge.checkUpdate(); else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // An empty task queued behind the check completes only after the check itself.
        Future<?> done = activity.updates.worker.submit(() -> {});
        // The worker waits on the main thread for the update barrier, so the main looper keeps running meanwhile.
        for (long end = System.currentTimeMillis() + 60_000; !done.isDone() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        // Throws a timeout if the loop ended at its 60-second deadline.
        done.get(0, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(bridge.updateStatus());
    }

    @Test public void manualCheckWithoutNewerRelease() throws Exception {
        launch(false);
        assertEquals("تعذر تجهيز التحديث. لا يوجد إصدار.", checked(true).getString("error"));
        // A release numbered 1 is not newer, so the check ends current with the up-to-date dialog.
        FactoryServer.primary.release(new byte[]{1}, 1);
        assertEquals("current", checked(true).getString("phase"));
        assertEquals("أنت تستخدم أحدث إصدار من Income.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void refusesAReleaseThatIsNotThisApp() throws Exception {
        launch(false);
        // Random bytes as release 2: marked available, but refused as not this app.
        FactoryServer.primary.release(Backups.random(4096), 2);
        JSONObject state = checked(true);
        assertEquals("error", state.getString("phase"));
        assertTrue(state.getBoolean("available"));
        assertEquals("تعذر تجهيز التحديث. التحديث لا يخص تطبيق Income.", state.getString("error"));
    }

    @Test public void verifiedReleaseInstallsOnceAllowed() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        byte[] apk = Files.readAllBytes(Paths.get("stubs/income-2.apk"));
        FactoryServer.primary.release(apk, 2);
        JSONObject state = checked(true);
        assertEquals("ready", state.getString("phase"));
        assertEquals("اسمح لـIncome بتثبيت تحديثاته من إعدادات أندرويد مرة واحدة.", state.getString("error"));
        // The permission prompt's positive button opens Android's unknown-sources settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installing", checked(true).getString("phase"));
        PackageInstallerShadow installer = Shadow.extract(activity.getPackageManager().getPackageInstaller());
        // The shadow records committed sessions by id; the bytes written must be the release
        // unchanged.
        int session = installer.committed.keySet().iterator().next();
        assertArrayEquals(apk, installer.committed.get(session).written.toByteArray());
        installer.setSessionSucceeds(session);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("current", phase());
    }

    @Test public void refusesAReleaseSignedWithAnotherKey() throws Exception {
        launch(false);
        FactoryServer.primary.release(Files.readAllBytes(Paths.get("stubs/income-2-other-key.apk")), 2);
        assertEquals("تعذر تجهيز التحديث. توقيع التحديث لا يطابق التطبيق المثبت.", checked(true).getString("error"));
    }

    @Test public void automaticCheckAtMostEverySixHours() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        assertEquals("error", checked(false).getString("phase"));
        FactoryServer.primary.release(new byte[]{1}, 1);
        // The phase stays error though a release now exists, so the second five-second tick does
        // not check again.
        assertEquals("error", checked(false).getString("phase"));
    }
}
