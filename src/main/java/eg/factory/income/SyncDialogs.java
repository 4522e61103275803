/*
 * Builds the sync dialogs on top of MainActivity: account confirmation or restore, conflict review
 * with a follow-up confirmation, and notification settings. Small helpers build right-to-left
 * vertical layouts, labels and fields. Every dialog gets RTL layout and FLAG_SECURE once shown.
 * The shared a.sync.nativeBusy flag acts as a one-dialog-at-a-time lock: begin sets it, and
 * dismiss listeners or early-exit paths clear it. Login and resolve run off the UI thread and post
 * results back through runOnUiThread, checking active first.
 */
package eg.factory.income;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class SyncDialogs {
    private SyncDialogs() {}

    /**
     * Multiplies by the display density and rounds, so 24 at density 2.75 gives 66 pixels.
     */
    static int dp(MainActivity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Base container for every custom dialog body here, with its children laid out right to left.
     */
    static LinearLayout column(MainActivity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        l.setPadding(dp(a, 24), dp(a, 12), dp(a, 24), dp(a, 8));
        return l;
    }

    /**
     * Returns the label so callers can reuse an empty one as a status line, hidden at first and
     * shown later.
     */
    static TextView text(MainActivity a, LinearLayout parent, String value) {
        TextView t = new TextView(a);
        t.setText(value); t.setTextSize(15); t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setPadding(0, dp(a, 6), 0, dp(a, 10)); parent.addView(t); return t;
    }

    /**
     * Adds a caption, then a full-width single-line input whose input type comes from the caller.
     */
    static EditText field(MainActivity a, LinearLayout parent, String label, int input) {
        text(a, parent, label); EditText edit = new EditText(a); edit.setSingleLine(true);
        edit.setInputType(input); edit.setTextSize(16); edit.setSelectAllOnFocus(false);
        parent.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return edit;
    }

    /**
     * Wrapping the column lets long explanatory text scroll on small screens, while fillViewport
     * keeps short content filling the dialog.
     */
    static ScrollView scroll(MainActivity a, LinearLayout l) {
        ScrollView view = new ScrollView(a); view.setFillViewport(true); view.addView(l); return view;
    }

    /**
     * Called from show listeners, when the dialog window exists; FLAG_SECURE keeps the contents
     * out of screenshots and recent-apps previews.
     */
    static void rtl(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Guards against building or updating dialogs on an activity that is finishing or destroyed.
     */
    static boolean active(MainActivity a) { return !a.isFinishing() && !a.isDestroyed(); }

    /**
     * Leaves nativeBusy untouched, so it can follow or accompany a locked dialog.
     */
    static void notice(MainActivity a, String message) {
        if (!active(a)) return;
        AlertDialog d = new AlertDialog.Builder(a).setTitle("دخل المصنع").setMessage(message)
                .setPositiveButton("حسنًا", null).create();
        d.setOnShowListener(x -> rtl(d)); d.show();
    }

    /**
     * Any exception from requireLogin counts as not logged in; the user gets a notice and the
     * caller gets false.
     */
    static boolean logged(MainActivity a) {
        try { a.requireLogin(); return true; }
        catch (Exception e) { notice(a, "سجّل الدخول إلى التطبيق أولًا."); return false; }
    }

    /**
     * Acquires the lock. An inactive activity or null sync gives false silently, and an
     * already-busy lock gives false with a notice. Once this returns true, the caller must clear
     * nativeBusy on every path that ends without showing a dialog.
     */
    static boolean begin(MainActivity a) {
        if (!active(a) || a.sync == null) return false;
        if (a.sync.nativeBusy) { notice(a, "أكمل النافذة المفتوحة أولًا."); return false; }
        a.sync.nativeBusy = true; return true;
    }

    /**
     * Viewer accounts are rejected. Whether the local ledger file exists picks confirm mode or
     * restore mode, and only confirm mode requires an app login first.
     */
    static void configure(MainActivity a) {
        a.runOnUiThread(() -> {
            if (!a.accounts.owner()) { notice(a, "حساب المشاهدة لا يغيّر إعدادات المزامنة."); return; }
            boolean existing = a.ledger.file.exists();
            if (existing && !logged(a)) return;
            if (!begin(a)) return;
            // Marked before the dialog appears, so the prompt is recorded even if the user chooses
            // later.
            a.sync.markAccountPrompted();
            LinearLayout l = column(a);
            text(a, l, existing ? "اتصال Income مجهّز داخل التطبيق. أكد كلمة مرور حساب المصنع مرة واحدة لإكمال المزامنة تلقائيًا. إذا كنت تدخل بالبصمة، يظل تأكيد الحساب مطلوبًا لأول اتصال فقط."
                    : "اتصال Income مجهّز داخل التطبيق. أدخل حساب المصنع الحالي لاستعادة بياناتك من السيرفر.");
            if (existing) text(a, l, "تظل بيانات الموبايل محفوظة. إذا اختلفت نسخة السيرفر، ستراجع التعارض قبل اختيار النسخة المطلوبة.");
            // The visible-password variation with no suggestions shows the login name but keeps
            // the keyboard from autocorrecting or learning it.
            EditText user = field(a, l, "اسم الدخول", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (existing) user.setText(a.sync.localUsername());
            EditText password = field(a, l, "كلمة مرور حساب المصنع", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView status = text(a, l, ""); status.setVisibility(View.GONE);
            AlertDialog d = new AlertDialog.Builder(a).setTitle(existing ? "تأكيد حساب المصنع للمزامنة" : "استعادة بيانات المصنع")
                    .setView(scroll(a, l)).setPositiveButton(existing ? "تأكيد الحساب" : "دخول واستعادة", null)
                    .setNegativeButton("لاحقًا", null).create();
            d.setCanceledOnTouchOutside(false);
            // Any dismissal (Later, back or programmatic) wipes both fields and releases the lock.
            d.setOnDismissListener(x -> { password.setText(""); user.setText(""); a.sync.nativeBusy = false; });
            d.setOnShowListener(x -> {
                rtl(d);
                // Replacing the click listener after show stops the button's automatic dismiss, so
                // validation errors keep the dialog open.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // Login is checked again at click time because the app session can lapse while
                    // the dialog stays open.
                    if (existing && !logged(a)) return;
                    String name = user.getText().toString().trim();
                    String key = password.getText().toString();
                    if (name.isEmpty()) { user.setError("أدخل اسم الدخول."); user.requestFocus(); return; }
                    if (key.isEmpty()) { password.setError("أدخل كلمة مرور حساب المصنع."); password.requestFocus(); return; }
                    // Inputs, both buttons and cancel are disabled during the attempt, so the
                    // dialog cannot be resubmitted or closed mid-login.
                    user.setEnabled(false); password.setEnabled(false); d.setCancelable(false);
                    d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    status.setText("جارٍ الاتصال ومراجعة النسخ…"); status.setVisibility(View.VISIBLE);
                    a.task(() -> {
                        // An empty error string means success; any exception becomes user-facing
                        // text through FactorySync.friendly.
                        String error = ""; try { a.accounts.login(name, key); } catch (Exception e) { error = FactorySync.friendly(e); }
                        final String finalError = error; a.runOnUiThread(() -> {
                            // If the activity is gone, only the lock and fields are reset; the
                            // dialog itself is not touched.
                            if (!active(a)) { a.sync.nativeBusy = false; password.setText(""); user.setText(""); return; }
                            if (finalError != null && !finalError.isEmpty()) {
                                // On failure only the password is cleared, so the name stays for a
                                // retry; controls come back and the error shows in the status
                                // line.
                                password.setText(""); user.setEnabled(true); password.setEnabled(true); d.setCancelable(true);
                                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                status.setText(finalError); return;
                            }
                            // The dismiss listener is removed and its cleanup done inline. This
                            // releases the lock before conflict() runs, because conflict() calls
                            // begin again and would otherwise show the busy notice.
                            d.setOnDismissListener(null); password.setText(""); user.setText(""); d.dismiss(); a.sync.nativeBusy = false;
                            if (existing && a.web != null) a.refreshApp(); else a.showApp();
                            // A JSON parse failure or a missing key counts as no conflict.
                            boolean conflict = false; try { conflict = new JSONObject(a.sync.status()).optBoolean("conflict"); } catch (Exception ignored) {}
                            if (conflict) conflict(a);
                            else notice(a, existing ? "تم الربط. التحصيلات تُحفظ على الموبايل أولًا، ثم تتم مزامنتها تلقائيًا." : "تمت استعادة النسخة المشتركة. سجّل الدخول بحساب المصنع لفتح البيانات.");
                        });
                    });
                });
            });
            d.show();
        });
    }

    /**
     * Needs a login and the lock. When status reports no conflict, the lock is released at once.
     */
    static void conflict(MainActivity a) {
        a.runOnUiThread(() -> {
            if (!logged(a) || !begin(a)) return;
            boolean conflict = false; try { conflict = new JSONObject(a.sync.status()).optBoolean("conflict"); } catch (Exception ignored) {}
            if (!conflict) { a.sync.nativeBusy = false; notice(a, "لا يوجد تعارض حالي."); return; }
            // A chosen version hands the busy flag over to the confirmation dialog.
            final boolean[] decided = {false};
            AlertDialog d = new AlertDialog.Builder(a).setTitle("مراجعة تعارض البيانات")
                    .setMessage(a.sync.conflictSummary()).setPositiveButton("اختيار نسخة الموبايل", (x, y) -> {
                        decided[0] = true; confirmConflict(a, true);
                    }).setNeutralButton("اختيار نسخة السينولوجي", (x, y) -> {
                        decided[0] = true; confirmConflict(a, false);
                    }).setNegativeButton("إلغاء", null).create();
            d.setOnShowListener(x -> rtl(d)); d.setOnDismissListener(x -> { if (!decided[0]) a.sync.nativeBusy = false; }); d.show();
        });
    }

    /**
     * Entered from the conflict dialog's buttons with the lock handed over. It asserts the lock
     * again, or releases it if the activity is no longer usable.
     */
    static void confirmConflict(MainActivity a, boolean mobile) {
        if (!active(a)) { a.sync.nativeBusy = false; return; }
        a.sync.nativeBusy = true;
        LinearLayout l = column(a);
        text(a, l, mobile ? "ستُرفع بيانات هذا الموبايل لتصبح النسخة المشتركة على السينولوجي. التغييرات الموجودة على السيرفر فقط لن تكون في النسخة المختارة، وستصل نسخة الموبايل إلى الأجهزة الأخرى عند المزامنة."
                : "ستُستبدل بيانات هذا الموبايل بنسخة السينولوجي. التغييرات الموجودة على هذا الموبايل فقط لن تكون في النسخة المختارة.");
        text(a, l, "ستُحفظ النسختان محليًا قبل التنفيذ. هذا الاختيار يعتمد نسخة كاملة؛ لا يدمج المعاملات المختلفة.");
        TextView status = text(a, l, ""); status.setVisibility(View.GONE);
        AlertDialog d = new AlertDialog.Builder(a).setTitle(mobile ? "تأكيد اعتماد نسخة الموبايل" : "تأكيد اعتماد نسخة السينولوجي")
                .setView(scroll(a, l)).setPositiveButton(mobile ? "تأكيد رفع نسخة الموبايل" : "تأكيد استبدال بيانات الموبايل", null)
                .setNegativeButton("إلغاء", null).create();
        // Every dismissal, including the one after a successful resolve, releases the lock.
        d.setCanceledOnTouchOutside(false); d.setOnDismissListener(x -> a.sync.nativeBusy = false); d.setOnShowListener(x -> {
            rtl(d);
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Login is checked again before anything is overwritten.
                if (!logged(a)) return;
                // Cancel and both buttons stay disabled until resolve reports back, so the choice
                // cannot be abandoned or repeated midway.
                d.setCancelable(false); d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                status.setText("جارٍ حفظ النسختين وتطبيق الاختيار…"); status.setVisibility(View.VISIBLE);
                // Resolve reports an error string: null or empty means success. The handling is
                // posted to the UI thread before it touches any views.
                a.sync.resolve(mobile, error -> a.runOnUiThread(() -> {
                    if (!active(a)) { a.sync.nativeBusy = false; return; }
                    if (error != null && !error.isEmpty()) {
                        // On failure, cancel comes back and the positive button is repurposed to
                        // reopen the conflict review.
                        status.setText(error); d.setCancelable(true); d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setText("مراجعة التعارض مجددًا"); d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
                            // Drops the dismiss listener and clears the lock by hand so the
                            // conflict() call can pass begin.
                            d.setOnDismissListener(null); d.dismiss(); a.sync.nativeBusy = false; conflict(a);
                        });
                    } else {
                        // The dismiss listener releases the lock here before the app refreshes and
                        // the notice appears.
                        d.dismiss(); a.refreshApp(); notice(a, "تم تطبيق النسخة المختارة. احتُفظ بالنسختين محليًا قبل التنفيذ.");
                    }
                }));
            });
        });
        d.show();
    }

    /**
     * Needs a login, the lock and a configured sync; if sync is unconfigured, the lock is released
     * and a notice is shown.
     */
    static void notifications(MainActivity a) {
        a.runOnUiThread(() -> {
            if (!logged(a) || !begin(a)) return;
            boolean current = false; boolean configured = false;
            try { JSONObject s = new JSONObject(a.sync.status()); current = s.optBoolean("notifications"); configured = s.optBoolean("configured"); }
            catch (Exception ignored) { }
            if (!configured) { a.sync.nativeBusy = false; notice(a, "أعدّ اتصال المزامنة أولًا."); return; }
            LinearLayout l = column(a);
            text(a, l, "يُنشئ التطبيق إشعارًا محليًا عند اكتشاف تحديث جديد أو تعارض أثناء المزامنة في الخلفية. يُسجَّل الحدث لمنع تكرار الإشعار.");
            text(a, l, "تُجدول المزامنة في الخلفية تقريبًا كل 15 دقيقة وفق قيود أندرويد. التوقيت ووصول الإشعار غير مضمونين، وقد يتأخران أو يتوقفان عند انقطاع الاتصال أو الإيقاف الإجباري.");
            // The checkbox starts from the stored setting, which defaults to off when status
            // cannot be read.
            CheckBox box = new CheckBox(a); box.setText("تفعيل إشعارات الأحداث الجديدة"); box.setChecked(current); l.addView(box);
            AlertDialog d = new AlertDialog.Builder(a).setTitle("إشعارات المزامنة").setView(scroll(a, l))
                    .setPositiveButton("حفظ", (x, y) -> {
                        boolean enabled = box.isChecked();
                        // On Android 13 and later, posting needs the runtime permission. When
                        // enabling without it, the setting is saved as off and the permission is
                        // requested under request code 13009, whose result goes to the activity.
                        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            a.sync.notifications(false); a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 13009);
                        } else { a.sync.notifications(enabled); }
                    }).setNegativeButton("إلغاء", null).create();
            // Any dismissal, whether Save, Cancel or back, releases the lock.
            d.setOnShowListener(x -> rtl(d)); d.setOnDismissListener(x -> a.sync.nativeBusy = false); d.show();
        });
    }

}
