/*
 * Shows a grid of a publication's magazine issues for one year and month, loaded from the server,
 * with an optional text search. onCreate reads the publication, year and month from the intent
 * built by newIntent, wires the views and starts loadIssues. Search actions set or clear query and
 * reload. Each load cancels the previous call, shows the loading page and enqueues a new request.
 * Its callbacks either fill the adapter or show a notification page, some of which offer a retry.
 * Tapping an issue opens it for viewing, and a long press opens its details.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Magazine;
import com.solreto.models.Publication;
import com.solreto.network.MagazineApi;
import com.solreto.network.RestClient;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import app.adapters.MagazineAdapter;
import app.adapters.OnItemClickListener;
import app.adapters.OnItemLongClickListener;

import java.util.Objects;

import java.util.ArrayList;

public class ArchiveActivity extends AppCompatActivity
        implements Callback<ArrayList<Magazine>>, NotificationView.ActionListener,
        OnItemClickListener, OnItemLongClickListener {

    //region  Embedded classes
    private enum ViewState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    /**
     * The ordinals index the children of searchSwitcher: MAIN is child 0 and SEARCH is child 1.
     */
    private enum SearchMode {
        MAIN,
        SEARCH
    }
    //endregion

    //region Private members
    Publication publication;
    /**
     * This is the zero-based month as received in the intent; loadIssues sends month + 1, so 0
     * goes out as 1. Both month and year are -1 when their extra is missing.
     */
    int month;
    int year;
    /**
     * Search text sent with each load. It is null before any search and again after closeSearch.
     */
    String query;
    /**
     * The one request in flight, kept so that a newer load or onDestroy can cancel it.
     */
    private Call activeCall;
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private ViewSwitcher searchSwitcher;
    private RecyclerView recyclerView;
    private MagazineAdapter adapter;
    private Toolbar searchToolbar;
    private EditText searchField;
    //endregion

    //region Constructors
    public static Intent newIntent(Context context, Publication publication, int year, int month) {
        Intent intent = new Intent(context, ArchiveActivity.class);
        intent.putExtra("PUBLICATION", publication);
        intent.putExtra("YEAR", year);
        intent.putExtra("MONTH", month);
        return intent;
    }
    //endregion

    //region Action handlers
    private void hideKeyboard() {
        // Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    /**
     * Leaving search drops the query and reloads, so the list is fetched again with a null query.
     */
    private void closeSearch(View view) {
        searchSwitcher.setDisplayedChild(SearchMode.MAIN.ordinal());
        hideKeyboard();
        query = null;
        loadIssues();
    }

    /**
     * Runs the search only for the Done action. Returning false leaves the event to the field's
     * default handling.
     */
    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            query = searchField.getText().toString();
            loadIssues();
            hideKeyboard();
        }
        return false;
    }

    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
        // Each key press arrives as a down event and an up event. Reacting to the down event only
        // keeps one Enter press from loading twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            query = searchField.getText().toString();
            loadIssues();
            hideKeyboard();
        }
        return false;
    }
    //endregion

    //region Private members
    @SuppressWarnings("WeakerAccess")
    private void loadIssues() {
        // Cancel any existing call
        if (activeCall != null) {
            // A cancelled call reaches onFailure, which returns early, so a late result from an
            // old search cannot replace the new one.
            activeCall.cancel();
        }

        // Prepare REST call
        viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        MagazineApi api = RestClient.createService(MagazineApi.class);
        // month is zero-based here, hence the + 1. query may be null.
        activeCall = api.getArchive(publication.getId(), year, month + 1, query);
        activeCall.enqueue(this);
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(searchField, 0);
        }
    }
    //endregion

    //region Callback
    @Override
    public void onFailure(Call<ArrayList<Magazine>> call, Throwable t) {
        // Ignore cancelled calls
        if (call.isCanceled())
            return;

        // A network failure shows the offline page. Its action calls onAction, which retries
        // loadIssues.
        t.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(Call<ArrayList<Magazine>> call, Response<ArrayList<Magazine>> response) {
        if (response.isSuccessful()) {
            adapter.setItems(response.body());
            // A successful but empty list shows the empty page with no action, so that page offers
            // no retry.
            if (adapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            } else {
                notificationView.setTitle(R.string.publication_empty_title);
                notificationView.setDescription(R.string.publication_empty_description);
                notificationView.setAction(null, null);
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
            }
        } else {
            // A non-successful response shows the server error page, again with a retry action.
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        }
    }
    //endregion

    //region Interface: ActionListener
    @Override
    public void onAction() {
        loadIssues();
    }
    //endregion

    //region Interface: OnItemLongClickListener
    @Override
    public void onItemLongClick(View view, Object item) {
        if (!(item instanceof Magazine))
            return;

        // Show details for this magazine
        Magazine magazine = (Magazine) item;
        startActivity(MagazineDetailsActivity.newIntent(this, magazine));
    }
    //endregion

    //region Interface: OnItemClickListener
    @Override
    public void onItemClick(View view, Object item) {
        if (!(item instanceof Magazine))
            return;

        // Show this magazine is the viewer
        Magazine magazine = (Magazine) item;
        startActivity(PrepareMagazineActivity.newIntent(this, magazine.getId()));
    }
    //endregion

    //region Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load state
        setContentView(R.layout.activity_archive);
        // The -1 defaults are not checked and go to the server as they are.
        year = getIntent().getIntExtra("YEAR", -1);
        month = getIntent().getIntExtra("MONTH", -1);
        // publication is used below without a null check, so the intent must carry it; newIntent
        // always puts it.
        publication = (Publication) getIntent().getSerializableExtra("PUBLICATION");

        // Configure main toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(publication.getName());

        // Configure search toolbar
        searchToolbar = findViewById(R.id.toolbar_search);
        searchToolbar.setNavigationOnClickListener(this::closeSearch);
        viewFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);
        searchSwitcher = findViewById(R.id.view_switcher_toolbar);
        searchField = findViewById(R.id.edit_text_search);
        recyclerView = findViewById(R.id.recycler_view);

        // Prepare search field
        searchField.setHint(String.format(getString(R.string.search_hint), publication.getName()));
        searchField.setOnEditorActionListener(this::onSearchAction);
        searchField.setOnKeyListener(this::onSearchKey);

        // Prepare adapter
        adapter = new MagazineAdapter(false);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);

        // Prepare recycler view
        GridAutoFitLayoutManager manager = new GridAutoFitLayoutManager(this, getResources().getDimensionPixelSize(R.dimen.magazine_width));
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Start fetching contents
        loadIssues();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu
        getMenuInflater().inflate(R.menu.menu_archive, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any existing call
        if (activeCall != null) {
            // Cancelling here keeps a pending response from updating views of a destroyed
            // activity, because cancelled calls return early in onFailure.
            activeCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu actions
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.search) {
            // Opening search shows the search toolbar with an emptied field and the keyboard. The
            // current query and list stay until a search is submitted.
            searchSwitcher.setDisplayedChild(SearchMode.SEARCH.ordinal());
            searchField.requestFocus();
            searchField.setText("");
            showKeyboard();
        }
        // The search item also falls through to the superclass handling, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
