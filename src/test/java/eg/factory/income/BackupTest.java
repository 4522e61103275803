package eg.factory.income;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends Harness {
    /**
     * The share goes out as a chooser, so the backup URI is the stream extra of the wrapped
     * intent. Each call consumes one started activity.
     */
    Uri exported() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    String restore(Uri backup, String password) throws Exception {
        bridge.restore();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker result below is delivered against this request code, so it must match what
        // the app expects.
        assertEquals(102, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(backup));
        settle();
        fill(ShadowAlertDialog.getLatestAlertDialog(), password);
        settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void encryptedBackupRestoresTheDataItHolds() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        bridge.backup();
        settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A too-short password must keep the dialog open instead of exporting.
        fill(ask, "short", "short");
        assertTrue(ask.isShowing());
        fill(ask, "backup-pass-123", "backup-pass-123");
        Uri backup = exported();
        assertEquals("eg.factory.income.exports", backup.getAuthority());
        // Reads at most 1 << 20 = 1,048,576 bytes of the exported file before checking it is
        // encrypted.
        assertTrue(Backups.locked(Backups.read(activity.getContentResolver().openInputStream(backup), 1 << 20)));
        // A second backup must still produce an export after the first.
        bridge.backup();
        settle();
        assertNotNull(exported());
        // This payment is added after the backup, so the restore is expected to drop it and leave
        // 2 payments.
        call("/api/payments/add", new JSONObject("{client_id:1,amount:70000,period:'2025-02',method:'cash'}"));
        assertTrue(restore(backup, "backup-pass-123").startsWith("تمت الاستعادة."));
        // A restore ends the session, so the data call is refused until the next login.
        assertEquals("سجّل الدخول إلى حسابك أولًا.", call("/api/data", null).getString("error"));
        login("owner", "owner-pass-1");
        assertEquals(2, call("/api/data", null).getJSONArray("payments").length());
    }

    @Test public void wrongPasswordLeavesTheDataAlone() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        File zip = new File(activity.getCacheDir(), "backup.zip");
        Files.write(zip.toPath(), activity.backups.encrypted("backup-pass-123"));
        call("/api/payments/add", new JSONObject("{client_id:1,amount:70000,period:'2025-02',method:'cash'}"));
        assertEquals("كلمة مرور النسخة غير صحيحة.", restore(Uri.fromFile(zip), "wrong-password"));
        // 3 is the two payments held before plus the one just added, so the failed restore changed
        // nothing.
        assertEquals(3, call("/api/data", null).getJSONArray("payments").length());
    }
}
