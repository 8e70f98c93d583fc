/*
 * Runs text search in issue 108's single reader. A term handed to the reader starts a search that
 * jumps to its hit, and the bar's previous and next buttons move between the hits of a new term.
 * Closing the bar clears the result and brings back the normal toolbar, and a search after the
 * document is reopened reads the reopened file. The shared SearchTaskResult is polled to learn
 * when a search has finished.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.artifex.mupdf.viewer.SearchTaskResult;
import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.MagazineReadActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.core.MagazineStorage;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ReaderTestBase {

    /**
     * In the single reader (issue 108: "ar" on pages 1 and 3, "Ariosto" on page 3) the term handed
     * in starts the search, the bar's buttons move between the hits and closing the bar clears them.
     */
    @Test
    public void searchesTheIssue() throws Exception {
        MagazineReadActivity activity = read(download(108), "Ariosto", 1);
        PDFReader pdfReader = pdf(activity);
        // The reader opens on page 1, but the only hit for "Ariosto" is on page 3, so landing
        // there shows the search ran.
        Wait.until(() -> SearchTaskResult.get() != null);
        assertEquals(3, pdfReader.getCurrentPage());
        assertEquals("Page 3 of 3", pageLabel(activity));
        ViewSwitcher toolbars = activity.findViewById(R.id.view_switcher_toolbar);
        // Displayed child 1 is the search toolbar and 0 the normal one.
        assertEquals(1, toolbars.getDisplayedChild());

        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("ar");
        // From page 3, previous goes back to the "ar" hit on page 1 and next returns to page 3;
        // the field's new text is searched, as the txt check shows.
        activity.findViewById(R.id.button_search_previous).performClick();
        Wait.until(() -> pdfReader.getCurrentPage() == 1);
        assertEquals("ar", SearchTaskResult.get().txt);
        activity.findViewById(R.id.button_search_next).performClick();
        Wait.until(() -> pdfReader.getCurrentPage() == 3);

        navigationButton(activity.findViewById(R.id.toolbar_search)).performClick();
        assertNull(SearchTaskResult.get());
        assertEquals(0, toolbars.getDisplayedChild());

        // the reader closes its document and opens another: a search reads the new one
        pdfReader.closeDocument();
        assertTrue(pdfReader.openDocument("file://" + MagazineStorage.magazineFilePath(context, 108, "magazine.pdf"), new ArrayList()));
        pdfReader.search("Ariosto", PDFReader.Direction.FORWARD);
        Wait.until(() -> SearchTaskResult.get() != null);
        assertEquals(3, pdfReader.getCurrentPage());
    }

    /**
     * Searches the direct children only and returns the first ImageButton; if there is none, the
     * test fails with an AssertionError.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
