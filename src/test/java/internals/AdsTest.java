/*
 * Tests the ad helpers one at a time: when a click tracker counts as ready and where its clicks
 * go, the elapsed-time arithmetic of the event forwarder, and the settings callback, which hands
 * each response to a store and also updates shared runtime state. Anonymous delegates and trackers
 * record what they receive into local lists or arrays, and the assertions read those back.
 */
package internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.ads.AdEventHost;
import app.ads.AdsRuntime;
import app.ads.ClickTracker;
import app.ads.SettingsCallback;

import com.google.android.gms.internal.ads.mh0;
import com.google.android.gms.internal.ads.tw2;
import com.google.android.gms.internal.ads.zzcaq;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void clickTrackerIsReadyWhenDisabledOrMarked() {
        // With neither a delegate nor a fallback config, the tracker is ready at once.
        assertTrue(new ClickTracker(RuntimeEnvironment.getApplication(), null, null).isReadyToShow());

        List<String> clicks = new ArrayList<>();
        // Its settings come back with r set to true; with this delegate the tracker is not ready
        // until markReady is called.
        mh0 delegate = new mh0() {
            @Override
            public Settings zza() {
                Settings settings = new Settings();
                settings.r = true;
                return settings;
            }

            @Override
            public void a(String url, Map<String, String> params, int source) {
                clicks.add(url);
            }
        };
        ClickTracker tracker = new ClickTracker(RuntimeEnvironment.getApplication(), delegate, null);
        assertFalse(tracker.isReadyToShow());
        tracker.markReady();
        assertTrue(tracker.isReadyToShow());
        // A null url reaches the delegate as an empty string.
        tracker.reportClick(null);
        assertEquals(List.of(""), clicks);
    }

    /** Without a delegate, an enabled fallback config pings each template with the click's url. */
    @Test
    public void clickTrackerPingsTheFallbackTemplates() throws Exception {
        List<String> pinged = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the template.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query keeps the percent-encoding, so the assertion sees exactly what the
            // tracker sent.
            pinged.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // The tracker replaces the {NAVIGATION_URL} placeholder with the encoded click url.
            String template = "http://127.0.0.1:" + server.getAddress().getPort() + "/click?to={NAVIGATION_URL}";
            ClickTracker tracker = new ClickTracker(RuntimeEnvironment.getApplication(), null, new zzcaq(true, List.of(template)));
            assertFalse(tracker.isReadyToShow());
            tracker.reportClick("https://example.org/a b");
            // The ping is sent off the test thread, so the test polls until it arrives.
            Wait.until(() -> pinged.size() == 1);
            // Reserved characters are percent-encoded, and the space becomes %20 rather than a
            // plus sign.
            assertEquals("to=https%3A%2F%2Fexample.org%2Fa%20b", pinged.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void forwarderGivesElapsedTime() {
        // Slot 0 takes the two-argument callback and slot 1 the one with info.
        long[] elapsed = new long[2];
        AdEventHost host = new AdEventHost(new AdEventHost.Tracker() {
            @Override
            public void trackEvent(int eventType, long elapsedMillis) {
                elapsed[0] = elapsedMillis;
            }

            @Override
            public void trackEvent(int eventType, long elapsedMillis, String info) {
                elapsed[1] = elapsedMillis;
            }
        });
        // Start is set 250 ms back, so each reported elapsed time must be at least 250; the 5000
        // ceiling allows for a slow run.
        long start = System.currentTimeMillis() - 250;
        // Both slots start at zero and must end at 250 or more, so between them these two calls
        // must reach both overloads.
        host.createEventListener().a(3, start, "info");
        host.createEventListener().b(3, start);
        assertTrue(elapsed[1] >= 250 && elapsed[1] < 5000);
        assertTrue(elapsed[0] >= 250 && elapsed[0] < 5000);
    }

    @Test
    public void settingsCallbackStoresWhatItGot() throws Exception {
        List<String> stored = new ArrayList<>();
        SettingsCallback callback = new SettingsCallback(stored::add, new tw2());
        // A successful answer: its appSettingsJson string ends up in the app settings of the
        // shared state.
        callback.a(new JSONObject("{\"isSuccessful\":true,\"appSettingsJson\":\"{\\\"ads\\\":1}\"}"));
        assertEquals("{\"ads\":1}", AdsRuntime.getSharedState().getAppSettings().getAppSettingsJson());

        // An empty object leaves the settings as they were, yet it still reaches the store,
        // recorded with isSuccessful false.
        callback.a(new JSONObject("{}"));
        assertEquals("{\"ads\":1}", AdsRuntime.getSharedState().getAppSettings().getAppSettingsJson());
        assertEquals(2, stored.size());
        assertTrue(new JSONObject(stored.get(0)).getBoolean("isSuccessful"));
        assertFalse(new JSONObject(stored.get(1)).getBoolean("isSuccessful"));
    }
}
