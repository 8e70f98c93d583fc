package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.ScannerActivity;
import com.solreto.ui.WebViewActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.AuthSession;
import app.screens.GamesFragment;
import app.screens.HomeFragment;
import app.screens.WebViewFragment;
import backend.BackendServer;
import testsupport.Wait;

/** The web screen and its link routing, the homepage and games tabs, the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static WebViewActivity webScreen(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String next(AppCompatActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() + " " + intent.getStringExtra("URL")
                : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void webScreenPicksItsFragmentByTypeAndRoutesLinks() {
        String url = "http://127.0.0.1:8765/api/v4/web/coupons/1.html";
        WebViewActivity coupons = webScreen(WebViewActivity.buildIntent(context, "Coupon", url, false, false, 0, 1));
        assertTrue(coupons.getSupportFragmentManager().findFragmentById(R.id.content) instanceof com.solreto.ui.WebViewFragment);
        WebView webView = coupons.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        assertEquals(webView.getTitle(), coupons.getSupportActionBar().getTitle().toString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:redazione@example.org"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:redazione@example.org", next(coupons));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0532123456"));
        assertEquals(Intent.ACTION_DIAL + " tel:0532123456", next(coupons));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example.org/?q=44.8,11.6"));
        assertEquals(Intent.ACTION_VIEW + " https://maps.example.org/?q=44.8,11.6", next(coupons));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/magazines/101"));
        Intent issue = shadowOf(coupons).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals(101, issue.getIntExtra("MAGAZINE_ID", 0));
        // other web links open a new web screen with the session parameters
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/offerte"));
        assertTrue(next(coupons).startsWith(WebViewActivity.class.getName() + " https://example.org/offerte?app_key=kiosk-local-key"));

        // any other type: app.screens.WebViewFragment, here internal with the page title (type 3)
        WebViewActivity page = webScreen(WebViewActivity.buildIntent(context, "Pagina", url, false, true, 0, 3));
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WebViewFragment);
        WebView pageView = page.findViewById(R.id.web_view);
        WebViewClient pageClient = shadowOf(pageView).getWebViewClient();
        pageClient.onPageFinished(pageView, url);
        assertEquals(pageView.getTitle(), page.getSupportActionBar().getTitle().toString());
        assertFalse(pageClient.shouldOverrideUrlLoading(pageView, "https://example.org/novita"));
        assertTrue(pageClient.shouldOverrideUrlLoading(pageView, "http://127.0.0.1:8765/articles/1011"));
        assertTrue(next(page).contains("/api/v4/magazine_articles/1011.html"));
        assertTrue(pageClient.shouldOverrideUrlLoading(pageView, "https://example.org/sondaggio?close_window=true"));
        assertTrue(page.isFinishing());
    }

    private static boolean tap(Toolbar toolbar, int id) {
        return toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void homepageToolbarFollowsThePageHistory() {
        AppCompatActivity host = Web.host(HomeFragment.newInstance(context));
        WebView webView = host.findViewById(R.id.web_view);
        String home = context.getString(R.string.homepage_url);
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());
        Toolbar toolbar = host.findViewById(R.id.fragment_home_toolbar);
        Menu menu = toolbar.getMenu();
        assertFalse(menu.findItem(R.id.arrow_back).isEnabled());

        // a followed link: back is enabled, forward is not
        shadowOf(webView).pushEntryToHistory(home);
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8765/pagina");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "http://127.0.0.1:8765/pagina", null);
        assertFalse(menu.findItem(R.id.reload).isEnabled());
        client.onPageFinished(webView, "http://127.0.0.1:8765/pagina");
        assertTrue(menu.findItem(R.id.arrow_back).isEnabled());
        assertFalse(menu.findItem(R.id.arrow_forward).isEnabled());

        assertTrue(tap(toolbar, R.id.arrow_back));
        client.onPageFinished(webView, home);
        assertFalse(menu.findItem(R.id.arrow_back).isEnabled());
        assertTrue(tap(toolbar, R.id.arrow_forward));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        assertTrue(tap(toolbar, R.id.reload));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(tap(toolbar, R.id.share));
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8765/pagina", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8765/altro");
        assertTrue(tap(toolbar, R.id.home));
        assertEquals(home, webView.getUrl());
    }

    private static String gamesUrl(AppCompatActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = host.getSupportFragmentManager().findFragmentById(R.id.container_games);
        return page instanceof WebViewFragment ? page.requireArguments().getString("URL") : null;
    }

    @Test
    public void gamesTabShowsTheSignedUrlOnce() throws Exception {
        server = Web.start();
        // MainActivity hands in the URL it has signed
        String signed = AuthSession.buildUrl(context, "https://example.org/giochi");
        assertEquals(signed, gamesUrl(Web.host(GamesFragment.newInstance(signed))));

        // without one the tab loads it
        AppCompatActivity host = Web.host(GamesFragment.newInstance(null));
        Wait.until(() -> gamesUrl(host) != null);
        assertEquals(signed, gamesUrl(host));
    }

    @Test
    public void gamesTabRetriesAFailedLoad() throws Exception {
        AppCompatActivity host = Web.host(GamesFragment.newInstance(null));
        ViewFlipper flipper = host.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 2);
        server = Web.start();
        host.findViewById(R.id.button_action).performClick();
        Wait.until(() -> gamesUrl(host) != null);
        assertEquals(1, flipper.getDisplayedChild());
    }

    private static BarcodeResult scan(String text) {
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    @Test
    public void scannerOpensScannedLinks() throws Exception {
        server = Web.start();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        shadowOf(scanner).clearNextStartedActivities(); // the camera permission request
        scanner.barcodeResult(scan("qr_url*https://example.org/evento"));
        assertEquals(context.getString(R.string.notification_not_logged_in_description), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        Web.logIn(context);
        scanner.barcodeResult(scan("qr_url*https://example.org/evento"));
        assertEquals(WebViewActivity.class.getName() + " https://example.org/evento", next(scanner));
        assertTrue(scanner.isFinishing());

        ScannerActivity poll = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        shadowOf(poll).clearNextStartedActivities();
        poll.barcodeResult(scan("https://example.org/poll/events/5/vote"));
        Intent vote = shadowOf(poll).getNextStartedActivity();
        assertEquals(AuthSession.buildUrl(context, "https://example.org/poll/events/5/vote"), vote.getStringExtra("URL"));
        assertTrue(vote.getBooleanExtra("INTERNAL", false));
    }
}
