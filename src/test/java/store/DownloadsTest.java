/*
 * Drives the issue-opening activity, the downloads tab, the purchases screen and two background
 * services against the backend that StoreTestBase starts. It then checks the files and records
 * that MagazineStorage keeps. Each test builds its screen or service with Robolectric and uses
 * Wait.until to pump the main looper until a network answer has changed the shown fragment, a file
 * or a flag. Tests that stop the backend also null the shared field, so the base class's teardown
 * does not stop it a second time.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.ApiWrapper;
import com.solreto.models.Download;
import com.solreto.models.Magazine;
import com.solreto.models.Voucher;
import com.solreto.network.RestClient;
import com.solreto.network.VoucherApi;
import com.solreto.services.AutomaticDeleteService;
import com.solreto.services.MigrationService;
import com.solreto.ui.DownloadFragment;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PurchaseFragment;
import com.solreto.ui.PurchasesActivity;
import com.vocediferrara.R;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import app.adapters.MagazineAdapter;
import app.core.MagazineStorage;
import app.core.PreferenceStore;
import app.screens.DownloadsFragment;
import testsupport.Wait;

/** Downloading an issue, the downloads tab, purchases, automatic delete and migration. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends StoreTestBase {

    /**
     * Measures and lays out the view at a fixed 1080 by 1920 pixels. A RecyclerView creates its
     * view holders only once it has been laid out, so findViewHolderForAdapterPosition would
     * return null without this.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void downloadStoresFilesAndOpensReader() {
        // Issue 102 is expected to go straight to downloading rather than to the purchase screen.
        PrepareMagazineActivity activity = open(102);
        Wait.until(() -> content(activity) instanceof DownloadFragment);
        // Waiting for the reader's intent means the download has ended before the files are
        // checked.
        awaitReader(activity);
        // A file that is missing has length 0, so each of the five names must exist and be
        // non-empty; the assertion message names the file that fails.
        for (String name : new String[]{"magazine.json", "magazine.pdf", "buttons.json", "sections.json", "articles.json"}) {
            assertTrue(name, new File(MagazineStorage.magazineFilePath(context, 102, name)).length() > 0);
        }
        // The saved record keeps the version the backend reported for the issue, which is 2 here.
        assertEquals(2, MagazineStorage.loadDownload(context, 102).getVersion());
    }

    /** The preview of an issue to buy: its first page opens in the reader, which knows the product. */
    @Test
    public void previewOpensTheFirstPageAsPreview() throws Exception {
        // Issue 101 carries a product, so the activity shows the purchase fragment instead of
        // downloading.
        PrepareMagazineActivity activity = open(101);
        Wait.until(() -> content(activity) instanceof PurchaseFragment);
        content(activity).requireView().findViewById(R.id.button_preview).performClick();
        Intent reader = awaitReader(activity);
        // The magazine handed to the reader still has its product, which marks this opening as a
        // preview.
        assertTrue(((Magazine) reader.getSerializableExtra("MAGAZINE")).hasProduct());
        // The stored PDF holds a single page, the preview, rather than the whole issue.
        assertEquals(1, PDDocument.load(new File(MagazineStorage.magazineFilePath(context, 101, "magazine.pdf"))).getNumberOfPages());
    }

    /** The server goes away once the issue is known, so its download fails. */
    @Test
    public void failedDownloadRemovesFolder() {
        PrepareMagazineActivity activity = open(101);
        Wait.until(() -> content(activity) instanceof PurchaseFragment);
        // Stopping the server only after the purchase screen has loaded makes just the later
        // download request fail.
        backend.stop();
        backend = null;
        content(activity).requireView().findViewById(R.id.button_preview).performClick();
        // Pressing preview still switches to the download fragment before the failure is known.
        Wait.until(() -> content(activity) instanceof DownloadFragment);
        // Child 2 of the flipper is the view shown once the download has failed.
        Wait.until(() -> ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild() == 2);
        // The folder itself is still there, since list() returns an array rather than null, but it
        // holds no files.
        assertEquals(0, MagazineStorage.magazineDir(context, 101).list().length);
        assertNull(MagazineStorage.loadDownload(context, 101));
        // No activity was started, so the reader never opens after a failed download.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void downloadsTabListsOpensAndDeletes() {
        // Two records are saved, and only the second one has a product string set.
        MagazineStorage.saveDownload(context, new Download(102, 2, "Gazzetta Estense n. 349", "", null, null));
        MagazineStorage.saveDownload(context, new Download(104, 1, "Gazzetta Estense n. 280", "", null, "product"));
        // A bare AppCompatActivity hosts the fragment, so no app screen is involved.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment and creates its view synchronously, so the recycler view
        // can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownloadsFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler_view);
        layout(list);
        // There is only one row, because the download that has a product is left out of the tab.
        assertEquals(1, list.getAdapter().getItemCount());

        // Read opens the issue-opening activity with the issue's id, not the reader directly.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_read).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("MAGAZINE_ID", 0));

        // Delete first asks for confirmation, and the dialog's positive button confirms it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the confirmation posts before the record and the list are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(MagazineStorage.loadDownload(context, 102));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void purchasesListsBoughtIssues() throws Exception {
        // Creating this voucher through the API is expected to make issue 101 count as bought.
        RestClient.createService(VoucherApi.class).createVoucher(new ApiWrapper<>(new Voucher("NATALE2026"))).execute();
        PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list fills from a network answer, so the test waits for its single row.
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(101, ((Magazine) ((MagazineAdapter) list.getAdapter()).getItems().get(0)).getId());
    }

    @Test
    public void automaticDeleteRemovesOldDownloadsAndOrphans() throws Exception {
        // With an expiry of 7, the records saved below are dated 10 days back and now, which puts
        // one on each side of the limit.
        PreferenceStore.setMagazineExpiry(context, 7);
        Download old = new Download(102, 2, "old", "", null, null);
        // The constructor takes no date, so reflection backdates downloadedAt by 10 × 24 × 3600 ×
        // 1000 = 864,000,000 ms.
        Field downloadedAt = Download.class.getDeclaredField("downloadedAt");
        downloadedAt.setAccessible(true);
        downloadedAt.set(old, new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        MagazineStorage.saveDownload(context, old);
        MagazineStorage.saveDownload(context, new Download(103, 1, "new", "", null, null));
        // Folder 105 gets a magazine.json but has no saved record, which makes it an orphan the
        // service should remove.
        File orphan = new File(MagazineStorage.magazineDir(context, 105), "magazine.json");
        assertTrue(orphan.createNewFile());

        // startCommand passes no flags and start id 1. The test then waits for the result instead
        // of assuming the service is done.
        Robolectric.buildService(AutomaticDeleteService.class, new Intent(context, AutomaticDeleteService.class)).create().startCommand(0, 1);
        Wait.until(() -> !orphan.exists());
        assertNull(MagazineStorage.loadDownload(context, 102));
        // The download saved just now is kept.
        assertNotNull(MagazineStorage.loadDownload(context, 103));
    }

    @Test
    public void migrationRemovesOldMagazinesOnce() throws Exception {
        // An old-layout file sits under magazines/7 in the app's files directory.
        File old = new File(context.getFilesDir(), "magazines/7/magazine.pdf");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        Robolectric.buildService(MigrationService.class, new Intent(context, MigrationService.class)).create().startCommand(0, 1);
        // The done flag is awaited, and by then the whole magazines folder must be gone.
        Wait.until(() -> PreferenceStore.isMigrationDone(context));
        assertFalse(new File(context.getFilesDir(), "magazines").exists());
    }
}
