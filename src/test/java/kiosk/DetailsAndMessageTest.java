/*
 * Checks the issue details screen and the message screen against the backend server inherited from
 * WithBackend. Details are built from a Magazine parsed with the app's own Gson, so the date
 * string with an offset goes through the same reader as live answers. The message tests read
 * whatever the backend serves, and the last test swaps in a server whose data has no message.
 */
package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solreto.models.Magazine;
import com.solreto.network.RestClient;
import com.solreto.ui.MagazineDetailsActivity;
import com.solreto.ui.MessageItemActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;
import testsupport.WithBackend;

@RunWith(RobolectricTestRunner.class)
public class DetailsAndMessageTest extends WithBackend {


    /**
     * Reads the shown text of the TextView with the given id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowIssueAndOpenIt() {
        // published_on carries a +01:00 offset; only the year is checked, so the assertion holds
        // whatever format and zone the screen uses.
        Magazine magazine = RestClient.getGson().fromJson("{\"id\":105,\"name\":\"Gazzetta Estense n. 1\","
                + "\"published_on\":\"2025-01-02T06:00:00+01:00\"}", Magazine.class);
        MagazineDetailsActivity activity = Robolectric.buildActivity(MagazineDetailsActivity.class,
                MagazineDetailsActivity.newIntent(RuntimeEnvironment.getApplication(), magazine)).setup().get();

        assertEquals("Gazzetta Estense n. 1", text(activity, R.id.text_view_title));
        assertTrue(text(activity, R.id.text_view_published_on).contains("2025"));
        // With no description in the JSON, the screen shows the placeholder string.
        assertEquals(activity.getString(R.string.magazine_details_no_description), text(activity, R.id.text_view_description));

        activity.findViewById(R.id.button_read).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(105, open.getIntExtra("MAGAZINE_ID", -1));
        // Reading hands over to the prepare screen and closes the details screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageShownAndItsLinkOpens() {
        MessageItemActivity activity = Robolectric.buildActivity(MessageItemActivity.class).setup().get();
        // The message loads asynchronously, and its title becoming visible shows that the answer
        // is displayed.
        Wait.until(() -> activity.findViewById(R.id.text_view_title).isShown());

        assertEquals("Benvenuti", text(activity, R.id.text_view_title));
        assertEquals("Da oggi tutti i numeri anche in archivio.", text(activity, R.id.text_view_text));
        assertTrue(text(activity, R.id.text_view_published_at).length() > 0);
        activity.findViewById(R.id.button_more_information).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        // The more-information button opens the message's link as the intent data.
        assertEquals("https://example.org/novita", link.getDataString());
    }

    @Test
    public void noMessageShowsEmptyState() throws Exception {
        // The default server is replaced by one whose data lacks message; assigning it back to
        // server keeps the field pointing at the running one.
        server.stop();
        server = Backend.startWith(data -> data.remove("message"));
        MessageItemActivity activity = Robolectric.buildActivity(MessageItemActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.notification_view).isShown());

        assertEquals(activity.getString(R.string.message_empty_state_error_title), text(activity, R.id.text_view_name));
        // In the empty state the title falls back to the error string and the image is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.image_view).getVisibility());
    }
}
