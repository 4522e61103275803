/*
 * Builds an annual income PDF from the ledger report. Monthly values are grouped into Year
 * buckets, and the selected years go into a summary table with growth against the prior year. Each
 * year then gets its own section of monthly bar rows with a note about its lowest month, plus a
 * source section when a holiday is recorded for that month. All sections share one ClientPdf,
 * whose name, summary, columns and headers are reset before each start().
 */
package eg.factory.income;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnnualPdf {
    /**
     * Accumulates one calendar year's months. Because the comparisons use >= and <=, a later month
     * whose value equals the current high or low replaces it.
     */
    static final class Year {
        final String year;
        final List<JSONObject> months = new ArrayList<>();
        long total; JSONObject high; JSONObject low;
        Year(String year) { this.year = year; }
        void add(JSONObject m) throws Exception {
            months.add(m); long v = m.getLong("value"); total += v;
            if (high == null || v >= high.getLong("value")) high = m;
            if (low == null || v <= low.getLong("value")) low = m;
        }
    }

    static byte[] export(Ledger ledger, JSONObject scope) throws Exception {
        String year = ClientPdf.filterYear(scope), month = ClientPdf.filterMonth(scope), mode = ClientPdf.filterText(scope, "mode");
        JSONObject source = ledger.report();
        // TreeMap keeps the year keys in ascending order, so the exported rows come out
        // chronologically.
        TreeMap<String, Year> years = new TreeMap<>();
        JSONArray sourceMonths = source.getJSONArray("months");
        for (int i = 0; i < sourceMonths.length(); i++) {
            JSONObject item = sourceMonths.getJSONObject(i);
            // Mode "original" reads the baseline field and any other mode reads amount; months
            // whose chosen field is null are skipped.
            String field = mode.equals("original") ? "baseline" : "amount";
            // The year is passed as empty here, so every year is bucketed and the previous year
            // stays available for growth even when only one year is exported.
            if (!item.isNull(field) && ClientPdf.inPeriod(item.getString("period"), "", month)) {
                JSONObject m = new JSONObject().put("period", item.getString("period")).put("value", item.getLong(field));
                // Periods are treated as YYYY-MM: the first four characters give the year key, and
                // label reads characters 5 to 7 as the month.
                String y = item.getString("period").substring(0, 4);
                if (!years.containsKey(y)) years.put(y, new Year(y));
                years.get(y).add(m);
            }
        }
        List<Year> exported = new ArrayList<>();
        for (Year y : years.values()) if (year.isEmpty() || year.equals(y.year)) exported.add(y);
        ClientPdf pdf = new ClientPdf();
        pdf.heading = "دخل المصنع — تقارير السنوات";
        pdf.name = "ملخص السنوات"; pdf.period = ClientPdf.periodLabel(year, month) + " — " + (mode.equals("original") ? "FROM SCRATCH الأصلي" : "التفاصيل المتاحة + التاريخ المجمع");
        pdf.currency = source.getString("currency");
        pdf.created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        long total = 0; for (Year y : exported) total += y.total;
        pdf.summary = "إجمالي الفترة: " + (exported.isEmpty() ? "غير متاح" : ClientPdf.money(total) + " " + pdf.currency);
        pdf.columns = new int[]{55, 130, 60, 120, 165, 165, 83};
        pdf.headers = new String[]{"السنة", "الإجمالي", "الشهور", "المتوسط", "أعلى شهر", "أقل شهر", "النمو"};
        try {
            pdf.start();
            for (Year y : exported) {
                Year prev = years.get(String.valueOf(Integer.parseInt(y.year) - 1));
                // A full year needs 12 months and a single-month filter needs 1. If either year
                // lacks that count, or the previous total is zero or less, the row shows the
                // non-comparable text.
                int required = month.isEmpty() ? 12 : 1;
                // Example: a total of 1100 against a previous 1000 gives (1.1 - 1) * 100 = 10.0%.
                String growth = y.months.size() != required || prev == null || prev.months.size() != required || prev.total <= 0 ? "غير قابل للمقارنة" : String.format(Locale.US, "%.1f%%", (y.total / (double) prev.total - 1) * 100);
                // The average cannot divide by zero, because a Year exists only after at least one
                // month was added.
                pdf.row(new String[]{y.year, ClientPdf.money(y.total), String.valueOf(y.months.size()), ClientPdf.money(Math.round(y.total / (double) y.months.size())), label(y.high), label(y.low), growth});
            }
            if (exported.isEmpty()) pdf.y += pdf.write("لا توجد بيانات للفترة المختارة.", ClientPdf.LEFT, pdf.y + 12, ClientPdf.RIGHT - ClientPdf.LEFT, 12.0F, false) + 12;
            // Starts a fresh page when fewer than 65 units remain above BOTTOM, so the closing
            // note fits.
            if (pdf.y + 65 > ClientPdf.BOTTOM) { pdf.finish(); pdf.start(); }
            pdf.write(month.isEmpty() ? "النمو يظهر عند توفر 12 شهرًا في السنتين فقط. السنوات الجزئية والشهر الجاري لا يمثلان سنة أو شهرًا مكتملًا." : "النمو يقارن الشهر المختار بنفس الشهر في السنة السابقة عند توفر بياناتهما. الشهر الجاري قد يكون غير مكتمل.", ClientPdf.LEFT, pdf.y + 12, ClientPdf.RIGHT - ClientPdf.LEFT, 11.0F, false);
            pdf.finish();
            JSONObject holidays = scope.optJSONObject("holidays");
            for (Year y : exported) {
                // Holidays are keyed by the lowest month's period; y.low is never null, since
                // every exported year holds a month.
                JSONObject holiday = holidays == null ? null : holidays.optJSONObject(y.low.getString("period"));
                pdf.name = "الدخل الشهري — " + y.year; pdf.summary = "الإجمالي: " + ClientPdf.money(y.total) + " " + pdf.currency + " — " + y.months.size() + " شهرًا متاحًا";
                pdf.columns = new int[]{135, 510, 133}; pdf.headers = new String[]{"الشهر", "مقارنة الدخل", "المبلغ"}; pdf.start();
                // maxValue starts at 1 so the bar division stays defined when all values are zero
                // or negative.
                long maxValue = 1; for (JSONObject m : y.months) maxValue = Math.max(maxValue, m.getLong("value"));
                for (int i = 1; i <= 12; i++) {
                    if (!month.isEmpty() && i != Integer.parseInt(month)) continue;
                    String key = y.year + "-" + String.format(Locale.US, "%02d", i);
                    JSONObject item = null; for (JSONObject m : y.months) if (m.getString("period").equals(key)) item = m;
                    // rowTop is captured once so the month name, amount and bar share one row
                    // before y advances by 24.
                    int rowTop = pdf.y; pdf.write(ClientPdf.MONTHS[i - 1], 680, rowTop + 2, 124, 10.0F, false);
                    pdf.write(item == null ? "غير متاح" : ClientPdf.money(item.getLong("value")), ClientPdf.LEFT, rowTop + 2, 125, 10.0F, false);
                    // The track spans x 177 to 665, 488 units, the same scale as the bar. For
                    // example, value 500 with maxValue 1000 gives width 244, drawn from 421 to
                    // 665. Negative values draw nothing, and months equal to the low value get the
                    // second colour.
                    pdf.fill.setColor(Color.rgb(235, 241, 238)); pdf.canvas.drawRect(177, rowTop + 5, 665, rowTop + 17, pdf.fill);
                    // The bar grows leftwards from the right edge of the track.
                    if (item != null) { long value = item.getLong("value"); float width = (float) (Math.max(0L, value) * 488.0 / maxValue); pdf.fill.setColor(value == y.low.getLong("value") ? Color.rgb(189, 134, 44) : Color.rgb(18, 111, 104)); pdf.canvas.drawRect(665.0F - width, rowTop + 5, 665, rowTop + 17, pdf.fill); }
                    pdf.y += 24;
                }
                // Each write's returned height is added to its top to place the next text,
                // chaining the high/low line, the holiday note and the disclaimer downward.
                int top = pdf.y + 7; int next = top + pdf.write("أعلى شهر: " + label(y.high) + "    |    أقل شهر: " + label(y.low), ClientPdf.LEFT, top, ClientPdf.RIGHT - ClientPdf.LEFT, 11.0F, true);
                int note = next + pdf.write(holiday == null ? "لا توجد مناسبة موثقة محفوظة لأقل شهر في هذه السنة." : "التزامن مع الإجازات: " + holiday.optString("label"), ClientPdf.LEFT, next + 3, ClientPdf.RIGHT - ClientPdf.LEFT, 10.0F, false) + 3;
                pdf.write("التزامن لا يثبت أن الإجازة سببت الانخفاض؛ توقيت السداد وأيام التشغيل قد يؤثران أيضًا.", ClientPdf.LEFT, note, ClientPdf.RIGHT - ClientPdf.LEFT, 9.0F, false);
                pdf.finish();
                // The source section is emitted only when a holiday entry exists for the lowest
                // month.
                if (holiday != null) {
                    pdf.name = "مصدر مناسبة أقل شهر — " + y.year; pdf.columns = new int[]{ClientPdf.RIGHT - ClientPdf.LEFT}; pdf.headers = new String[]{"المصدر"}; pdf.start();
                    pdf.row(new String[]{holiday.optString("label") + "\n" + holiday.optString("url")}); pdf.finish();
                }
            }
            // The finally below still finishes an open page and closes the document if any step
            // throws.
            ByteArrayOutputStream out = new ByteArrayOutputStream(); pdf.document.writeTo(out); return out.toByteArray();
        } finally { if (pdf.page != null) pdf.document.finishPage(pdf.page); pdf.document.close(); }
    }

    /**
     * Turns a month's MM into a MONTHS index (03 gives index 2) and appends its formatted value.
     */
    static String label(JSONObject m) throws Exception { return ClientPdf.MONTHS[Integer.parseInt(m.getString("period").substring(5, 7)) - 1] + " · " + ClientPdf.money(m.getLong("value")); }
}
