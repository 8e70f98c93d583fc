/*
 * Follows issue 102's gallery from the button on page 3 to the picture grid, then from a picked
 * picture to the slider. The slider must open on that picture and show its description. Each
 * screen is built from the intent the previous one recorded as started.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.GalleryActivity;
import com.solreto.ui.GallerySliderActivity;
import com.solreto.ui.MagazineReadActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends ReaderTestBase {

    /** The gallery button on page 3 of issue 102 (at 100, 300) opens the grid; a picture opens the slider on it. */
    @Test
    public void galleryButtonOpensGridAndSlider() throws Exception {
        MagazineReadActivity activity = read(download(102), null, 3);
        PDFReader pdfReader = pdf(activity);
        // (100, 300) is in page points; onPage converts it to view pixels on the displayed page.
        pdfReader.onSingleTapConfirmed(touch(onPage(pdfReader, 100, 300)));
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), grid.getComponent().getClassName());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, grid).setup().get();
        RecyclerView pictures = gallery.findViewById(R.id.recycler_view);
        // Two pictures are expected; position 1, clicked next, is the second one.
        assertEquals(2, pictures.getAdapter().getItemCount());
        pictures.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent slide = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GallerySliderActivity.class.getName(), slide.getComponent().getClassName());

        GallerySliderActivity slider = Robolectric.buildActivity(GallerySliderActivity.class, slide).setup().get();
        ViewPager pager = slider.findViewById(R.id.view_pager);
        // The slider must open at the clicked position, 1, not at the first picture.
        assertEquals(1, pager.getCurrentItem());
        View page = pager.getChildAt(pager.getChildCount() - 1);
        boolean shown = false;
        // The pager's child order need not match adapter positions, so every child is searched for
        // a visible description with the expected text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView description = pager.getChildAt(i).findViewById(R.id.text_view_description);
            // contentEquals compares the string with the CharSequence from getText without
            // converting it; |= keeps the flag true once any child matches.
            shown |= "Cortile del Palazzo".contentEquals(description.getText()) && description.getVisibility() == View.VISIBLE;
        }
        assertEquals(true, shown);
    }
}
