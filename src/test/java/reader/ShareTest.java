package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.solreto.ui.MagazineReadActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ReaderTestBase {

    /** Presses the share item and returns the chooser it starts. */
    private static Intent share(MagazineReadActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Picasso hands its results over in batches after a delay: let the looper clock run
        Wait.until(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The share item sends the rendered page as a JPEG through the FileProvider, with the page's link,
     * also when collections come while the page renders (Picasso holds its target weakly).
     */
    @Test
    public void sharesCurrentPage() throws Exception {
        MagazineReadActivity activity = read(download(108), null, 2);
        Intent chooser = share(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals("Read this page: http://127.0.0.1:8765/magazines/108/pages/2", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.vocediferrara.provider", image.getAuthority());
        assertEquals(true, image.getPath().endsWith("108-2.jpg"));

        // the page can't be written to the cache: it is shared as text only
        File cached = new File(context.getCacheDir(), "108-2.jpg");
        assertTrue(cached.delete() && cached.mkdir());
        Intent text = share(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), text.getStringExtra(Intent.EXTRA_TEXT));
    }
}
