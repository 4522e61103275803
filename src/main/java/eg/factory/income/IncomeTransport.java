/*
 * Keeps track of which of two fixed server base addresses is active, stored in a private
 * preferences file. endpoint reads the stored value and falls back to PRIMARY for anything else.
 * use checks an address and saves it synchronously. discoverStandby switches from PRIMARY to
 * STANDBY only after a health probe shows the standby acting as primary.
 */
package eg.factory.income;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

final class IncomeTransport {
    static final String PRIMARY = "https://primary.plant-ledger.example";
    static final String STANDBY = "https://backup.plant-ledger.example:7444";

    static String endpoint(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("income-transport", Context.MODE_PRIVATE);
        String active = preferences.getString("endpoint", PRIMARY);
        // A stored value matching neither constant is ignored here but left in preferences.
        return trusted(active) ? active : PRIMARY;
    }

    static boolean trusted(String endpoint) {
        return PRIMARY.equals(endpoint) || STANDBY.equals(endpoint);
    }

    static void use(Context context, String endpoint) throws Exception {
        if (!trusted(endpoint)) throw new IOException("سيرفر غير معتمد.");
        // commit() writes synchronously and returns false on failure, which is turned into an
        // IOException.
        if (!context.getSharedPreferences("income-transport", Context.MODE_PRIVATE)
                .edit().putString("endpoint", endpoint).commit())
            throw new IOException("تعذر حفظ السيرفر النشط.");
    }

    static boolean standbyPromoted(FactorySync sync) {
        try {
            JSONObject health = sync.call(STANDBY, "GET", "/health", null, "");
            // A missing protocol reads as 0 and a missing readOnly flag defaults to true, so an
            // incomplete health reply counts as not promoted.
            return health.optInt("protocol") >= 2
                    && health.optString("serverMode").equals("primary")
                    && !health.optBoolean("readOnly", true);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean discoverStandby(FactorySync sync) {
        // It only moves from PRIMARY to STANDBY; when the standby is already active it returns
        // false without probing.
        if (!endpoint(sync.context).equals(PRIMARY) || !standbyPromoted(sync)) return false;
        try {
            use(sync.context, STANDBY);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
