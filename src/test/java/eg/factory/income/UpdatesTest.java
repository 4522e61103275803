package eg.factory.income;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import eg.factory.income.stubs.FactoryServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.pm.PackageInstaller.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends Harness {
    String phase() throws Exception { return new JSONObject(bridge.updateStatus()).getString("phase"); }

    void installer(int status, Intent confirm) {
        new AppUpdateReceiver().onReceive(activity, new Intent().putExtra(EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void installerResults() throws Exception {
        launch(false);
        installer(STATUS_SUCCESS, null);
        assertEquals("current", phase());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        bridge.syncUiBusy(true);
        installer(STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("confirmation", phase());
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.syncUiBusy(false);
        activity.updates.maybeInstall();
        assertSame(confirm, shadowOf(activity).getNextStartedActivity());
        installer(STATUS_FAILURE, null);
        assertEquals("deferred", phase());
    }

    JSONObject checked(boolean manual) throws Exception {
        if (manual) bridge.checkUpdate(); else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.updates.worker.submit(() -> {}).get(60, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(bridge.updateStatus());
    }

    @Test public void manualCheckWithoutNewerRelease() throws Exception {
        launch(false);
        assertEquals("تعذر تجهيز التحديث. لا يوجد إصدار.", checked(true).getString("error"));
        FactoryServer.primary.release(new byte[]{1}, 1);
        assertEquals("current", checked(true).getString("phase"));
        assertEquals("أنت تستخدم أحدث إصدار من Income.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void refusesAReleaseThatIsNotThisApp() throws Exception {
        launch(false);
        FactoryServer.primary.release(Backups.random(4096), 2);
        JSONObject state = checked(true);
        assertEquals("error", state.getString("phase"));
        assertTrue(state.getBoolean("available"));
        assertEquals("تعذر تجهيز التحديث. التحديث لا يخص تطبيق Income.", state.getString("error"));
    }

    @Test public void automaticCheckAtMostEverySixHours() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        assertEquals("error", checked(false).getString("phase"));
        FactoryServer.primary.release(new byte[]{1}, 1);
        assertEquals("error", checked(false).getString("phase"));
    }
}
