/*
 * Drives SearchActivity through Robolectric against a local backend whose data each test shapes
 * through Backend.startWith, then reads results off the activity's RecyclerView. The first test
 * follows one search from its first page of results, through loading the second page and narrowing
 * by a date filter, to opening a hit. The second fires two searches back to back and checks that
 * only the later one's answer lands. Results arrive asynchronously, so every check on the list
 * waits for its item count first.
 */
package kiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonParser;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.SearchActivity;
import com.solreto.ui.SearchFilterDialogFragment;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set by each test; it stays null if starting the backend threw, which is why the teardown
     * checks it.
     */
    private BackendServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void pageSearchPagesFiltersAndOpensResult() throws Exception {
        // 25 old issues mention the Castello too, so the 28 results take two pages
        server = Backend.startWith(data -> {
            // Adds 25 issues, ids 300 to 324, whose single page holds the search term; with the
            // hits already in the base data the search returns 28 results.
            for (int i = 0; i < 25; i++) {
                data.getAsJsonArray("magazines").add(JsonParser.parseString("{\"id\":" + (300 + i)
                        + ",\"publication_id\":1,\"name\":\"Gazzetta Estense n. " + i
                        + "\",\"version\":1,\"_age\":" + (500 + i) + ",\"_pages\":[\"Il Castello.\"]}"));
            }
        });
        Intent intent = SearchActivity.createPublicationIntent(RuntimeEnvironment.getApplication(), "Gazzetta Estense", 1);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText field = activity.findViewById(R.id.edit_text_search);
        assertEquals("Search in Gazzetta Estense", field.getHint().toString());

        field.setText("castello");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(20, list.getAdapter().getItemCount());
        // The first answer fills 20 rows; laying out row 19, the last of that page, makes the list
        // ask for the next page, which brings the remaining 8.
        Screen.row(list, 19);
        Wait.until(() -> list.getAdapter().getItemCount() > 20);
        assertEquals(28, list.getAdapter().getItemCount());

        // filter: issues of the last month only
        activity.findViewById(R.id.button_search_filter).performClick();
        // Runs the queued transaction that shows the filter dialog, so the tag lookup below finds
        // it instead of returning null.
        shadowOf(Looper.getMainLooper()).idle();
        SearchFilterDialogFragment filter = (SearchFilterDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("search_filter");
        ((Spinner) filter.getDialog().findViewById(R.id.spinner_order_date)).setSelection(2);
        // After dismissal the list is expected to shrink to 2 results for spinner position 2, the
        // choice the comment above calls the last month.
        filter.dismiss();
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        // With a filter set, the filter button is expected at full opacity.
        assertEquals(1f, activity.findViewById(R.id.button_search_filter).getAlpha(), 0f);

        android.view.View first = Screen.row(list, 0);
        assertEquals("Gazzetta Estense n. 350", ((TextView) first.findViewById(R.id.text_view_name)).getText().toString());
        assertEquals("1 result", ((TextView) first.findViewById(R.id.text_view_description)).getText().toString());
        first.performClick();
        // The row's click must start PrepareMagazineActivity for magazine 101 and pass the query
        // along as SEARCH_TERM.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("MAGAZINE_ID", -1));
        assertEquals("castello", open.getStringExtra("SEARCH_TERM"));
    }

    /** A new search before the last one has answered shows only its own results. */
    @Test
    public void newSearchDropsTheAnswerToTheOldOne() throws Exception {
        // An empty customizer leaves the backend's data unchanged.
        server = Backend.startWith(data -> { });
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.edit_text_search);
        field.setText("castello");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field.setText("nessuna pagina");
        // The second search is sent straight after the first, so both answers can be in flight at
        // once.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        // The test waits for the flipper's third child and then expects an empty list, which holds
        // only if the earlier search's answer was discarded rather than shown.
        Wait.until(() -> flipper.getDisplayedChild() == 2);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
