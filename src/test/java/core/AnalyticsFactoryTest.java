/*
 * Checks that AnalyticsFactory returns a FirebaseTracker unless both the matomo id and url are
 * set, and that the Matomo tracker then sends each tracked event as an HTTP request carrying the
 * expected query parameters. The test swaps in those two resource strings through a wrapped
 * context and receives the request on a local HTTP server.
 */
package core;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsFactory;
import analytics.AnalyticsTracker;
import analytics.FirebaseTracker;
import analytics.MatomoTracker;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFactoryTest {

    private HttpServer server;

    @After
    public void stop() {
        // The server is null in a test that never starts one.
        if (server != null) server.stop(0);
    }

    /** The app's context with matomo_id and matomo_url set as a configured build has them. */
    private static Context withMatomo(String id, String url) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Only the two matomo strings are replaced; every other resource id still resolves through
        // the real resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == R.string.matomo_id ? id : resId == R.string.matomo_url ? url : base.getString(resId);
            }
        };
        // The wrapper hands out the patched resources but otherwise behaves as the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void firebaseWhenMatomoIsNotConfigured() {
        assertTrue(AnalyticsFactory.create(RuntimeEnvironment.getApplication()) instanceof FirebaseTracker);
        // An id with an empty url still counts as not configured.
        assertTrue(AnalyticsFactory.create(withMatomo("4", "")) instanceof FirebaseTracker);
    }

    @Test
    public void matomoWhenIdAndUrlAreSetSendsWhatIsTracked() throws Exception {
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // tracker URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/matomo.php", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery());
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();

        AnalyticsTracker tracker = AnalyticsFactory.create(withMatomo("4", "http://127.0.0.1:" + server.getAddress().getPort() + "/matomo.php"));
        assertTrue(tracker instanceof MatomoTracker);
        tracker.trackMagazineIndexClick("Voce", 7, "Sport");

        // The request is handled on the server's own thread, so this waits up to ten seconds. On a
        // timeout the query is null, which becomes "&null&", so the checks fail.
        String query = requests.poll(10, TimeUnit.SECONDS);
        for (String part : new String[]{"action_name=magazine_index_click", "e_c=magazine_index_click", "url=%2Fmagazine_index_click",
                "e_a=click", "dimension10=app", "dimension7=Voce", "dimension6=7", "dimension4=Sport", "idsite=4", "rec=1"}) {
            // Wrapping in ampersands matches whole parameters only, so idsite=4 would not match
            // idsite=40; the query is the failure message.
            assertTrue(query, ("&" + query + "&").contains("&" + part + "&"));
        }
    }
}
