package reader;

import static org.robolectric.Shadows.shadowOf;

import com.solreto.models.Magazine;
import com.solreto.ui.MagazineReadActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class TmpTimingTest extends ReaderTestBase {
    @Test
    public void timing() throws Exception {
        MagazineReadActivity activity = read(download(108), null, 2);
        ShadowLog.stream = System.out;
        System.out.println("CLICK " + reader(activity).hasOptionsMenu() + " " + reader(activity).isMenuVisible());
        boolean handled = reader(activity).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.share));
        System.out.println("HANDLED " + handled);
        for (int i = 0; i < 20; i++) { Thread.sleep(500); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("files " + java.util.Arrays.toString(context.getCacheDir().list()) + " " + shadowOf(activity).peekNextStartedActivity()); }
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }
}
