/*
 * Drives PublicationActivity and its content fragment against the local backend. It covers loading
 * by id or from a passed Publication, a row layout with the latest issue first and the archive
 * footer last, the intents each row starts, paging as the list reaches its end, and pull to
 * refresh reloading the first page. The list is always reached through the fragment in
 * R.id.content, which appears only once the publication is known.
 */
package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;
import com.solreto.models.Magazine;
import com.solreto.models.Publication;
import com.solreto.ui.MagazineDetailsActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PublicationActivity;
import com.solreto.ui.StartArchiveActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.screens.PublicationFragment;
import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;
import testsupport.WithBackend;

@RunWith(RobolectricTestRunner.class)
public class PublicationTest extends WithBackend {


    /**
     * Returns the issue list inside the fragment in R.id.content; requireView fails if the
     * fragment has no view yet, so callers wait for it first.
     */
    private static RecyclerView issues(PublicationActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment.requireView().findViewById(R.id.recycler_view);
    }

    @Test
    public void byIdLoadsPublicationAndItsIssues() {
        // Only the id is passed, so the activity must fetch the publication before it can show
        // anything.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationActivity.class)
                .putExtra("PUBLICATION_ID", 1);
        // the answer comes once the user has left, who then comes back
        ActivityController<PublicationActivity> controller = Robolectric.buildActivity(PublicationActivity.class, intent)
                .create().start().resume().pause().stop();
        PublicationActivity activity = controller.get();
        // The fragment is added while the activity is stopped, and the test waits for that before
        // bringing the activity back.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        controller.restart().resume().visible();

        // the archive footer row is there before the issues
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) != null
                && issues(activity).getAdapter().getItemCount() > 1);
        // The action bar title comes from the fetched publication.
        assertEquals("Gazzetta Estense", activity.getSupportActionBar().getTitle().toString());
        // latest issue first, in its own full-width row; the archive footer last
        RecyclerView list = issues(activity);
        View latest = Screen.row(list, 0);
        assertEquals("Gazzetta Estense n. 350", ((TextView) latest.findViewById(R.id.text_view_title)).getText().toString());

        // The read button of the latest issue opens the prepare screen for that issue.
        latest.findViewById(R.id.button_read).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("MAGAZINE_ID", -1));

        // A long click on the next issue passes the whole Magazine to the details screen.
        Screen.row(list, 1).performLongClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MagazineDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(102, ((Magazine) details.getSerializableExtra("MAGAZINE")).getId());

        // The last row is the archive footer, and clicking it starts the archive.
        Screen.row(list, list.getAdapter().getItemCount() - 1).performClick();
        Intent archive = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartArchiveActivity.class.getName(), archive.getComponent().getClassName());

        // Home in the action bar finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /** Opened with its Publication extra; the list fetches the next page as it is scrolled to its end. */
    @Test
    public void byExtraPagesIssuesAsTheListScrollsAndRefreshes() throws Exception {
        server.stop();
        // Adds 30 issues of publication 2 with ids 200 to 229, names numbered 84 down to 55, and
        // ages rising from 41 to 70 as the numbers fall.
        server = Backend.startWith(data -> {
            for (int i = 0; i < 30; i++) {
                data.getAsJsonArray("magazines").add(JsonParser.parseString("{\"id\":" + (200 + i)
                        + ",\"publication_id\":2,\"name\":\"Corriere del Delta n. " + (84 - i)
                        + "\",\"version\":1,\"_age\":" + (41 + i) + ",\"_pages\":[\"Cronaca.\"]}"));
            }
        });
        // Passing the Publication itself lets the title show right after setup, without the fetch
        // the other test waits for.
        Publication publication = Screen.publication("{\"id\":2,\"name\":\"Corriere del Delta\",\"archive_enabled\":true}");
        PublicationActivity activity = Robolectric.buildActivity(PublicationActivity.class,
                PublicationActivity.newIntent(RuntimeEnvironment.getApplication(), publication)).setup().get();
        assertEquals("Corriere del Delta", activity.getSupportActionBar().getTitle().toString());

        Wait.until(() -> issues(activity).getAdapter().getItemCount() > 1);
        RecyclerView list = issues(activity);
        // a page holds at most 22 issues: scrolled to its end, the list appends the other 10
        Screen.row(list, list.getAdapter().getItemCount() - 1);
        Wait.until(() -> list.getAdapter().getItemCount() > 23);
        // The 23 rows of the first load plus the 10 appended give 33.
        assertEquals(33, list.getAdapter().getItemCount());
        // Row 22, the first appended row, is n. 64, which is i = 20 in the loop above (84 - 20).
        assertEquals("Corriere del Delta n. 64",
                ((TextView) Screen.row(list, 22).findViewById(R.id.text_view_title)).getText().toString());

        // pull to refresh: the first page again
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.content)).onRefresh();
        Wait.until(() -> list.getAdapter().getItemCount() == 23);
    }
}
