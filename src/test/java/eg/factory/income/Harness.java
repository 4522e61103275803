package eg.factory.income;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in servers with the demo owner, and a fresh app per test; native graphics (PDFs) for all, so one sandbox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Harness {
    MainActivity activity;
    MainActivity.Bridge bridge;

    @Before public void fresh() throws Exception {
        // Static singletons outlive a test in the same JVM. They are cleared so each test builds
        // new ones. AppUpdates' field is private, hence reflection.
        FactorySync.instance = null;
        Field updates = AppUpdates.class.getDeclaredField("instance");
        updates.setAccessible(true);
        updates.set(null, null);
        StartApp.serve(new File(RuntimeEnvironment.getApplication().getCacheDir(), "seed.db"));
    }

    /** Launches the app; with a local ledger the phone already holds the demo data (owner, offline). */
    void launch(boolean ledger) throws Exception {
        // The ledger is seeded before the activity is built, so the app opens it on start.
        if (ledger) StartApp.seed(new File(RuntimeEnvironment.getApplication().getFilesDir(), "income/ledger.db"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bridge is an inner class and needs the activity instance.
        bridge = activity.new Bridge();
    }

    JSONObject call(String path, Object body) throws Exception {
        // A null body is sent as the JSON text "null".
        return new JSONObject(bridge.request(path, body == null ? "null" : body.toString()));
    }

    JSONObject login(String user, String password) throws Exception {
        // Cleared so an earlier failed login does not delay this one. The delay test calls
        // /api/login directly.
        activity.loginAttempt = 0;
        JSONObject out = call("/api/login", new JSONObject().put("username", user).put("password", password));
        settle();
        return out;
    }

    /** Types values into the dialog's fields, in order, and presses its positive button. */
    void fill(AlertDialog dialog, String... values) throws Exception {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // More values than fields throws. With fewer values, the remaining fields are left
        // untouched.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }

    /** Runs what the app queued: its worker, the sync executor and the main looper. */
    void settle() throws Exception {
        // Repeated because work finishing on one queue can post to another. The timeouts fail the
        // test instead of letting it hang.
        for (int i = 0; i < 3; i++) {
            activity.worker.submit(() -> {}).get(30, SECONDS);
            activity.sync.executor.submit(() -> {}).get(60, SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
