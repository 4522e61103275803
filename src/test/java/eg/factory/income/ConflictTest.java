package eg.factory.income;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import eg.factory.income.stubs.FactoryServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ConflictTest extends Harness {
    static final String PAY = "{client_id:2,amount:90000,period:'2025-03',method:'bank'}";

    /**
     * Seeds a separate database from the same start, adds an 80000 payment there and stores it on
     * the primary server. The server and the phone then each hold one payment the other lacks.
     */
    void serverMovesOn() throws Exception {
        File other = new File(activity.getCacheDir(), "other.db");
        StartApp.seed(other);
        new Ledger(other).request("/api/payments/add", new JSONObject(PAY).put("amount", 80000));
        FactoryServer.primary.store(Files.readAllBytes(other.toPath()), new Ledger(other).report());
    }

    JSONObject status() throws Exception { return new JSONObject(bridge.syncStatus()); }

    void conflictOn() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        serverMovesOn();
        // The phone's 90000 payment meets the server's 80000 on the next sync and raises the
        // conflict.
        call("/api/payments/add", new JSONObject(PAY));
        settle();
        assertTrue(status().getBoolean("conflict"));
        bridge.syncConflict();
        settle();
    }

    void choose(int button) throws Exception {
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(review).getMessage().toString().contains("تحصيلات على الموبايل فقط: 1\nتحصيلات على السينولوجي فقط: 1"));
        review.getButton(button).performClick();
        settle();
        // No values are typed. This only presses the confirming button.
        fill(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("تم تطبيق النسخة المختارة. احتُفظ بالنسختين محليًا قبل التنفيذ.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(status().getBoolean("conflict"));
        // Both copies are written to disk before the chosen one is applied.
        assertEquals(2, new File(activity.getFilesDir(), "income/conflicts").list().length);
    }

    @Test public void phoneCopyReplacesTheServers() throws Exception {
        conflictOn();
        choose(AlertDialog.BUTTON_POSITIVE);
        // Pushing the phone copy moves the server to revision 3. Choosing the server copy leaves
        // it at 2.
        assertEquals(3, FactoryServer.primary.copy.getLong("revision"));
        assertEquals(call("/api/data", null).getString("hash"), FactoryServer.primary.copy.getString("hash"));
        // Index 2 is the payment after the two seeded ones.
        assertEquals(90000, call("/api/data", null).getJSONArray("payments").getJSONObject(2).getLong("amount"));
    }

    @Test public void serverCopyReplacesThePhones() throws Exception {
        conflictOn();
        choose(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, FactoryServer.primary.copy.getLong("revision"));
        assertEquals(80000, call("/api/data", null).getJSONArray("payments").getJSONObject(2).getLong("amount"));
        bridge.syncConflict();
        settle();
        assertEquals("لا يوجد تعارض حالي.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void backgroundPassNotifiesEachEventOnce() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        bridge.syncNotifications();
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ((android.view.ViewGroup) ((android.widget.ScrollView) shadowOf(d).getView()).getChildAt(0)).getChildAt(2)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(13009, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is fed back under the same request code the app asked with.
        activity.onRequestPermissionsResult(13009, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(status().getBoolean("notifications"));
        activity.ledger.request("/api/payments/add", new JSONObject(PAY));
        serverMovesOn();
        // Two background passes over one conflict must still post only one notification.
        for (int i = 0; i < 2; i++) {
            activity.sync.kick(true, null);
            settle();
        }
        assertTrue(status().getBoolean("conflict"));
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
