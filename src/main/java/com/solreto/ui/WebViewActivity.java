/*
 * Hosts a web page in one of two fragment types under a toolbar, configured entirely by intent
 * extras that the static builders write and onCreate reads back. View type 1 switches to AppTheme,
 * and view type 2 hides the toolbar and disables back. Type 1 picks this package's
 * WebViewFragment, whose page titles feed the toolbar, and any other type picks
 * app.screens.WebViewFragment. A deep link whose host matches the configured host and whose path
 * is a poll vote is turned into an internal, locale-tagged URL before loading.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.core.AuthSession;

import com.vocediferrara.R;

import java.util.Objects;

import java.util.regex.Pattern;

public class WebViewActivity extends AppCompatActivity implements WebViewFragment.TitleListener {

    /**
     * Extra keys shared by the builders and onCreate; a missing extra falls back to false or 0
     * there.
     */
    private final static String CLOSE_KEY = "CLOSE";
    private final static String INTERNAL_KEY = "INTERNAL";
    private final static String URL_KEY = "URL";
    private final static String TITLE_KEY  = "TITLE";
    private final static String VIEW_TYPE_KEY = "VIEW_TYPE";
    private final static String TYPE_KEY = "TYPE";
    private final static String CLEAR_COOKIES_KEY = "CLEAR_COOKIES";

    /**
     * Set in onCreate from the view type; when true, onBackPressed does nothing.
     */
    private boolean blockBack = false;

    /**
     * Cookies are kept, internal is off, and view type and type are both 0, so onCreate shows an
     * app.screens.WebViewFragment.
     */
    public static Intent intentForTitleUrl(Context context, String title, String url) {
        return buildIntent(context, title, url, false, false, 0, 0);
    }

    /**
     * Same defaults as intentForTitleUrl but with a chosen view type, e.g. 2 gives a screen with
     * no toolbar and no back.
     */
    public static Intent intentForViewType(Context context, String title, String url, int viewType) {
        return buildIntent(context, title, url, false, false, viewType, 0);
    }

    public static Intent intentForViewAndType(Context context, String title, String url, int viewType, int type) {
        return buildIntent(context, title, url, false, false, viewType, type);
    }

    /**
     * Writes every extra except CLOSE, which only buildIntentWithClose adds; onCreate reads a
     * missing CLOSE as false.
     */
    public static Intent buildIntent(Context context, String title, String url, boolean clearCookies, boolean internal, int viewType, int type) {
        Intent intent = new Intent(context, WebViewActivity.class);

        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(CLEAR_COOKIES_KEY, clearCookies);
        intent.putExtra(INTERNAL_KEY, internal);
        intent.putExtra(VIEW_TYPE_KEY, viewType);
        intent.putExtra(TYPE_KEY, type);

        return intent;
    }

    public static Intent buildIntentWithClose(Context context, String title, String url, boolean clearCookies, boolean internal, int viewType, int type, boolean close) {
        Intent intent = buildIntent(context, title, url, clearCookies, internal, viewType, type);
        intent.putExtra(CLOSE_KEY, close);

        return intent;
    }

    @Override
    public void onPageTitleChanged(String title) {
        // Null titles are ignored, so the title from the intent stays until the page reports one.
        if (getSupportActionBar() != null && title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        if (!blockBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because setTheme has to run before the views are created.
        int viewType = getIntent().getIntExtra(VIEW_TYPE_KEY, 0);
        if (viewType == 1) {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        String title = getIntent().getStringExtra(TITLE_KEY);
        String url = getIntent().getStringExtra(URL_KEY);
        boolean clearCookies = getIntent().getBooleanExtra(CLEAR_COOKIES_KEY, false);
        boolean internal = getIntent().getBooleanExtra(INTERNAL_KEY, false);
        boolean close = getIntent().getBooleanExtra(CLOSE_KEY, false);
        int type = getIntent().getIntExtra(TYPE_KEY, 0);

        // View type 2 shows a screen that cannot be left with the back button
        blockBack = viewType == 2;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up button is drawn as a close icon, and onOptionsItemSelected finishes the activity
        // when it is pressed.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        if (viewType == 2) {
            getSupportActionBar().hide();
        }

        Fragment fragment;
        // Only type 1 uses WebViewFragment, which reports page titles back here; any other value
        // goes to app.screens.WebViewFragment along with the type.
        if (type == 1) {
            WebViewFragment webViewFragment = WebViewFragment.newInstance(url, clearCookies, close);
            webViewFragment.setTitleListener(this);
            fragment = webViewFragment;
        } else {
            // Applies only when the activity was opened with data; the pattern is searched in the
            // whole URI string, so a path such as /poll/events/42/vote on the expected host
            // qualifies, while /poll/events/42/results does not.
            if (getIntent().getData() != null &&
                    isDeepLinkingHost(getIntent().getData()) &&
                    Pattern.compile("/poll/events/[^/]+/vote").matcher(getIntent().getData().toString()).find()
            ) {
                // The deep link replaces the url extra, and internal is forced on for it.
                url = AuthSession.buildUrlWithLocale(this, getIntent().getData().toString(), true);
                internal = true;
            }

            fragment = app.screens.WebViewFragment.newInstance(url, clearCookies, internal, type);
        }

        // replace puts in a fresh fragment each time onCreate runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private boolean isDeepLinkingHost(Uri data) {
        String host = data.getHost();
        String expected = getString(R.string.deep_linking_host);
        String expectedHost = Uri.parse(expected).getHost();
        if (expectedHost != null) {
            expected = expectedHost;
        }
        return host != null && host.equalsIgnoreCase(expected);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
