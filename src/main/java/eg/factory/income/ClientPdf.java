/*
 * Builds a landscape PDF statement of client payments from a ledger's JSON report and returns its
 * bytes. `export` validates the year, month and client filters, selects the matching payments and
 * totals them, then fills a `ClientPdf` and drives `start`, `paymentRows` and `finish`. Those
 * instance methods share a current page, canvas and vertical cursor `y`. `start` must open a page
 * before any row is drawn, and `finish` closes it. `row` lays out each cell as a `StaticLayout`
 * and splits tall rows across pages, redrawing the page header on each new page.
 */
package eg.factory.income;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClientPdf {
  /**
   * Page edges and the text bottom are in PDF points; the content width RIGHT - LEFT is 778.
   */
  static final int WIDTH = 842;
  static final int HEIGHT = 595;
  static final int LEFT = 32;
  static final int RIGHT = 810;
  static final int BOTTOM = 551;

  /**
   * Column widths, placed right to left starting from RIGHT; both layouts set by `paymentColumns`
   * also sum to 778, so the table fills the page exactly. Index i of `headers` labels index i
   * here.
   */
  int[] columns = {34, 105, 115, 92, 104, 328};
  String[] headers = {"#", "المبلغ", "شهر التسجيل", "التاريخ", "الطريقة", "الملاحظات"};
  static final String[] MONTHS = {
      "يناير",
      "فبراير",
      "مارس",
      "أبريل",
      "مايو",
      "يونيو",
      "يوليو",
      "أغسطس",
      "سبتمبر",
      "أكتوبر",
      "نوفمبر",
      "ديسمبر"};
  final PdfDocument document = new PdfDocument();
  final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  PdfDocument.Page page;
  Canvas canvas;
  /**
   * Vertical cursor for the next drawing on the current page; `start` and `row` advance it.
   */
  int y;
  /**
   * Page counter; `start` pre-increments it, so the first page is numbered 1.
   */
  int number = 0;

  String heading = "دخل المصنع — كشف معاملات العميل";
  String name;
  String period;
  String currency;
  long total;
  int count;
  String created;
  /**
   * When null, `start` builds the summary line from `count`, `total` and `currency`; `export` sets
   * it only for the all-clients statement.
   */
  String summary = null;
  /**
   * Indexes of cells drawn centered left-to-right (number, amount, date) instead of right-to-left.
   */
  int[] numericColumns = {0, 1, 3};

  ClientPdf() {
    text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    text.setColor(Color.rgb(28, 54, 50));
    text.setTextSize(11f);
    line.setColor(Color.rgb(198, 216, 208));
    line.setStrokeWidth(.6f);
  }

  /**
   * A JSON null or missing key yields an empty string, which every filter treats as "no filter".
   */
  static String filterText(JSONObject p, String k) { return p.isNull(k) ? "" : p.optString(k, "").trim(); }

  static String filterYear(JSONObject p) throws Exception {
    String y = filterText(p, "year");
    // Only a four-digit year passes, e.g. "2024"; any other non-empty value fails.
    if (!y.isEmpty() && !y.matches("\\d{4}")) throw new Exception("سنة غير صحيحة.");
    return y;
  }

  static String filterMonth(JSONObject p) throws Exception {
    String m = filterText(p, "month");
    // The month must be two digits from "01" to "12"; "3" or "13" is rejected.
    if (!m.isEmpty() && !m.matches("0[1-9]|1[0-2]")) throw new Exception("شهر غير صحيح.");
    return m;
  }

  static Long filterClient(JSONObject p) throws Exception {
    String id = filterText(p, "clientId");
    if (id.isEmpty()) return null;
    // Rejects zero, signs and leading zeros; a digit string too large for a long fails in
    // `Long.valueOf` and gets the same error below.
    if (!id.matches("[1-9]\\d*")) throw new Exception("العميل غير صحيح.");
    try {
      return Long.valueOf(id);
    } catch (NumberFormatException e) {
      throw new Exception("العميل غير صحيح.");
    }
  }

  static boolean inPeriod(String pay, String year, String month) {
    // The payment period must look like "2024-03"; with year "2024" and month "" it matches, while
    // "2024-3" never does.
    return pay.matches("\\d{4}-(0[1-9]|1[0-2])")
        && (year.isEmpty() || pay.substring(0, 4).equals(year))
        && (month.isEmpty() || pay.substring(5, 7).equals(month));
  }

  static String periodLabel(String year, String month) {
    return (year.isEmpty() ? "كل السنوات" : "السنة " + year)
        + " — "
        + (month.isEmpty() ? "كل الشهور" : MONTHS[Integer.parseInt(month) - 1]);
  }

  static JSONObject client(JSONObject report, Long clientId) throws Exception {
    // A null id means the all-clients statement, so there is no single client to look up; an id
    // that is absent from the report throws.
    if (null == clientId) return null;
    JSONArray clients = report.getJSONArray("clients");
    for (int i = 0; i < clients.length(); i++) {
      JSONObject item = clients.getJSONObject(i);
      if (item.getLong("id") == clientId.longValue()) return item;
    }
    throw new Exception("العميل غير موجود.");
  }

  static List<JSONObject> payments(JSONObject report, String year, String month, Long clientId)
      throws Exception {
    List<JSONObject> items = new ArrayList<>();
    JSONArray all = report.getJSONArray("payments");
    for (int i = 0; i < all.length(); i++) {
      JSONObject payment = all.getJSONObject(i);
      // With no client id, every client's payments inside the period are kept, in report order.
      if ((null == clientId || payment.getLong("client_id") == clientId.longValue())
          && inPeriod(payment.getString("period"), year, month)) items.add(payment);
    }
    return items;
  }

  /**
   * The joined layout adds a client-name column after "#", which moves the amount and date indexes
   * one place to the right.
   */
  void paymentColumns(boolean joined) {
    if (joined) {
      columns = new int[] {32, 150, 100, 100, 88, 90, 218};
      headers = new String[] {"#", "العميل", "المبلغ", "شهر التسجيل", "التاريخ", "الطريقة", "الملاحظات"};
      numericColumns = new int[] {0, 2, 4};
    } else {
      columns = new int[] {34, 105, 115, 92, 104, 328};
      headers = new String[] {"#", "المبلغ", "شهر التسجيل", "التاريخ", "الطريقة", "الملاحظات"};
      numericColumns = new int[] {0, 1, 3};
    }
  }

  static String money(long cents) {
    NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
    format.setMaximumFractionDigits(2);
    format.setMinimumFractionDigits(0);
    // The amount is held in hundredths: 123456 prints as "1,234.56", 150 as "1.5", and 100 as "1",
    // because the minimum fraction digits is zero.
    return format.format(BigDecimal.valueOf(cents, 2));
  }

  StaticLayout layout(String value, int width, float size, boolean bold, boolean centered) {
    // Copies the base paint so size and weight changes stay local to this layout.
    TextPaint paint = new TextPaint(text);
    paint.setTextSize(size);
    paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    // Centered cells use left-to-right direction for numbers; the others use right-to-left with
    // normal alignment, which places Arabic text against the right edge.
    return StaticLayout.Builder.obtain(value, 0, value.length(), paint, width)
        .setAlignment(centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(
            centered ? TextDirectionHeuristics.LTR : TextDirectionHeuristics.RTL)
        .setIncludePad(true)
        .setLineSpacing(2f, 1f)
        .build();
  }

  int write(String value, int x, int top, int width, float size, boolean bold) {
    StaticLayout block = layout(value, width, size, bold, false);
    canvas.save();
    canvas.translate(x, top);
    block.draw(canvas);
    canvas.restore();
    // The height is returned so callers can stack blocks by adding it to `y`.
    return block.getHeight();
  }

  /**
   * Opens the next page and draws the title, client, period, summary and header row; `y` ends just
   * below the 28-point header band.
   */
  void start() {
    page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, ++number).create());
    canvas = page.getCanvas();
    fill.setColor(Color.rgb(18, 111, 104));
    canvas.drawRect(LEFT, 23, RIGHT, 27, fill);
    y = 34;
    y += write(heading, LEFT, y, RIGHT - LEFT, 18f, true) + 2;
    y += write(name, LEFT, y, RIGHT - LEFT, 15f, true) + 2;
    y += write(period, LEFT, y, RIGHT - LEFT, 11f, false) + 2;
    y += write(
            summary
                == null
                ? "عدد المعاملات: " + count + "    |    الإجمالي: " + money(total) + " " + currency
                : summary,
            LEFT,
            y,
            RIGHT - LEFT,
            12f,
            true)
        + 8;
    fill.setColor(Color.rgb(229, 242, 237));
    canvas.drawRect(LEFT, y, RIGHT, y + 28, fill);
    int x = RIGHT;
    for (int i = 0; i < columns.length; i++) {
      // The column's left edge is found by stepping left from RIGHT, so header i sits over cell i.
      x -= columns[i];
      write(headers[i], x + 5, y + 4, columns[i] - 10, 10f, true);
    }
    y += 28;
  }

  void finish() {
    // The footer is drawn at a fixed height below BOTTOM, whatever `y` is.
    write("صفحة " + number + "    |    تاريخ الاستخراج: " + created, LEFT, 565, RIGHT - LEFT, 9f, false);
    document.finishPage(page);
    // Clearing the page lets `export`'s finally block tell whether a page is still open.
    page = null;
  }

  void row(String[] values) {
    StaticLayout[] layouts = new StaticLayout[values.length];
    int[] from = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      boolean ltr = false;
      for (int numeric : numericColumns) if (i == numeric) ltr = true;
      layouts[i] = layout(values[i], columns[i] - 12, 11f, false, ltr);
    }
    // Draw the row in slices that fit the page, continuing on new pages while any cell has lines left.
    boolean more = true;
    while (more) {
      // With less than 42 points left, a slice would be too short, so the row moves to a new page
      // first.
      if (BOTTOM - y < 42) {
        finish();
        start();
      }
      // Six points of padding above and below each cell are reserved; at y=500 that leaves 539 -
      // 500 = 39 points for text.
      int available = BOTTOM - 12 - y;
      int[] to = new int[values.length];
      int used = 0;
      for (int i = 0; i < values.length; i++) {
        StaticLayout current = layouts[i];
        int limit = from[i];
        if (limit < current.getLineCount()) {
          int top = current.getLineTop(limit);
          while (limit < current.getLineCount()
              && current.getLineBottom(limit) - top <= available) limit++;
          // When not even one line fits, one line is forced so each pass makes progress and the
          // loop ends.
          if (limit == from[i]) limit++;
          used = Math.max(used, current.getLineBottom(limit - 1) - top);
        }
        to[i] = limit;
      }
      used += 12;
      // A short slice is still drawn at least 28 points tall, the same height as the header band.
      int height = Math.max(28, used);
      int x = RIGHT;
      for (int i = 0; i < values.length; i++) {
        x -= columns[i];
        StaticLayout current = layouts[i];
        if (to[i] > from[i]) {
          int top = current.getLineTop(from[i]);
          int show = current.getLineBottom(to[i] - 1) - top;
          canvas.save();
          // Clipping keeps lines before `from` and after `to` from showing; the translation moves
          // the slice's first line to y + 6.
          canvas.clipRect(x + 6, y + 6, x + columns[i] - 6, y + 6 + show);
          canvas.translate(x + 6, y + 6 - top);
          current.draw(canvas);
          canvas.restore();
        }
        canvas.drawLine(x, y, x, y + height, line);
        from[i] = to[i];
      }
      canvas.drawLine(RIGHT, y, RIGHT, y + height, line);
      canvas.drawLine(LEFT, y, RIGHT, y, line);
      y += height;
      canvas.drawLine(LEFT, y, RIGHT, y, line);
      more = false;
      for (int i = 0; i < values.length; i++) {
        if (from[i] < layouts[i].getLineCount()) more = true;
      }
      // Cells with lines left continue on a new page, below a fresh header, in the next pass.
      if (more) {
        finish();
        start();
      }
    }
  }

  void paymentRows(List<JSONObject> payments, boolean joined) throws Exception {
    int item = 0;
    for (JSONObject payment : payments) {
      String key = payment.getString("period");
      String method;
      String value = payment.optString("method");
      if (value.equals("bank")) method = "تحويل بنكي";
      else if (value.equals("cash")) method = "نقدي";
      else if (value.equals("cheque")) method = "شيك";
      else method = "غير محددة";
      List<String> cells = new ArrayList<>();
      // Cell order must match `headers`: number, optional name, amount, period, paid date, method,
      // notes.
      cells.add(String.valueOf(++item));
      if (joined) cells.add(payment.getString("name"));
      Collections.addAll(
          cells,
          money(payment.getLong("amount")),
          MONTHS[Integer.parseInt(key.substring(5, 7)) - 1] + " " + key.substring(0, 4),
          payment.isNull("paid_on") || payment.optString("paid_on").isEmpty()
              ? "غير محدد"
              : payment.getString("paid_on"),
          method,
          payment.isNull("notes") ? "" : payment.optString("notes", ""));
      row(cells.toArray(new String[0]));
    }
    // With no payments, a message is written below the header row and no table rows are drawn.
    if (payments.isEmpty())
      write("لا توجد معاملات تفصيلية في الفترة المحددة.", LEFT, y + 18, RIGHT - LEFT, 13f, false);
  }

  static byte[] export(Ledger ledger, JSONObject params) throws Exception {
    Long id = filterClient(params);
    String year = filterYear(params);
    String month = filterMonth(params);
    JSONObject report = ledger.report();
    JSONObject clientData = client(report, id);
    List<JSONObject> payments = payments(report, year, month, id);
    long total = 0;
    // The total is summed from the filtered payments only, in the same hundredths unit that
    // `money` prints.
    for (JSONObject payment : payments) total += payment.getLong("amount");
    ClientPdf pdf = new ClientPdf();
    pdf.heading =
        id == null
            ? "دخل المصنع — كشف معاملات العملاء"
            : "دخل المصنع — كشف معاملات العميل";
    pdf.name = clientData == null ? "كل العملاء" : clientData.getString("name");
    pdf.period = periodLabel(year, month);
    pdf.currency = report.getString("currency");
    pdf.total = total;
    pdf.count = payments.size();
    pdf.created =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    // The joined columns are used exactly when no client was chosen, matching the name cell added
    // in `paymentRows`.
    pdf.paymentColumns(null == id);
    if (null == id)
      pdf.summary =
          "عدد المعاملات: "
              + pdf.count
              + "    |    إجمالي التفاصيل: "
              + money(total)
              + " "
              + pdf.currency
              + "\nالشهور التاريخية المجمعة غير موزعة على العملاء ولا تدخل في هذا الكشف.";
    try {
      pdf.start();
      pdf.paymentRows(payments, null == id);
      pdf.finish();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      pdf.document.writeTo(output);
      return output.toByteArray();
    } finally {
      // If drawing threw part of the way through a page, that page is finished here so the
      // document can still be closed.
      if (null != pdf.page) pdf.document.finishPage(pdf.page);
      pdf.document.close();
    }
  }
}
