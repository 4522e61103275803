package eg.factory.income;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ExcelTest extends Harness {
    Map<String, String> export(String query) throws Exception {
        bridge.download("/api/export" + query, "x.xlsx");
        settle();
        // The started activity is a chooser, and its wrapped intent carries the file stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Map<String, String> cells = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Every entry is parsed, so any entry that is not well-formed XML fails the test,
                // not only worksheets.
                Element d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
                if (!e.getName().startsWith("xl/worksheets/")) continue;
                // Every worksheet must be laid out right to left.
                assertEquals("1", ((Element) d.getElementsByTagName("sheetView").item(0)).getAttribute("rightToLeft"));
                NodeList c = d.getElementsByTagName("c");
                for (int i = 0; i < c.getLength(); i++)
                    cells.put(e.getName().charAt(19) + ((Element) c.item(i)).getAttribute("r"), c.item(i).getTextContent());
            }
        }
        return cells;
    }

    String refused(String path) throws Exception {
        bridge.download(path, "x.xlsx");
        settle();
        // A refused export must start no share.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void ownerExports() throws Exception {
        launch(true);
        login("owner", "owner-pass-1");
        // The empty paid_on and the < and & in the notes check that cell text is escaped and read
        // back unchanged.
        call("/api/payments/add", new JSONObject().put("client_id", 1).put("amount", 12345L).put("period", "2024-03")
                .put("paid_on", "").put("method", "cheque").put("notes", "a<b & c"));
        Map<String, String> c = export("?mode=original");
        assertEquals("12000.00", c.get("1B13"));
        assertEquals("2025-01", c.get("1A14"));
        assertNull(c.get("1B14"));
        // 12345 is shown as "123.45", so amounts are held in hundredths.
        assertEquals("123.45", c.get("2B2"));
        assertEquals("a<b & c", c.get("2F2"));
        assertEquals("مصنع الأمل", c.get("2A4"));
        c = export("?year=2024&mode=x");
        // An unknown mode yields 13500.00, the effective 2024-12 amount of 1350000 hundredths.
        assertEquals("13500.00", c.get("1B13"));
        assertNull(c.get("1A14"));
        assertNull(c.get("2A4"));
        c = export("?year=2025&month=01&clientId=2");
        assertEquals("500.00", c.get("1B2"));
        assertEquals("نقدي", c.get("2E2"));
        assertNull(c.get("2A3"));
    }

    @Test public void refusesBadInput() throws Exception {
        launch(true);
        assertEquals("سجّل الدخول إلى حسابك أولًا.", refused("/api/export"));
        login("owner", "owner-pass-1");
        assertEquals("سنة غير صحيحة.", refused("/api/export?year=20x4"));
        assertEquals("العميل غير موجود.", refused("/api/export?clientId=9"));
        assertEquals("تصدير غير مدعوم.", refused("/api/other"));
    }
}
