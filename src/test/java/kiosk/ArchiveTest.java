/*
 * Drives the archive screens through Robolectric: the year list built from the publication's
 * archive start year, the month list for a chosen year, and the issue list for a month, which
 * loads from a local backend and can be searched. Each click is checked through the intent it
 * starts, and the test then builds that intent into the next activity by hand.
 */
package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.solreto.models.Magazine;
import com.solreto.models.Publication;
import com.solreto.ui.ArchiveActivity;
import com.solreto.ui.MagazineDetailsActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.StartArchiveActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Started only by the second test; the first needs no network, so stop checks for null.
     */
    private BackendServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void yearsThenMonthsThenMonthList() {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // A start year of last year gives two rows, this year and last.
        Publication publication = Screen.publication("{\"id\":1,\"name\":\"Gazzetta Estense\",\"archive_enabled\":true,\"archive_start_year\":" + (thisYear - 1) + "}");

        StartArchiveActivity years = Robolectric.buildActivity(StartArchiveActivity.class,
                StartArchiveActivity.createIntent(RuntimeEnvironment.getApplication(), publication)).setup().get();
        RecyclerView yearList = years.findViewById(R.id.recycler_view);
        assertEquals(2, yearList.getAdapter().getItemCount());
        // Row 1 is last year, so newer years come first.
        View lastYear = Screen.row(yearList, 1);
        assertEquals(String.valueOf(thisYear - 1), ((TextView) lastYear.findViewById(R.id.text_view_title)).getText().toString());
        lastYear.performClick();

        // The click starts another year screen carrying the chosen YEAR; Robolectric does not
        // launch it, so the test builds it here.
        Intent monthsIntent = shadowOf(years).getNextStartedActivity();
        assertEquals(thisYear - 1, monthsIntent.getIntExtra("YEAR", -1));
        StartArchiveActivity months = Robolectric.buildActivity(StartArchiveActivity.class, monthsIntent).setup().get();
        RecyclerView monthList = months.findViewById(R.id.recycler_view);
        // A past year lists all twelve months, and row 11 is sent as MONTH 11.
        assertEquals(12, monthList.getAdapter().getItemCount());
        Screen.row(monthList, 11).performClick();

        Intent month = shadowOf(months).getNextStartedActivity();
        assertEquals(ArchiveActivity.class.getName(), month.getComponent().getClassName());
        assertEquals(thisYear - 1, month.getIntExtra("YEAR", -1));
        assertEquals(11, month.getIntExtra("MONTH", -1));
    }

    @Test
    public void monthListOpensIssuesAndSearches() throws Exception {
        server = Backend.startWith(data -> { });
        Publication publication = Screen.publication("{\"id\":1,\"name\":\"Gazzetta Estense\",\"archive_enabled\":true}");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -35); // issue 103
        ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class, ArchiveActivity.newIntent(
                RuntimeEnvironment.getApplication(), publication, day.get(Calendar.YEAR), day.get(Calendar.MONTH))).setup().get();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Issues arrive from the backend asynchronously, so the test polls until the list fills.
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        View issue = Screen.row(list, 0);
        assertEquals("Gazzetta Estense n. 315", ((TextView) issue.findViewById(R.id.text_view_title)).getText().toString());

        // A click opens the issue by its id; a long click opens its details screen instead.
        issue.performClick();
        assertEquals(103, shadowOf(activity).getNextStartedActivity().getIntExtra("MAGAZINE_ID", -1));
        issue.performLongClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MagazineDetailsActivity.class.getName(), details.getComponent().getClassName());

        // a query nothing matches leaves the empty notice
        shadowOf(activity).clickMenuItem(R.id.search);
        EditText field = activity.findViewById(R.id.edit_text_search);
        field.setText("nessuno");
        // IME_ACTION_DONE submits the query typed into the field.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View notification = activity.findViewById(R.id.notification_view);
        // The notice appears only after the search answer, so the test waits for it before
        // checking that the list is empty.
        Wait.until(notification::isShown);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
