package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solreto.models.Magazine;
import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.MagazineReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pdfcore.PageView;

@RunWith(RobolectricTestRunner.class)
public class ReadTest extends ReaderTestBase {

    @Test
    public void readsPagesOfDownloadedIssue() throws Exception {
        Magazine magazine = download(108);
        MagazineReadActivity activity = read(magazine, null, 1);
        PDFReader pdfReader = pdf(activity);
        assertEquals(3, pdfReader.getPageCount());
        assertEquals("Page 1 of 3", pageLabel(activity));
        assertNotNull(((PageView) pdfReader.getDisplayedView()).getBitmap());

        tap(pdfReader, pdfReader.getWidth() - 5, pdfReader.getHeight() / 2f);
        assertEquals(2, pdfReader.getCurrentPage());
        assertEquals("Page 2 of 3", pageLabel(activity));
    }
}
