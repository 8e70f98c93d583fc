/*
 * Opens issues through the issue-opening activity and checks where each case ends: on the purchase
 * screen, or with the reader started on a stored copy or a fresh download. The store helper writes
 * a download record and a magazine.json by hand. This lets tests reach the reader without a
 * download, and also check what happens when the server is stopped or fails the request. Each test
 * waits on the shown fragment or on the reader's intent using the base class helpers.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.solreto.models.Download;
import com.solreto.models.Magazine;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PurchaseFragment;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.io.IOException;

import app.core.MagazineStorage;
import testsupport.Wait;

/** Opening an issue: purchase screen, stored download, download, and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class OpenIssueTest extends StoreTestBase {

    /** A stored copy as a finished download leaves it: the record and the issue's magazine.json. */
    private void store(int id, int version, boolean withProduct) throws IOException {
        // The product string is set only when withProduct is true; otherwise it is null.
        MagazineStorage.saveDownload(context, new Download(id, version, "Stored " + id, "", null, withProduct ? "product" : null));
        // The JSON carries only id, name and version. For id 102 and version 2 it reads {"id":
        // 102, "name": "Stored 102", "version": 2}.
        try (FileWriter writer = new FileWriter(MagazineStorage.magazineFilePath(context, id, "magazine.json"))) {
            writer.write("{\"id\": " + id + ", \"name\": \"Stored " + id + "\", \"version\": " + version + "}");
        }
    }

    @Test
    public void issueWithProductShowsPurchaseScreen() {
        // the answer comes once the user has left
        PrepareMagazineActivity activity = Robolectric.buildActivity(PrepareMagazineActivity.class,
                PrepareMagazineActivity.newIntent(context, 101)).create().start().resume().pause().stop().get();
        // The purchase fragment is still put in place after the activity has stopped, yet nothing
        // is started from it.
        Wait.until(() -> content(activity) instanceof PurchaseFragment);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void deepLinkOpensStoredDownloadAtItsPage() throws IOException {
        store(102, 2, false);
        // A VIEW link whose path names issue 102 and page 3, aimed explicitly at the activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/magazines/102/pages/3"), context, PrepareMagazineActivity.class);
        Intent reader = awaitReader(open(link));
        assertEquals(102, ((Magazine) reader.getSerializableExtra("MAGAZINE")).getId());
        // The page from the link reaches the reader as INITIAL_PAGE.
        assertEquals(3, reader.getIntExtra("INITIAL_PAGE", 0));
    }

    @Test
    public void offlineStoredDownloadStillOpens() throws IOException {
        store(102, 2, false);
        // The server is gone, so the name can only come from what store wrote.
        backend.stop();
        backend = null;
        Intent reader = awaitReader(open(102));
        assertEquals("Stored 102", ((Magazine) reader.getSerializableExtra("MAGAZINE")).getName());
    }

    @Test
    public void serverErrorStoredDownloadStillOpens() throws IOException {
        // The test counts on the backend failing the request for issue 999, while the stored copy
        // still opens.
        store(999, 1, false);
        Intent reader = awaitReader(open(999));
        assertEquals(999, ((Magazine) reader.getSerializableExtra("MAGAZINE")).getId());
    }

    /**
     * The purchase check: a product in the issue's JSON keeps even a stored copy from the reader,
     * also when a reload (after login) replaces one still under way and the replaced one fails.
     */
    @Test
    public void issueWithProductNeverReachesReaderWithoutPurchase() throws IOException {
        // The stored copy is marked with a product, so the purchase check applies to it too.
        store(101, 1, true);
        PrepareMagazineActivity activity = open(101);
        Wait.until(() -> content(activity) instanceof PurchaseFragment);
        Fragment first = content(activity);
        // Login starts an activity whose result causes a reload.
        first.requireView().findViewById(R.id.button_login).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        // Two cancelled results in a row, so the second reload replaces the first while it is
        // still under way.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        // A different purchase fragment instance shows that the latest reload has finished.
        Wait.until(() -> content(activity) instanceof PurchaseFragment && content(activity) != first);
        // Idling lets any late callback from the replaced load run before the test checks that
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
