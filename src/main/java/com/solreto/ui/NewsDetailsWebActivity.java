/*
 * Shows one news post after asking the server whether the user may read it. loadNews sends the
 * check, and its answer picks what the ViewFlipper shows: the post's HTML page in the WebView, a
 * purchase fragment, or a notification view with an optional retry or login button. Retry buttons,
 * login results and finished purchases all return to loadNews. The page's JavaScript gets an
 * object named "TextToSpeech" that drives the shared speech engine. When speech ends, fails, or
 * the screen resumes, the page is told through TextToSpeechCallbacks.onEnd().
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.AuthSession;

import analytics.AnalyticsFactory;

import com.solreto.models.ApiError;
import com.solreto.models.News;
import com.solreto.models.NewsPermissionError;
import com.solreto.models.Product;
import com.solreto.network.NewsApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

public class NewsDetailsWebActivity extends AppCompatActivity implements Callback,
        NotificationView.ActionListener,
        PurchaseFragment.PurchaseListener {

    /**
     * Each constant's ordinal is passed to setDisplayedChild, so the order of the constants must
     * match the order of the flipper's children in the layout.
     */
    private enum NewsDetailsState {
        LOADING,
        WEB_VIEW,
        PURCHASE_VIEW,
        NOTIFICATION,
    }

    private WebView webView;
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    /**
     * The one access check in flight. loadNews replaces it and cancels the old one first, and
     * onDestroy cancels it, so only the latest answer reaches the views.
     */
    private Call call;
    /**
     * Read from the "ID" extra, or -1 when the extra is absent. It is used in the check request,
     * the page URL, the share URL, the analytics call and the speech utterance id.
     */
    private int newsId;

    private TextToSpeech textToSpeech;
    private Menu optionsMenu;
    private ActivityResultLauncher loginLauncher;

    /**
     * Uses the generic details title for callers that have only an id and no post title.
     */
    public static Intent newIntent(Context context, int newsId) {
        return newIntentWithTitle(context, newsId, context.getString(R.string.news_details_title));
    }

    public static Intent newIntentWithTitle(Context context, int newsId, String newsTitle) {
        Intent intent = new Intent(context, NewsDetailsWebActivity.class);
        intent.putExtra("ID", newsId);
        intent.putExtra("TITLE", newsTitle);
        return intent;
    }

    public static Intent newIntentForNews(Context context, News news) {
        return newIntentWithTitle(context, news.getId(), news.getTitle());
    }

    /**
     * Cancelling the earlier call makes its onFailure see isCanceled and return, so a stale answer
     * cannot overwrite the loading state set here.
     */
    private void loadNews() {
        if (call != null) {
            call.cancel();
        }
        viewFlipper.setDisplayedChild(NewsDetailsState.LOADING.ordinal());
        call = RestClient.createService(NewsApi.class).checkPost(newsId);
        call.enqueue(this);
    }

    //region Text to speech

    private void runJavascript(String script) {
        if (webView == null) {
            return;
        }
        // The speech engine's listener calls from its own thread; the WebView takes only the UI's.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private void onTtsInit(int status) {
        // The language can only be set once the engine has started.
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.GERMANY);
        }
    }

    //endregion

    private void loadWebPage() {
        // Locale.ENGLISH keeps the digits of %d in ASCII whatever the device locale is. For
        // example, newsId 42 gives host + "/api/v4/posts/42.html?app_key=…&token=…".
        String url = String.format(Locale.ENGLISH,
                getString(R.string.service_host) + "/api/v4/posts/%d.html?app_key=%s&token=%s",
                newsId,
                getString(R.string.app_key),
                AuthSession.getToken(this));
        webView.loadUrl(url);
        viewFlipper.setDisplayedChild(NewsDetailsState.WEB_VIEW.ordinal());
        // Share is made visible only once the page is loaded. optionsMenu stays null until
        // onCreateOptionsMenu has run, which then shows share itself.
        if (optionsMenu != null) {
            MenuItem share = optionsMenu.findItem(R.id.share);
            if (share != null) {
                share.setVisible(true);
            }
        }
    }

    private void shareNews() {
        // The share_news_url resource is formatted with newsId. If it yields an empty string,
        // nothing is shared.
        String url = getString(R.string.share_news_url, newsId);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String subject = getString(R.string.news_details_share_subject);
        String text = getString(R.string.news_details_share_text, url);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.news_details_share)));
    }

    /**
     * The fragment reports back through onPurchaseFinished, which runs the access check again, so
     * a successful purchase leads on to the page.
     */
    private void showPurchase(Product product) {
        PurchaseFragment fragment = PurchaseFragment.newInstance(product);
        fragment.setListener(this);
        // The answer may come after the state is saved; a recreated screen loads again.
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.container_purchase, fragment)
                .commitAllowingStateLoss();
        viewFlipper.setDisplayedChild(NewsDetailsState.PURCHASE_VIEW.ordinal());
    }

    //region Callback

    @Override
    public void onFailure(Call call, Throwable t) {
        // Cancelled calls come from loadNews or onDestroy, and the screen has already moved on, so
        // no offline notice is shown.
        if (call.isCanceled()) {
            return;
        }
        t.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        // Passing this as the listener makes the button call onAction, which runs loadNews again.
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(NewsDetailsState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A 2xx answer opens the page. A 403 shows the purchase offer if the error body names a
        // product, a login prompt if the user is not logged in, and a locked notice otherwise. Any
        // other code shows a server error with the message parsed from the body.
        if (response.isSuccessful()) {
            loadWebPage();
        } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
            NewsPermissionError error = RestClient.parseError(this, response.errorBody(), NewsPermissionError.class);
            if (error != null && error.hasProduct()) {
                showPurchase(error.getProduct());
                // The return skips the flip to NOTIFICATION below, because showPurchase has
                // already shown the purchase view.
                return;
            } else if (!AuthSession.isLoggedIn(this)) {
                notificationView.setTitle(R.string.notification_not_logged_in_title);
                notificationView.setDescription(R.string.notification_not_logged_in_description);
                notificationView.setIcon(R.drawable.ic_notification_lock);
                notificationView.setAction(R.string.notification_not_logged_in_action, this::onLoginRequested);
            } else {
                notificationView.setTitle(R.string.news_details_locked_title);
                notificationView.setDescription(R.string.news_details_locked_description);
                // The user is logged in but no product is offered, so the notice has no button.
                notificationView.setAction(null, null);
                notificationView.setIcon(R.drawable.ic_notification_lock);
            }
            viewFlipper.setDisplayedChild(NewsDetailsState.NOTIFICATION.ordinal());
        } else {
            ApiError error = RestClient.parseError(this, response.errorBody());
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(error.getMessage());
            notificationView.setAction(null, null);
            viewFlipper.setDisplayedChild(NewsDetailsState.NOTIFICATION.ordinal());
        }
    }

    //endregion

    @Override
    public void onPurchaseFinished() {
        // Runs the check again so that access gained by the purchase is seen.
        loadNews();
    }

    @Override
    public void onAction() {
        loadNews();
    }

    @Override
    public void onLoginRequested() {
        Intent intent = LoginActivity.newIntent(this);
        loginLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launcher is registered first in onCreate, before the activity starts, as the
        // activity result API requires. Any result, cancel included, runs the check again.
        loginLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        loadNews();
                    }
                });

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details_web);
        newsId = getIntent().getIntExtra("ID", -1);
        String title = getIntent().getStringExtra("TITLE");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        setTitle(title);

        webView = findViewById(R.id.web_view);

        viewFlipper = findViewById(R.id.view_flipper);

        notificationView = findViewById(R.id.notification_view);

        //region Text to speech

        textToSpeech = new TextToSpeech(this, this::onTtsInit);

        // Page alert() calls are shown as a long Toast. confirm() releases the page script that is
        // waiting on the alert, and returning true tells the WebView not to show its own dialog.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(NewsDetailsWebActivity.this, message, Toast.LENGTH_LONG).show();
                result.confirm();
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's JavaScript can reach only the methods marked @JavascriptInterface, through a
        // global named "TextToSpeech". The WebView calls them on its own background thread, not
        // the UI thread.
        webView.addJavascriptInterface(
                new Object() {

                    @JavascriptInterface
                    public boolean isSupported() {
                        // Always true, so the page can tell the bridge is present before it offers
                        // reading.
                        return true;
                    }

                    @JavascriptInterface
                    public boolean isReading() {
                        return textToSpeech.isSpeaking();
                    }

                    @JavascriptInterface
                    public void speak(String text) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The engine reports progress only for utterances that carry an id. The
                        // newsId string serves as that id, and the fourth argument of speak passes
                        // it. QUEUE_FLUSH drops any speech that is already running.
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(newsId));
                        Bundle bundle = new Bundle();
                        // The same map is also put into the params bundle under the key "HashMap".
                        bundle.putSerializable("HashMap", params);
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle,
                                params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                    }

                    @JavascriptInterface
                    public void cancel() {
                        textToSpeech.stop();
                    }
                },
                "TextToSpeech");
        // Both completion and error send the same onEnd call, so the page resets its reading
        // controls in either case. Nothing is sent on start.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                runJavascript("TextToSpeechCallbacks.onEnd();");
            }

            @Override
            public void onError(String utteranceId) {
                runJavascript("TextToSpeechCallbacks.onEnd();");
            }
        });

        //endregion

        AnalyticsFactory.create(this).trackOnlineView(newsId, title);

        loadNews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_news_details_web, menu);
        optionsMenu = menu;
        // Covers a page that was loaded before the menu existed. In that case loadWebPage found
        // optionsMenu null and could not show share itself.
        menu.findItem(R.id.share).setVisible(viewFlipper.getDisplayedChild() == NewsDetailsState.WEB_VIEW.ordinal());
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a late answer from touching the views of a destroyed activity. shutdown
        // then releases the speech engine.
        if (call != null) {
            call.cancel();
        }
        textToSpeech.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.share) {
            shareNews();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (textToSpeech != null) {
            // Speech stops whenever the screen leaves the foreground.
            textToSpeech.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Speech was stopped in onPause without any engine callback, so on return the page is told
        // reading has ended, to keep its controls in line with the engine.
        runJavascript("TextToSpeechCallbacks.onEnd();");
    }
}
