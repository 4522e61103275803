// Stand-in for the device's PDF renderer (the natives of android.graphics.pdf.PdfDocument, which Robolectric lacks):
// each page is drawn on a Bitmap canvas of the page size and writeTo writes a minimal PDF of the page images.
package eg.factory.income.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    static final int SCALE = 2;
    final List<Bitmap> pages = new ArrayList<>();
    final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    final List<Integer> offsets = new ArrayList<>();
    @RealObject PdfDocument real;

    @Implementation protected long nativeCreateDocument() { return 1; }

    /**
     * Unlike Android's PdfDocument.startPage, this stub skips the checks that the document is open
     * and that no page is still in progress, and it ignores the page's content rect; the canvas
     * draws into a bitmap twice the page size, scaled so that drawing stays in page units.
     */
    @Implementation protected Page startPage(PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        pages.add(bitmap);
        Page page = ReflectionHelpers.callConstructor(Page.class, from(Canvas.class, canvas), from(PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        return page;
    }

    /**
     * The chunk buffer is ignored, and each page is written as a raster image, not as the vector
     * content the device writes.
     */
    @Implementation protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        pdf.reset();
        offsets.clear();
        text("%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        object("<< /Type /Catalog /Pages 2 0 R >>", null);
        object("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (Bitmap page : pages) {
            int w = page.getWidth(), h = page.getHeight(), n = offsets.size() + 1;
            object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w / SCALE + " " + h / SCALE + "] /Resources << /XObject << /I "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w / SCALE + " 0 0 " + h / SCALE + " 0 0 cm /I Do Q").getBytes(StandardCharsets.US_ASCII);
            object("<< /Length " + draw.length + " >>", draw);
            int[] pixels = new int[w * h];
            page.getPixels(pixels, 0, w, 0, 0, w, h);
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0; i < pixels.length; i++) {
                rgb[3 * i] = (byte) (pixels[i] >> 16);
                rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
                rgb[3 * i + 2] = (byte) pixels[i];
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(image)) { z.write(rgb); }
            object("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                    + " /Filter /FlateDecode /Length " + image.size() + " >>", image.toByteArray());
        }
        int xref = pdf.size();
        text("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int at : offsets) text(String.format("%010d 00000 n \n", at));
        text("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    void object(String dictionary, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        text(offsets.size() + " 0 obj\n" + dictionary);
        if (stream != null) {
            text("\nstream\n");
            pdf.write(stream);
            text("\nendstream");
        }
        text("\nendobj\n");
    }

    void text(String value) throws IOException { pdf.write(value.getBytes(StandardCharsets.US_ASCII)); }
}
