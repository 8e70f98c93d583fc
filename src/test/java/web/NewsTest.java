/*
 * Robolectric tests that drive the paged news list, the native news detail screen and the web news
 * screen against a local BackendServer. Each test first starts the server, either through
 * Web.start or through Backend.startWith with edited seed data, and stopServer stops it after
 * every test. Loading happens off the test thread, so each test blocks in Wait.until until the
 * ViewFlipper shows the expected child before it asserts anything. Launched screens are read back
 * from the host's shadow queue in launch order, so each click is followed by exactly one read of
 * the next started intent.
 */
package web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solreto.ui.*;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Method;

import app.screens.NewsFragment;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;

/** News tab, news details and web news behind the paywall. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Consumes the next intent from the shadow's queue, so two calls return two successive
     * launches, not the same one twice.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newsTabPagesRefreshesAndOpensPostsByType() throws Exception {
        Web.device();
        // The seed is edited before the server starts. Each copy is a deepCopy of the post at
        // index 2, so changing its id and _age leaves the original untouched.
        server = Backend.startWith(data -> { // 30 posts: a first page of 27, then a second one
            JsonArray posts = data.getAsJsonArray("posts");
            // For i = 0..22 the ids run from 100 to 122 and _age from 10 to 32, so the copies
            // never reuse each other's ids.
            for (int i = 0; i < 23; i++) {
                JsonObject post = posts.get(2).getAsJsonObject().deepCopy();
                post.addProperty("id", 100 + i);
                post.addProperty("_age", 10 + i);
                posts.add(post);
            }
        });
        NewsFragment fragment = new NewsFragment();
        AppCompatActivity host = Web.host(fragment);
        ViewFlipper flipper = host.findViewById(R.id.view_flipper);
        RecyclerView list = host.findViewById(R.id.recycler_view);
        // Child 1 is the loaded list, and 27 rows is the size of the first page, so both must hold
        // before the rows are inspected.
        Wait.until(() -> flipper.getDisplayedChild() == 1 && list.getAdapter().getItemCount() == 27);

        // Robolectric does not lay out views by itself. An exact 320 by 20000 pass lets the
        // RecyclerView bind enough rows that findViewHolderForAdapterPosition returns holders for
        // positions 0 through 6.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 20000);
        // the ad row (post 7) holds the ads stand-in; posts 1, 2, 3 open by their type
        ViewGroup adCard = list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.ad_view);
        // Adapter position 6 is the seventh row. Its ad container must hold an AdManagerAdView as
        // its first child.
        assertTrue(adCard.getChildAt(0) instanceof AdManagerAdView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(NewsDetailsActivity.class.getName(), started(host));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The second row is a link post, so its intent goes to WebViewActivity and carries the
        // target address in the URL extra.
        Intent link = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.org/meteo", link.getStringExtra("URL"));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(NewsDetailsWebActivity.class.getName(), started(host));

        // The tall layout puts the end of the list within reach. A 100 pixel scroll is enough to
        // trigger loading of the next page, which brings the count from 27 to 30.
        list.scrollBy(0, 100); // the end of the list loads page 2
        Wait.until(() -> list.getAdapter().getItemCount() == 30);
        // onRefresh is called directly instead of through a swipe. The count falling back to 27
        // shows that the list was replaced by page 1 rather than appended to.
        fragment.onRefresh(); // pull to refresh starts again at page 1
        Wait.until(() -> list.getAdapter().getItemCount() == 27);
    }

    @Test
    public void newsDetailsLoadsPostAndContinuesReadingInTheIssue() throws Exception {
        // Web.start also sets the Android id before the backend listens on port 8765.
        server = Web.start();
        // setup runs create, start, resume and visible; the post with id 1 is requested by the
        // screen itself.
        Activity activity = Robolectric.buildActivity(NewsDetailsActivity.class,
                NewsDetailsActivity.createIntentById(RuntimeEnvironment.getApplication(), 1)).setup().get();
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 1);
        assertEquals("Nevicata su Ferrara", ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
        assertEquals("By Redazione", ((TextView) activity.findViewById(R.id.text_view_author)).getText().toString());

        // getIntExtra defaults to 0 below, so a missing MAGAZINE_ID or INITIAL_PAGE extra fails
        // the assertions rather than passing silently.
        activity.findViewById(R.id.button_continue_reading).performClick();
        Intent issue = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals(102, issue.getIntExtra("MAGAZINE_ID", 0));
        assertEquals(1, issue.getIntExtra("INITIAL_PAGE", 0));
    }

    /**
     * Builds the web news screen for post id and waits for flipper child state, the panel expected
     * for that post and user. It is used with state 3 for a post that asks for a login.
     */
    private static NewsDetailsWebActivity webNews(int id, int state) {
        NewsDetailsWebActivity activity = Robolectric.buildActivity(NewsDetailsWebActivity.class,
                NewsDetailsWebActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get();
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == state);
        return activity;
    }

    @Test
    public void webNewsLoadsPageSharesAndSpeaks() throws Exception {
        server = Web.start();
        // answered before the toolbar's menu is made (the window not yet shown)
        ActivityController<NewsDetailsWebActivity> controller = Robolectric.buildActivity(NewsDetailsWebActivity.class,
                NewsDetailsWebActivity.newIntent(RuntimeEnvironment.getApplication(), 3)).create().start().resume();
        // The flipper reaching child 1 here means the post was answered while the window was not
        // yet visible.
        NewsDetailsWebActivity activity = controller.get();
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 1);
        WebView webView = activity.findViewById(R.id.web_view);
        // No user is logged in during this test, so the loaded address carries token=null next to
        // the app key.
        assertEquals("http://127.0.0.1:8765/api/v4/posts/3.html?app_key=kiosk-local-key&token=null", shadowOf(webView).getLastLoadedUrl());
        // Making the window visible and idling the main looper inflates the toolbar menu. The
        // share check then shows that the answer that arrived earlier still enables the item.
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share).isVisible());

        shadowOf(activity).clickMenuItem(R.id.share);
        // Share goes through a chooser, so the started intent wraps the real share intent in
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.news_details_share_text, "http://127.0.0.1:8765/posts/3"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // the page's text-to-speech bridge speaks and tells the page when it is done
        Object bridge = shadowOf(webView).getJavascriptInterface("TextToSpeech");
        // The bridge is looked up by reflection and made accessible, since the test reaches it
        // only as an Object registered under the name TextToSpeech.
        Method speak = bridge.getClass().getMethod("speak", String.class);
        speak.setAccessible(true);
        speak.invoke(bridge, "Il Palio cambia data");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Il Palio cambia data", tts.getLastSpokenText());
        // the engine calls back on its own thread; the page is told on the UI's
        webView.evaluateJavascript("reading();", null);
        // onDone with utterance id "3" is called from a plain thread, as the engine would call it.
        // The join makes sure it has run before the checks.
        Thread engine = new Thread(() -> tts.getUtteranceProgressListener().onDone("3"));
        engine.start();
        engine.join();
        // The last script is still reading(), so the callback only posted its work to the main
        // looper; the idle that follows runs it.
        assertEquals("reading();", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TextToSpeechCallbacks.onEnd();", shadowOf(webView).getLastEvaluatedJavascript());

        // Tearing the activity down must shut the speech engine down.
        controller.pause().stop().destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void webNewsForSubscribersOffersThePurchase() throws Exception {
        server = Web.start();
        // the answer comes once the user has left
        NewsDetailsWebActivity activity = Robolectric.buildActivity(NewsDetailsWebActivity.class,
                NewsDetailsWebActivity.newIntent(RuntimeEnvironment.getApplication(), 4)).create().start().resume().pause().stop().get();
        // The activity was already stopped, so the PurchaseFragment must be placed in
        // container_purchase after the user left.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_purchase) instanceof PurchaseFragment);
    }

    @Test
    public void webNewsForUsersAsksForLoginAndChecksAgain() throws Exception {
        server = Web.start();
        // Child 3 is the panel shown to a logged-out user for post 5; its action button starts the
        // login flow.
        NewsDetailsWebActivity activity = webNews(5, 3);
        activity.findViewById(R.id.button_action).performClick();
        // The login screen is started for a result, which lets receiveResult answer it below.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The token is stored before the OK result is delivered, so the check that the result
        // triggers finds a logged-in user and loads the page into child 1.
        Web.logIn(activity);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 1);
        assertNotNull(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
