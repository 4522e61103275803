/*
 * Covers switching between the primary and standby servers. select() asks the bridge for a server,
 * confirms the prompt when one appears and returns the final dialog message; the tests then read
 * IncomeTransport.endpoint to see where requests go.
 */
package eg.factory.income;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import eg.factory.income.stubs.FactoryServer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StandbyTest extends Harness {
    String select(String target) throws Exception {
        bridge.selectServer(target);
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the confirmation prompt starts with this word; any other dialog is already the
        // result.
        if (shadowOf(d).getMessage().toString().startsWith("يُسمح")) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void loginMovesToThePromotedStandbyWhenThePrimaryIsDown() throws Exception {
        launch(false);
        FactoryServer.primary.down = true;
        FactoryServer.standby.promote();
        assertTrue(login("owner", "owner-pass-1").getBoolean("authenticated"));
        assertEquals(IncomeTransport.STANDBY, IncomeTransport.endpoint(activity));
        // On a phone with no ledger the two seeded payments can only have come from the promoted
        // standby.
        assertEquals(2, call("/api/data", null).getJSONArray("payments").length());
    }

    @Test public void ownerSwitchesOnlyToAWritableServerWithTheSameData() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        assertEquals("اختيار غير صالح.", select("elsewhere"));
        assertEquals("السيرفر المطلوب غير مفعّل للكتابة بعد.", select("standby"));
        FactoryServer.standby.promote();
        // Promoted but holding another dataset: refused, and the endpoint stays on the primary.
        FactoryServer.standby.dataset = "another";
        assertEquals("نسخة السيرفر المطلوب لا تطابق بيانات هذا الموبايل.", select("standby"));
        assertEquals(IncomeTransport.PRIMARY, IncomeTransport.endpoint(activity));
        FactoryServer.standby.dataset = FactoryServer.primary.dataset;
        select("standby");
        assertEquals(IncomeTransport.STANDBY, IncomeTransport.endpoint(activity));
    }

    @Test public void ownerSeesBackupHealth() throws Exception {
        launch(false);
        assertEquals("{}", bridge.backupStatus());
        login("owner", "owner-pass-1");
        // Five seconds of looper time start the background check; the worker task below waits for
        // it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.updates.worker.submit(() -> {}).get(30, SECONDS);
        JSONObject s = new JSONObject(bridge.backupStatus());
        assertEquals(1, s.getJSONObject("primary").getLong("revision"));
        assertTrue(s.getBoolean("standbyAvailable"));
        assertFalse(s.isNull("lastCopyAt"));
    }
}
