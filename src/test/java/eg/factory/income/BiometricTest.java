package eg.factory.income;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BiometricTest extends Harness {
    /**
     * The password dialog's view is the EditText itself, so it is cast directly.
     */
    void configure(String password) throws Exception {
        bridge.configureBiometric();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Logs out first so the authenticated flag reflects only this unlock. The failure path uses
     * error 10, BiometricPrompt's user-cancelled code.
     */
    boolean unlock(boolean finger) throws Exception {
        call("/api/logout", null);
        bridge.unlockBiometric();
        if (finger) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "canceled");
        settle();
        return call("/api/status", null).getBoolean("authenticated");
    }

    boolean enabled() throws Exception { return new JSONObject(bridge.biometricStatus()).getBoolean("enabled"); }

    void ownerConfigures() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        configure("owner-pass-1");
        // Configuring only opens the prompt. The wallet is enabled only after the prompt
        // authenticates.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
    }

    @Test public void ownerUnlocksWithTheFingerprint() throws Exception {
        ownerConfigures();
        assertEquals("{\"available\":true,\"enabled\":true,\"allowed\":true}", bridge.biometricStatus());
        assertFalse(unlock(false));
        assertTrue(unlock(true));
    }

    @Test public void wrongPasswordIsRefusedAtConfigure() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        configure("wrong-pass");
        assertEquals("كلمة المرور الحالية غير صحيحة.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong password must stop before any prompt appears.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(enabled());
    }

    @Test public void passwordChangeDisablesTheWallet() throws Exception {
        ownerConfigures();
        call("/api/password", new JSONObject().put("currentPassword", "owner-pass-1").put("newPassword", "owner-pass-2"));
        settle();
        // A password change turns biometric unlock off, so unlockBiometric shows no prompt and the
        // session stays logged out.
        assertFalse(enabled());
        bridge.unlockBiometric();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(call("/api/status", null).getBoolean("authenticated"));
    }

    @Test public void viewerUnlocksTheCachedReport() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        call("/api/users/create", new JSONObject().put("username", "viewer1").put("password", "viewer-pass-1"));
        call("/api/logout", null);
        login("viewer1", "viewer-pass-1");
        configure("viewer-pass-1");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        assertTrue(enabled());
        assertTrue(unlock(true));
        // The unlock restores the viewer's own role, not the owner's.
        assertEquals("viewer", call("/api/status", null).getString("role"));
    }
}
