/*
 * Checks taps on page 2 of issue 102 through the PDF reader's gesture callbacks. A single tap on
 * the link starts a view intent and leaves the page unchanged, and a double tap inside the article
 * area opens the article page. Once the tap listener is removed, neither gesture starts anything.
 * Positions are given in page points and converted to view pixels with onPage.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.MagazineReadActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest extends ReaderTestBase {

    /** Issue 102, page 2: a link button at (420, 700) and the area of article 1022 (40, 300, 515 x 400). */
    @Test
    public void linkButtonAndArticleArea() throws Exception {
        MagazineReadActivity activity = read(download(102), null, 2);
        PDFReader pdfReader = pdf(activity);

        // touch builds an ACTION_UP event at the converted point, which is what
        // onSingleTapConfirmed receives from a real gesture.
        pdfReader.onSingleTapConfirmed(touch(onPage(pdfReader, 420, 700)));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/palio", link.getDataString());
        assertEquals(2, pdfReader.getCurrentPage());

        // (300, 500) falls inside the area starting at (40, 300) and measuring 515 x 400, which
        // spans x 40 to 555 and y 300 to 700.
        assertTrue(pdfReader.onDoubleTap(touch(onPage(pdfReader, 300, 500))));
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
        assertTrue(article.getExtras().toString(), article.getExtras().toString().contains("/api/v4/magazine_articles/1022.html?app_key="));

        // with no tap listener the link and the article area open nothing
        pdfReader.setOnTapListener(null);
        pdfReader.onSingleTapConfirmed(touch(onPage(pdfReader, 420, 700)));
        // onDoubleTap returns false when nothing handled the gesture.
        assertFalse(pdfReader.onDoubleTap(touch(onPage(pdfReader, 300, 500))));
        // Null shows that neither gesture recorded a started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
