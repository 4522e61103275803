/*
 * Checks that launch loads the app origin's root page as a guest, and that the WebView client
 * serves bundled files with their MIME types while answering 404 for a path that climbs up, a
 * missing file or another host.
 */
package eg.factory.income;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends Harness {
    /**
     * Builds a minimal GET request from the main frame with no headers, as the client sees a page
     * load.
     */
    WebResourceResponse get(String url) {
        return activity.client().shouldInterceptRequest(activity.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void startsAndServesThePage() throws Exception {
        launch(false);
        assertEquals(MainActivity.ORIGIN + "/", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals("guest", call("/api/status", null).getString("role"));
        WebResourceResponse page = get(MainActivity.ORIGIN + "/");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("dir=\"rtl\""));
        assertEquals("image/png", get(MainActivity.ORIGIN + "/brand-logo.png").getMimeType());
        // The climb to the parent folder must not reach files outside the served assets.
        assertEquals(404, get(MainActivity.ORIGIN + "/../x").getStatusCode());
        assertEquals(404, get(MainActivity.ORIGIN + "/missing.js").getStatusCode());
        assertEquals(404, get("https://evil.example/index.html").getStatusCode());
    }
}
