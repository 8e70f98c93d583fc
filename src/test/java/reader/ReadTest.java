/*
 * Reads downloaded issues in the single PDF reader: page turns by edge taps and thumbnails, and
 * the page-read analytics event. It also covers the login bar of a preview copy and the release of
 * page bitmaps when another document opens on the same reader. Each test downloads and opens an
 * issue through ReaderTestBase, then acts on the PDFReader and checks the page label, rendered
 * bitmaps or started activities. Analytics calls go to ShadowFirebaseAnalytics, whose shared
 * events list is read and cleared by the tests.
 */
package reader;

import testsupport.ShadowFirebaseAnalytics;
import org.robolectric.annotation.Config;
import android.os.Bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.google.gson.JsonParser;
import com.solreto.models.Magazine;
import com.solreto.network.RestClient;
import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.LoginActivity;
import com.solreto.ui.MagazineReadActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.core.MagazineStorage;
import pdfcore.PageView;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class ReadTest extends ReaderTestBase {

    /** Single reader (no articles): opens at the page handed in, its thumbnail marked, pages at the edges and through the thumbnails. */
    @Test
    public void readsPagesOfDownloadedIssue() throws Exception {
        MagazineReadActivity activity = read(download(108), null, 3);
        PDFReader pdfReader = pdf(activity);
        // Issue 108 has no articles, so the tab bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(3, pdfReader.getCurrentPage());
        assertEquals("Page 3 of 3", pageLabel(activity));
        // A non-null bitmap shows that the opening page was rendered, not just selected.
        assertNotNull(((PageView) pdfReader.getDisplayedView()).getBitmap());
        RecyclerView slider = reader(activity).requireView().findViewById(R.id.pdf_preview_slider);
        assertEquals(3, slider.getAdapter().getItemCount());
        // The row for position 2 (page 3) may not be bound yet, so it is waited for before its
        // border is read.
        Wait.until(() -> slider.findViewHolderForAdapterPosition(2) != null);
        // The current page's thumbnail is marked by a border in the reader button colour.
        assertEquals(activity.getColor(R.color.reader_button_color), ((RoundedImageView) slider.findViewHolderForAdapterPosition(2).itemView).getBorderColor());

        // Events logged while opening are dropped, so only those after the page turns below are
        // examined.
        ShadowFirebaseAnalytics.events.clear();
        // x = 5 lies at the left edge, so the tap goes one page back; the tap at width - 5 below
        // goes forward.
        tap(pdfReader, 5, pdfReader.getHeight() / 2f);
        assertEquals("Page 2 of 3", pageLabel(activity));
        tap(pdfReader, 5, pdfReader.getHeight() / 2f);
        assertEquals("Page 1 of 3", pageLabel(activity));
        // only the page seen for three seconds is tracked (a reader of an earlier test may still report its own)
        Wait.until(() -> ShadowFirebaseAnalytics.events.stream().anyMatch(e -> e.getInt("magazine_id") == 108));
        Bundle read = ShadowFirebaseAnalytics.events.stream().filter(e -> e.getInt("magazine_id") == 108).findFirst().get();
        assertEquals("page_read", read.getString("event"));
        // page_number is stored as a string, so it is compared with "1", not with an int.
        assertEquals("1", read.getString("page_number"));
        tap(pdfReader, pdfReader.getWidth() - 5, pdfReader.getHeight() / 2f);
        assertEquals("Page 2 of 3", pageLabel(activity));

        Wait.until(() -> slider.findViewHolderForAdapterPosition(2) != null);
        // Thumbnail positions are page numbers minus one, so clicking position 2 jumps from page 2
        // to page 3.
        slider.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(3, pdfReader.getCurrentPage());
        assertEquals("Page 3 of 3", pageLabel(activity));
    }

    /**
     * A preview copy (the issue now has a product, available with login): the single reader
     * even though the issue has articles, with the login bar instead of the slider.
     */
    @Test
    public void previewShowsLoginBar() throws Exception {
        // The issue goes through the app's Gson so that a product object can be added, giving a
        // Magazine that differs from the download only in that field.
        JsonObject json = RestClient.getGson().toJsonTree(download(102)).getAsJsonObject();
        json.add("product", JsonParser.parseString("{\"available_with_login\": true}"));
        MagazineReadActivity activity = read(RestClient.getGson().fromJson(json, Magazine.class), null, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        ViewFlipper bar = reader(activity).requireView().findViewById(R.id.layout_controls_bottom);
        // The flipper shows the login button in place of the slider.
        assertEquals(R.id.preview_button_login, bar.getCurrentView().getId());

        bar.getCurrentView().performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening login also finishes the reader.
        assertTrue(activity.isFinishing());
    }

    /** A second document on the same reader frees the pages of the first one, not its own. */
    @Test
    public void openingAnotherDocumentReleasesTheOldPages() throws Exception {
        Magazine magazine = download(108);
        PDFReader pdfReader = pdf(read(magazine, null, 1));
        PageView oldPage = (PageView) pdfReader.getDisplayedView();
        assertNotNull(oldPage.getBitmap());

        // Reopening the same file is enough, since the check is on the old PageView, not on the
        // document's content.
        assertTrue(pdfReader.openDocument("file://" + MagazineStorage.magazineFilePath(context, 108, "magazine.pdf"), new ArrayList()));
        // The old page loses its bitmap within openDocument, while the new page is rendered later,
        // hence the wait below.
        assertNull(oldPage.getBitmap());
        Wait.until(() -> ((PageView) pdfReader.getDisplayedView()).getBitmap() != null);
    }
}
