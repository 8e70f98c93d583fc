package reader;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.provider.Settings;
import android.view.MotionEvent;

import com.solreto.models.AuthToken;
import com.solreto.models.Magazine;
import com.solreto.network.AuthApi;
import com.solreto.network.MagazineApi;
import com.solreto.network.RestClient;
import com.solreto.pdfreader.PDFReader;
import com.solreto.services.DownloadTask;
import com.solreto.ui.MagazineReadActivity;
import com.solreto.ui.ReaderFragment;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.AuthSession;
import app.core.MagazineStorage;
import backend.BackendServer;
import testsupport.Wait;

/** Starts the backend stand-in with a device token, downloads issues as DownloadTask does and opens them in the reader. */
abstract class ReaderTestBase {

    Context context;
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        backend = BackendServer.start(8765);
        AuthToken token = RestClient.createService(AuthApi.class).requestAuthToken().execute().body();
        AuthSession.saveAuthToken(context, token);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The issue as the server describes it, its files downloaded into its folder by DownloadTask. */
    Magazine download(int id) throws Exception {
        Magazine magazine = RestClient.createService(MagazineApi.class).getMagazine(id).execute().body();
        Boolean[] result = new Boolean[1];
        new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(String name, Integer progress) {
            }

            @Override
            public void onFinished(Boolean success) {
                result[0] = success;
            }
        }, MagazineStorage.magazineDirPath(context, id)).execute(MagazineStorage.buildFileUrls(context, magazine));
        Wait.until(() -> result[0] != null);
        assertTrue(result[0]);
        return magazine;
    }

    /** Opens the reader as PrepareMagazineActivity does and waits for its PDF reader page. */
    MagazineReadActivity read(Magazine magazine, String searchTerm, int initialPage) {
        Intent intent = MagazineReadActivity.newIntent(context, magazine, searchTerm);
        intent.putExtra("INITIAL_PAGE", initialPage);
        MagazineReadActivity activity = Robolectric.buildActivity(MagazineReadActivity.class, intent).setup().get();
        Wait.until(() -> reader(activity) != null && pdf(activity).getPageCount() > 0);
        return activity;
    }

    static ReaderFragment reader(MagazineReadActivity activity) {
        ReaderFragment fragment = (ReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
        return fragment != null && fragment.getView() != null ? fragment : null;
    }

    static PDFReader pdf(MagazineReadActivity activity) {
        return reader(activity).requireView().findViewById(R.id.pdf_reader);
    }

    static String pageLabel(MagazineReadActivity activity) {
        return ((android.widget.TextView) reader(activity).requireView().findViewById(R.id.text_view_current_page)).getText().toString();
    }

    /** A single tap on the reader at view point x, y, as its gesture detector reports it. */
    static void tap(PDFReader pdfReader, float x, float y) {
        pdfReader.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view point of a point on the displayed page, given in page points from the top left. */
    static float[] onPage(PDFReader pdfReader, float x, float y) {
        PointF size = pdfReader.document.getPageSize(pdfReader.getDisplayedViewIndex());
        float scale = Math.min(pdfReader.getWidth() / size.x, pdfReader.getHeight() / size.y);
        return new float[]{(pdfReader.getWidth() - size.x * scale) / 2 + x * scale, (pdfReader.getHeight() - size.y * scale) / 2 + y * scale};
    }

    static MotionEvent touch(float[] point) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0);
    }
}
