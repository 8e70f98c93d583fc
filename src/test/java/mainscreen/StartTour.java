/*
 * Walks the app's start-up as a user would see it. It resolves the launcher activity of the app's
 * own package, builds each activity with its intent and runs the main looper until that screen
 * starts another activity or changes what it shows. It then prints the visible texts and follows
 * the started intent to the next screen. The walk ends on MainActivity, or on a screen that starts
 * nothing within 15 seconds. The backend on port 8765 runs for the whole walk and is stopped in
 * the finally block even when a step throws.
 */
package mainscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solreto.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The README's start command (mvn -q test -Dtest=StartTour): starts the backend
 * stand-in, lets Robolectric start the app as Android does (the Application from the manifest,
 * then the manifest's launcher activity) and prints what the screen shows after each step until
 * the main screen. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTour {


    @Test
    public void tour() throws Exception {
        BackendServer server = BackendServer.start(8765);
        try {
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) takes the first launcher match; with no match the empty list's get(0) throws
            // IndexOutOfBoundsException.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0).get(0);
            // The explicit component makes this the intent the loop starts with; each later step
            // replaces it with the intent the previous screen started.
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            int step = 1;
            while (true) {
                // The class name comes from the intent's component, so every followed intent must
                // be explicit; asSubclass throws ClassCastException if the class is not an
                // Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through create, start and resume, as Android would on
                // launch.
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                // MainActivity is printed only after its wait, once its tab content has arrived;
                // other screens are printed at once and again only if they stay.
                boolean main = activity instanceof MainActivity;
                if (!main) print(step++, activity, "started");
                // Runs the main looper until the screen opens the next one or shows something new
                // (the main screen: until its tab has loaded).
                String before = texts(activity).toString();
                Intent next = null;
                long start = System.currentTimeMillis();
                // For example, a splash that starts the next screen after 200 ms ends this loop on
                // the first idle that records the intent. The main screen keeps looping even after
                // an intent appears, and leaves once more than 1000 ms have passed with no visible
                // ProgressBar, or at 15000 ms.
                while (System.currentTimeMillis() < start + 15000 && (next == null || main)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    // getNextStartedActivity consumes the recorded intent, so it is read only
                    // until one is found and then kept in next.
                    if (next == null) next = shadowOf(activity).getNextStartedActivity();
                    if (!main && !texts(activity).toString().equals(before)) break;
                    // The first second is skipped so that a progress bar which has not appeared
                    // yet cannot end the wait early.
                    if (main && System.currentTimeMillis() > start + 1000 && !texts(activity).contains("[progress]")) break;
                    Thread.sleep(50);
                }
                if (main) {
                    print(step, activity, "main screen" + (next == null ? "" : ", which also opened "
                            + next.getComponent().getShortClassName()));
                    break;
                }
                // A screen that changed its text or timed out without starting anything ends the
                // tour.
                if (next == null) {
                    print(step, activity, "stays here");
                    break;
                }
                System.out.println("   -> opens " + next.getComponent().getShortClassName());
                intent = next;
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the step number, class simple name, reason and title, then one indented line per
     * visible text, "[progress]" markers included.
     */
    private static void print(int step, Activity activity, String when) {
        System.out.println(step + ". " + activity.getClass().getSimpleName() + " (" + when + ")"
                + "  title: " + activity.getTitle());
        for (String text : texts(activity)) {
            System.out.println("     | " + text);
        }
    }

    /**
     * Collects depth first from the decor view, so the texts come in layout order.
     */
    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown() is false when the view or any ancestor is hidden; returning here skips the
        // whole subtree.
        if (!view.isShown()) return;
        if (view instanceof ProgressBar) {
            out.add("[progress]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
