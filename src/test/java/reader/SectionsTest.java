package reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Section;
import com.solreto.ui.MagazineReadActivity;
import com.solreto.ui.SectionsActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends ReaderTestBase {

    /** The sections item lists the sections; the one picked comes back and the reader jumps to its first page. */
    @Test
    public void picksSectionAndJumps() throws Exception {
        MagazineReadActivity activity = read(download(102), null, 1);
        shadowOf(activity).clickMenuItem(R.id.sections);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SectionsActivity.class.getName(), started.intent.getComponent().getClassName());

        SectionsActivity sections = Robolectric.buildActivity(SectionsActivity.class, started.intent).setup().get();
        RecyclerView list = sections.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sections).getResultCode());
        Intent result = shadowOf(sections).getResultIntent();
        assertEquals("Cultura", ((Section) result.getSerializableExtra("SECTION")).getName());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(3, pdf(activity).getCurrentPage());
        assertEquals("Page 3 of 3", pageLabel(activity));
    }
}
