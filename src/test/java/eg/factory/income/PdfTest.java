/*
 * Checks the PDF exports and the print path. Each export call is followed by shared(), which runs
 * queued work, takes the URI the app handed to the next started activity, reads the file through
 * the content resolver and checks its header, page count, MIME type, display name and size.
 * Further tests show that an export can't be opened for writing and that a name climbing out of
 * the export folder is refused. The print test drives the print WebView by hand: its client must
 * serve the given HTML, and finishing the page must give PrintManager a titled A4 landscape job.
 */
package eg.factory.income;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintFileDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PdfTest extends Harness {
    /**
     * Set by shared() and reused by the read-only test to open the same URI again.
     */
    ContentResolver files;

    void owner() throws Exception { launch(true); login("owner", "owner-pass-1"); }

    String dialog() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    <T> T proxy(Class<T> type, InvocationHandler h) {
        // Builds a dynamic proxy for one interface that sends every call to h, used below in place
        // of framework interfaces.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, h));
    }

    /**
     * name is the expected file prefix and pages the expected page count.
     */
    Uri shared(String name, int pages) throws Exception {
        settle();
        Uri uri = shadowOf(activity).getNextStartedActivity().getClipData().getItemAt(0).getUri();
        files = activity.getContentResolver();
        String pdf;
        try (InputStream in = files.openInputStream(uri)) { pdf = new String(in.readAllBytes(), ISO_8859_1); }
        // Read as ISO-8859-1 so each byte becomes one char; pdf.length() then equals the byte
        // count checked against the size column.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count " + pages + " "));
        assertEquals("application/pdf", files.getType(uri));
        try (Cursor c = files.query(uri, null, null, null, null)) {
            c.moveToFirst();
            // Columns are read by position from a null projection: 0 is the display name (prefix,
            // today's ISO date, .pdf), 1 the size.
            assertEquals(name + "-" + LocalDate.now() + ".pdf", c.getString(0));
            assertEquals(pdf.length(), c.getLong(1));
        }
        return uri;
    }

    @Test public void clientStatement() throws Exception {
        owner();
        bridge.clientPdf("{\"clientId\":\"1\",\"year\":\"2024\"}");
        shared("client-1-2024", 1);
        // Client 9 isn't in the seeded ledger, so no file is shared and an error dialog shows
        // instead.
        bridge.clientPdf("{\"clientId\":\"9\"}");
        settle();
        assertEquals("العميل غير موجود.", dialog());
    }

    @Test public void monthReport() throws Exception {
        owner();
        bridge.monthPdf("{\"year\":\"2024\",\"month\":\"12\",\"mode\":\"effective\"}");
        shared("monthly-report-2024-12", 2);
    }

    @Test public void annualReport() throws Exception {
        owner();
        // Original mode with a holiday label for January yields three pages.
        bridge.annualPdf("{\"year\":\"2024\",\"mode\":\"original\",\"holidays\":{\"2024-01\":{\"label\":\"عطلة\",\"url\":\"https://x.example\"}}}");
        shared("annual-report-2024", 3);
    }

    @Test public void exportsAreReadOnlyInTheirFolder() throws Exception {
        owner();
        // Empty options export every client for all years, hence the name client-all-all-years.
        bridge.clientPdf("{}");
        Uri uri = shared("client-all-all-years", 1);
        assertThrows(FileNotFoundException.class, () -> files.openFileDescriptor(uri, "w"));
        // Encoded slashes keep the climb to the ledger database inside one path segment, so the
        // provider receives it as a file name.
        Uri ledger = Uri.parse(uri.toString().replace(uri.getLastPathSegment(), "..%2F..%2F..%2Ffiles%2Fincome%2Fledger.db"));
        assertThrows(FileNotFoundException.class, () -> files.openInputStream(ledger));
    }

    @Test public void printsA4Landscape() throws Exception {
        owner();
        bridge.printPdf("تقرير", "<p>x</p>");
        // A second print while the first is still being prepared is refused with a wait dialog.
        bridge.printPdf("تقرير", "<p>y</p>");
        settle();
        assertEquals("انتظر انتهاء تجهيز تقرير PDF الحالي.", dialog());
        WebView view = activity.printView;
        String url = MainActivity.ORIGIN + "/print-report.html";
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The proxy request only needs getUrl, answered with the report URL; the client must
        // return the first HTML body.
        assertEquals("<p>x</p>", new String(client.shouldInterceptRequest(view, proxy(WebResourceRequest.class, (p, m, a) -> Uri.parse(url)))
                .getData().readAllBytes(), ISO_8859_1));
        // Robolectric has no print service nor WebView print adapter, and gives PrintManager no activity.
        Object[] job = new Object[3];
        PrintManager printer = activity.getSystemService(PrintManager.class);
        // Sets the context and service fields so print() reaches the recording proxy below.
        ReflectionHelpers.setField(printer, "mContext", activity);
        ReflectionHelpers.setField(printer, "mService", proxy(IPrintManager.class, (p, m, a) -> {
            // Copies print's first three arguments: title, adapter and attributes.
            if (m.getName().equals("print")) System.arraycopy(a, 0, job, 0, 3); return null; }));
        // Every provider call returns a file adapter, so the WebView's print adapter request gets
        // one.
        ReflectionHelpers.setField(view, "mProvider", proxy(WebViewProvider.class, (p, m, a) -> new PrintFileDocumentAdapter(activity, new File(url), new PrintDocumentInfo.Builder(url).build())));
        client.onPageFinished(view, url);
        assertEquals("تقرير", job[0]);
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), ((PrintAttributes) job[2]).getMediaSize());
        assertFalse(activity.pdfExporting);
    }
}
