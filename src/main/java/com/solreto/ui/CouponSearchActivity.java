/*
 * Searches coupons by text and shows the server's results page in a web view fragment. Typing more
 * than two characters, or pressing the keyboard's search action, makes performSearch build the
 * request URL and replace the fragment in the container. Shorter text flips back to the
 * notification page prepared in onCreate. The keyboard is kept visible, and both Back and the
 * toolbar close button leave with a fade transition.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import java.util.Objects;

import app.core.AuthSession;
import app.core.LocationHelper;

public class CouponSearchActivity extends androidx.appcompat.app.AppCompatActivity
        implements TextView.OnEditorActionListener, TextWatcher {

    //region Embedded classes
    private enum ViewState {
        LOADING,
        MAIN,
        NOTIFICATION
    }
    //endregion

    //region Private members
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private EditText searchField;
    //endregion

    //region Constructors
    public static Intent newIntent(Context context) {
        return new Intent(context, CouponSearchActivity.class);
    }
    //endregion

    //region Action handling
    private void performSearch() {
        String query = searchField.getText().toString();
        // An empty field sends nothing, and the page currently shown stays as it is.
        if (query.isEmpty())
            return;
        // Uri.encode escapes the query, for example "pizza e birra" becomes "pizza%20e%20birra",
        // so spaces and ampersands cannot break the q parameter.
        String path = "/api/v4/web/coupon_filters.html?q=" + Uri.encode(query);
        String url = getString(R.string.service_host) + path;
        // The host and path first go through AuthSession.buildUrl, and that result is then passed
        // to LocationHelper.appendLocation.
        String searchUrl = LocationHelper.appendLocation(this, AuthSession.buildUrl(this, url));
        showResults(searchUrl);
    }

    private void showResults(String url) {
        // The fragment is replaced without being added to the back stack, so Back leaves the
        // screen instead of stepping through earlier results.
        WebViewFragment fragment = WebViewFragment.newInstance(url, true, false);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
    }

    private void configureSoftInput() {
        // Always show the soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    //endregion

    //region Interface: TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * s is the whole field text. For example, "ab" shows the prompt page, "abc" runs a search, and
     * each further keystroke runs a new one.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole text must be longer than two characters before a search runs.
        if (s.length() > 2)
            performSearch();
        else
            viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    //endregion

    //region Interface: OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Only the search action is handled, and returning true consumes it. Other actions return
        // false and get the default handling.
        if (id == EditorInfo.IME_ACTION_SEARCH) {
            // Hide keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            performSearch();
            return true;
        }
        return false;
    }
    //endregion

    //region Overrides
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade replaces the default exit animation when going back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load layout
        setContentView(R.layout.activity_search_coupons);
        notificationView = findViewById(R.id.notification_view);
        viewFlipper = findViewById(R.id.view_flipper);
        searchField = findViewById(R.id.edit_text_search);

        // Configure main toolbar
        Toolbar toolbar = findViewById(R.id.search_toolbar_coupons);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Configure search field
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        searchField.setHint(String.format(getString(R.string.search_hint), getString(R.string.coupons_title)));

        // Show empty message
        viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
        notificationView.setTitle(R.string.coupon_search_title);
        notificationView.setDescription(R.string.coupon_enter_description);

        // Configure soft input mode
        configureSoftInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The close button goes through onBackPressed, so it leaves with the same fade as the
            // Back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
