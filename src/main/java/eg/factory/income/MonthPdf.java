/*
 * Builds a two-section income PDF for a period. A filter naming a client hands the whole export to
 * ClientPdf.export. Otherwise the method sums the month rows in the period on the chosen basis,
 * counts months with no value, totals the baselines, and sets apart baselines whose source marks
 * them as history not spread over clients. One ClientPdf object writes a summary table and then
 * the detailed payments for all clients. The finally block finishes any open page and closes the
 * document, whether writing succeeds or not.
 */
package eg.factory.income;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MonthPdf {
    static byte[] export(Ledger ledger, JSONObject filter) throws Exception {
        String yearFilter = ClientPdf.filterYear(filter);
        String monthFilter = ClientPdf.filterMonth(filter);
        // The client check comes after the year and month are read, and it skips the whole period
        // summary.
        if (ClientPdf.filterClient(filter) != null) return ClientPdf.export(ledger, filter);

        JSONObject report = ledger.report();
        JSONArray months = report.getJSONArray("months");
        // A mode of "original" totals the baseline field; any other mode, including a missing one,
        // totals amount.
        boolean fromScratch = ClientPdf.filterText(filter, "mode").equals("original");
        String baseKey = fromScratch ? "baseline" : "amount";
        long selectedTotal = 0;
        int selectedCount = 0;
        int nullSelectedCount = 0;
        long originalTotal = 0;
        int originalCount = 0;
        long historicalUndistributed = 0;
        int fallbackCount = 0;
        for (int i = 0; i < months.length(); i++) {
            JSONObject row = months.getJSONObject(i);
            if (!ClientPdf.inPeriod(row.getString("period"), yearFilter, monthFilter)) continue;
            // A null value is counted apart rather than as zero, so a period whose months are all
            // null shows the unavailable label instead of 0.
            if (row.isNull(baseKey)) nullSelectedCount++;
            else {
                selectedTotal += row.getLong(baseKey);
                selectedCount++;
            }
            // Baseline totals are gathered whichever basis was chosen, for the separate
            // original-total row.
            if (!row.isNull("baseline")) {
                originalTotal += row.getLong("baseline");
                originalCount++;
                String source = row.optString("source");
                // For example, a month with baseline 500 and source "baseline_plus_new" adds 500
                // to historicalUndistributed and sets fallbackCount to 1, which picks the
                // historical explanation text below.
                if (source.equals("baseline") || source.equals("baseline_plus_new")) {
                    historicalUndistributed += row.getLong("baseline");
                    fallbackCount++;
                }
            }
        }
        // The detail total sums payment amounts for the same period on their own and is never
        // added to selectedTotal.
        List<JSONObject> all = ClientPdf.payments(report, yearFilter, monthFilter, null);
        long clientTotal = 0;
        for (JSONObject payment : all) clientTotal += payment.getLong("amount");
        boolean hasHistoricalUndistributed = fallbackCount > 0;
        String period = ClientPdf.periodLabel(yearFilter, monthFilter);
        ClientPdf pdf = new ClientPdf();
        pdf.heading = "دخل المصنع — تقرير الفترة";
        pdf.name = period;
        pdf.period = fromScratch ? "FROM SCRATCH الأصلي"
                : "التفاصيل المتاحة + التاريخ المجمع";
        pdf.currency = report.getString("currency");
        pdf.created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        pdf.summary = "إجمالي الفترة: " + (selectedCount == 0 ? "غير متاح" : ClientPdf.money(selectedTotal) + " " + pdf.currency);
        pdf.columns = new int[]{535, 243};
        pdf.headers = new String[]{"البند", "القيمة"};
        pdf.numericColumns = new int[0];
        try {
            pdf.start();
            pdf.row(new String[]{"إجمالي الفترة حسب الأساس المختار",
                    selectedCount == 0 ? "غير متاح" : ClientPdf.money(selectedTotal) + " " + pdf.currency});
            pdf.row(new String[]{"الشهور المتاحة حسب الأساس المختار",
                    String.valueOf(selectedCount)});
            // This row is written only when at least one month in the period lacks a value on the
            // chosen basis.
            if (nullSelectedCount > 0)
                pdf.row(new String[]{"شهور بلا قيمة مسجلة ضمن البيانات",
                        String.valueOf(nullSelectedCount)});
            pdf.row(new String[]{"إجمالي المعاملات التفصيلية المتاحة",
                    ClientPdf.money(clientTotal) + " " + pdf.currency});
            pdf.row(new String[]{"عدد المعاملات التفصيلية", String.valueOf(all.size())});
            pdf.row(new String[]{"الإجمالي التاريخي غير الموزع على العملاء",
                    hasHistoricalUndistributed
                            ? ClientPdf.money(historicalUndistributed) + " " + pdf.currency
                            : "لا يوجد إجمالي تاريخي غير موزع"});
            pdf.row(new String[]{"المجمع الأصلي",
                    originalCount == 0
                            ? "غير متاح"
                            : ClientPdf.money(originalTotal) + " " + pdf.currency});
            // The historical note takes priority, then the no-value note when no month had a
            // value, then the general note.
            pdf.row(new String[]{"توضيح", hasHistoricalUndistributed
                    ? "دخل الفترة يشمل إجماليًا تاريخيًا محفوظًا دون توزيع على العملاء. قائمة المعاملات التالية تعرض التفاصيل المتاحة فقط؛ لا تُضاف مرة أخرى إلى إجمالي الفترة."
                    : (selectedCount == 0
                    ? "لا توجد قيمة مسجلة لهذه الفترة حسب الأساس المختار. غياب البيانات لا يعني أن الدخل صفر."
                    : "إجمالي التفاصيل يخص المعاملات المتاحة، وقد يختلف عن المجمع الأصلي. الشهر الجاري قد يكون غير مكتمل.")});
            pdf.finish();

            // The second section reuses the same object, so name, period, summary and payment
            // columns must be reset before start().
            pdf.name = "المعاملات التفصيلية";
            pdf.period = period;
            pdf.summary = "كل العملاء — " + all.size()
                + " معاملة    |    إجمالي التفاصيل: " + ClientPdf.money(clientTotal)
                + " " + pdf.currency;
            pdf.paymentColumns(true);
            pdf.start();
            pdf.paymentRows(all, true);
            pdf.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bytes are written out before the finally block closes the document.
            pdf.document.writeTo(out); return out.toByteArray();
        } finally {
            // If pdf.page is still set, that page is finished before the document is closed.
            if (pdf.page != null) pdf.document.finishPage(pdf.page);
            pdf.document.close();
        }
    }
}
