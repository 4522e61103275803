package eg.factory.income;

import org.json.JSONObject;
import org.junit.Test;

import eg.factory.income.stubs.FactoryServer;

import static org.junit.Assert.*;

public class SyncTest extends Harness {
    @Test public void ownerLogsInOnAFreshPhoneAndGetsTheServersCopy() throws Exception {
        launch(false);
        assertEquals("اسم الدخول أو كلمة المرور غير صحيحة.", login("owner", "wrong-pass").getString("error"));
        assertTrue(login("owner", "owner-pass-1").getBoolean("authenticated"));
        JSONObject data = call("/api/data", null);
        assertEquals(2, data.getJSONArray("payments").length());
        assertEquals(FactoryServer.primary.copy.getString("hash"), data.getString("hash"));
    }
}
