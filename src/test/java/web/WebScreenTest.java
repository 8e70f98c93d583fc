/*
 * Tests of WebViewActivity, which picks its fragment by type and routes the links of the page,
 * plus the offline fallback of RegisterActivity, deep-link resolution, the HomeFragment toolbar,
 * the GamesFragment tab and the QR ScannerActivity. Robolectric's WebView loads nothing, so the
 * tests call WebViewClient and WebChromeClient callbacks on the shadow themselves and then read
 * back the loaded URL or the started intent. tap and webScreen hold the shared steps for link
 * routing, gamesUrl reads the page the games tab is showing, and scan feeds decoded codes to the
 * scanner. Only some tests start the backend, so the @After hook stops it only when one was
 * started.
 */
package web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.solreto.ui.RegisterActivity;
import com.solreto.ui.ScannerActivity;
import com.solreto.ui.WebViewActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
    /**
     * Null in tests that never start the backend, which is why stopServer checks it.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the link in the page as a tap would; what the screen started, if it did not load it. */
    private static String tap(WebView view, String url) {
        // The assertion requires the client to handle the link itself. The result is then read
        // from the next started intent.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        Intent intent = shadowOf((AppCompatActivity) view.getContext()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() + " " + intent.getExtras()
                : intent.getAction() + " " + intent.getDataString();
    }

    /**
     * Builds the screen, checks which fragment class it chose, and reports the load as finished
     * because Robolectric does not. It then checks that the action bar took the page title.
     */
    private static WebView webScreen(Intent intent, Class<?> fragment) {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(fragment, screen.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
        WebView view = screen.findViewById(R.id.web_view);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertEquals(view.getTitle(), screen.getSupportActionBar().getTitle().toString());
        return view;
    }

    @Test
    public void webScreenPicksItsFragmentByTypeAndRoutesLinks() {
        Web.device();
        String url = "http://127.0.0.1:8765/api/v4/web/coupons/1.html";
        // The last argument, 1, selects com.solreto.ui.WebViewFragment. The qualified name keeps
        // it apart from the imported app.screens.WebViewFragment.
        WebView coupon = webScreen(WebViewActivity.buildIntent(context, "Coupon", url, false, false, 0, 1),
                com.solreto.ui.WebViewFragment.class);
        assertEquals(Intent.ACTION_SENDTO + " mailto:info@example.org", tap(coupon, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_DIAL + " tel:0532123456", tap(coupon, "tel:0532123456"));
        assertEquals(Intent.ACTION_VIEW + " https://maps.example.org/?q=1", tap(coupon, "https://maps.example.org/?q=1"));
        // A magazines link on the backend host becomes PrepareMagazineActivity with MAGAZINE_ID
        // 101, not a page load.
        assertTrue(tap(coupon, "http://127.0.0.1:8765/magazines/101").matches(".*PrepareMagazineActivity .*MAGAZINE_ID=101.*"));
        // An external https link reopens the web screen, with the app key appended to the URL
        // extra.
        assertTrue(tap(coupon, "https://example.org/offerte").contains("URL=https://example.org/offerte?app_key=kiosk-local-key"));
        // a window the page's script opens without a tap on a link has nothing to open
        shadowOf(coupon).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // An UNKNOWN_TYPE hit result means no link was under the touch, so creating the window
        // starts nothing.
        shadowOf(coupon).getWebChromeClient().onCreateWindow(coupon, false, false, null);
        assertNull(shadowOf((AppCompatActivity) coupon.getContext()).getNextStartedActivity());

        // any other type: app.screens.WebViewFragment, here internal and showing the page title
        WebView page = webScreen(WebViewActivity.buildIntent(context, "Pagina", url, false, true, 0, 3), WebViewFragment.class);
        // onPageStarted must make the progress bar visible.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://example.org/novita", null);
        assertEquals(View.VISIBLE, ((AppCompatActivity) page.getContext()).findViewById(R.id.progress_bar).getVisibility());
        // The internal screen returns false for an ordinary link, so the WebView loads it itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/novita"));
        // An articles link on the backend host is rewritten to the API's magazine_articles HTML
        // page for id 1011.
        assertTrue(tap(page, "http://127.0.0.1:8765/articles/1011").contains("/api/v4/magazine_articles/1011.html"));
        // A close_window=true query is handled by finishing the activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/?close_window=true"));
        assertTrue(((AppCompatActivity) page.getContext()).isFinishing());
    }

    /** Without a network the web screen (here Register) shows the offline page that the app's assets hold. */
    @Test
    public void offlineWebScreenShowsThePackedOfflinePage() throws Exception {
        Web.device();
        // With no active network the screen takes the offline branch.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, RegisterActivity.createIntent(context)).setup().get();
        String offline = shadowOf((WebView) register.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(context.getString(R.string.webview_offline_location), offline);
        try (InputStream page = context.getAssets().open(offline.replace("file:///android_asset/", ""))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("No connection"));
        }
    }

    /** A vote link on the deep-link host opens the web screen, which loads it internally with the session and locale. */
    @Test
    public void voteLinkOpensTheWebScreenInternally() {
        Web.device();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + context.getString(R.string.deep_linking_host) + "/poll/events/88/vote"));
        // The manifest's intent filters must route this deep link to WebViewActivity.
        ResolveInfo target = context.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(WebViewActivity.class.getName(), target.activityInfo.name);
        // Making the intent explicit lets buildActivity start the same link that the resolution
        // found.
        link.setClassName(context, target.activityInfo.name);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
        // The fragment must receive INTERNAL as true.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content).requireArguments().getBoolean("INTERNAL"));
        // The expected address is the link passed through buildUrlWithLocale with the flag set to
        // true.
        assertEquals(AuthSession.buildUrlWithLocale(context, link.getDataString(), true),
                shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private static void press(Toolbar toolbar, int id) {
        // performIdentifierAction returns true only when the item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void homepageToolbarFollowsThePageHistory() {
        AppCompatActivity host = Web.host(HomeFragment.newInstance(context));
        WebView view = host.findViewById(R.id.web_view);
        String home = context.getString(R.string.homepage_url), next = "http://127.0.0.1:8765/pagina";
        // The tab loads the homepage_url resource as soon as it is shown.
        assertEquals(home, shadowOf(view).getLastLoadedUrl());
        Toolbar toolbar = host.findViewById(R.id.fragment_home_toolbar);
        Menu menu = toolbar.getMenu();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Two history entries give the WebView a page to go back to.
        shadowOf(view).pushEntryToHistory(home); // a link followed
        shadowOf(view).pushEntryToHistory(next);
        client.onPageStarted(view, next, null);
        // Reload stays disabled while a page is loading.
        assertFalse(menu.findItem(R.id.reload).isEnabled());
        client.onPageFinished(view, next);
        // Once the page has finished, back is enabled because history holds the homepage, and
        // forward is disabled because the current page is the newest.
        assertTrue(menu.findItem(R.id.arrow_back).isEnabled());
        assertFalse(menu.findItem(R.id.arrow_forward).isEnabled());
        press(toolbar, R.id.arrow_back);
        // After going back, the homepage finishing loading disables back again.
        client.onPageFinished(view, home);
        assertFalse(menu.findItem(R.id.arrow_back).isEnabled());
        press(toolbar, R.id.arrow_forward);
        assertEquals(next, view.getUrl());

        press(toolbar, R.id.reload);
        // Each press reaches WebView.reload once.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        press(toolbar, R.id.share);
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the current URL, here the page reached by going forward.
        assertEquals(next, share.getStringExtra(Intent.EXTRA_TEXT));
        press(toolbar, R.id.home);
        // Home loads the homepage again.
        assertEquals(home, view.getUrl());
    }

    private static String gamesUrl(AppCompatActivity host) {
        // Idling first runs pending fragment transactions and posted answers. The result is null
        // while the child in container_games is not a WebViewFragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment games = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Fragment page = games.getChildFragmentManager().findFragmentById(R.id.container_games);
        return page instanceof WebViewFragment ? page.requireArguments().getString("URL") : null;
    }

    @Test
    public void gamesTabShowsTheSignedUrlOnce() throws Exception {
        server = Web.start();
        // The address is signed here the same way the tab itself is expected to sign it.
        String signed = AuthSession.buildUrl(context, "https://example.org/giochi");
        AppCompatActivity shown = Web.host(GamesFragment.newInstance(signed));
        assertEquals(signed, gamesUrl(shown)); // as MainActivity hands it in
        // left and back within ten minutes: no reload, and the rebuilt view shows the page again
        Fragment games = shown.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and reattaching destroys and rebuilds the tab's view. A child count of exactly
        // one shows the page is shown again without being added twice.
        shown.getSupportFragmentManager().beginTransaction().detach(games).commitNow();
        shown.getSupportFragmentManager().beginTransaction().attach(games).commitNow();
        assertEquals(1, ((ViewGroup) shown.findViewById(R.id.container_games)).getChildCount());
        // or loaded by the tab, the answer coming once the user has left
        ActivityController<AppCompatActivity> left = Robolectric.buildActivity(AppCompatActivity.class).setup();
        left.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, GamesFragment.newInstance(null)).commitNow();
        left.pause().stop();
        AppCompatActivity host = left.get();
        Wait.until(() -> gamesUrl(host) != null);
        assertEquals(signed, gamesUrl(host));
    }

    @Test
    public void gamesTabRetriesAFailedLoad() throws Exception {
        // No backend is running yet, so the load fails and the flipper shows child 2.
        AppCompatActivity host = Web.host(GamesFragment.newInstance(null));
        ViewFlipper flipper = host.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 2);
        // With the backend up, the action button retries; success shows child 1 and a
        // WebViewFragment.
        server = Web.start();
        host.findViewById(R.id.button_action).performClick();
        Wait.until(() -> gamesUrl(host) != null);
        assertEquals(1, flipper.getDisplayedChild());
    }

    /** Codes the camera's decoder recognises one after another, as the barcode view hands them on. */
    private static ScannerActivity scan(String... texts) {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        shadowOf(scanner).clearNextStartedActivities(); // the camera permission request
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.scanner_view)).getBarcodeView();
        // resultHandler is the barcode view's private handler. dispatchMessage delivers each
        // decode_succeeded message synchronously, in the order of texts.
        Handler results = ReflectionHelpers.getField(view, "resultHandler");
        for (String text : texts) {
            results.dispatchMessage(Message.obtain(results, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                    new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)));
        }
        return scanner;
    }

    @Test
    public void scannerOpensScannedLinks() throws Exception {
        server = Web.start();
        // When no user is logged in, a code with the qr_url prefix starts nothing and shows the
        // not-logged-in toast instead.
        assertNull(shadowOf(scan("qr_url*https://example.org/evento")).getNextStartedActivity());
        assertEquals(context.getString(R.string.notification_not_logged_in_description), ShadowToast.getTextOfLatestToast());

        Web.logIn(context);
        // Once logged in, the part after the asterisk is opened as the URL extra and the scanner
        // finishes.
        ScannerActivity scanner = scan("qr_url*https://example.org/evento");
        assertEquals("https://example.org/evento", shadowOf(scanner).getNextStartedActivity().getStringExtra("URL"));
        assertTrue(scanner.isFinishing());
        // A vote link opens the signed URL as an internal page.
        Intent vote = shadowOf(scan("https://example.org/poll/events/5/vote")).getNextStartedActivity();
        assertEquals(AuthSession.buildUrl(context, "https://example.org/poll/events/5/vote"), vote.getStringExtra("URL"));
        assertTrue(vote.getBooleanExtra("INTERNAL", false));
        // a code that leads nowhere leaves the scanner reading the next one
        assertNotNull(shadowOf(scan("Buon Natale", "https://example.org/poll/events/5/vote")).getNextStartedActivity());
    }
}
