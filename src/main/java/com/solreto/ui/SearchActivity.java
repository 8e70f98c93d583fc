/*
 * Runs a paged search over all pages, or over one publication when started with a positive
 * PUBLICATION_ID, and shows the results in a grid. The keyboard's search action, a filter change
 * from SearchFilterDialogFragment or a retry all call loadPage(1). That call cancels the pending
 * request, clears the list and records an analytics event, while the endless scroll listener asks
 * for later pages. The sort field and optional date chosen in the dialog go with every request.
 * Retrofit results come back to onResponse or onFailure, which switch between the loading, results
 * and notification screens.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsFactory;

import app.adapters.OnItemClickListener;
import app.adapters.SearchAdapter;

import com.solreto.models.SearchResult;
import com.solreto.models.SearchResults;
import com.solreto.network.RestClient;
import com.solreto.network.SearchApi;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import app.listeners.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity implements OnItemClickListener, TextView.OnEditorActionListener,
        Callback<SearchResults>, View.OnClickListener, SearchFilterDialogFragment.FilterChangeListener {
    /**
     * A null Date named for readability: when dateFilter holds it there is no date restriction,
     * and requests send null for the date.
     */
    private final static Date noDate = null;

    private NotificationView notificationView;
    private ViewFlipper viewFlipper;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    private EndlessScrollListener scrollListener;
    private EditText searchField;
    private View filterButton;
    private String query;
    private String title;
    /**
     * The default sort; together with noDate it marks the unfiltered state that dims the filter
     * button.
     */
    private String sortField = "published_at";
    private Date dateFilter = noDate;
    private Call<SearchResults> call;
    /**
     * Read from the intent with -1 as the default; only a value above zero selects publication
     * search and publication analytics.
     */
    private int publicationId;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    public static Intent createPublicationIntent(Context context, String title, int publicationId) {
        final Intent intent = createIntent(context);
        intent.putExtra("TITLE", title);
        intent.putExtra("PUBLICATION_ID", publicationId);

        return intent;
    }

    /**
     * Writes a four-digit year, two-digit month and two-digit day joined by hyphens, with a fixed
     * English locale so the output doesn't follow the device locale.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return formatter.format(date);
    }

    private void retryConnection() {
        loadPage(1);
    }

    private void retryServerError() {
        loadPage(1);
    }

    /**
     * The query is read from the field again on every page, so a later page uses whatever text the
     * field holds at that moment.
     */
    private void loadPage(int page) {

        query = searchField.getText().toString();

        if (page == 1) {
            // A new search drops the answer still due for the old one.
            if (call != null) call.cancel();
            adapter.clearItems();
            scrollListener.reset();

            // Analytics fire on every page-1 load, before the empty-query check, so an empty
            // submit is still tracked.
            if (publicationId > 0)
                AnalyticsFactory.create(this).trackPublicationSearch(publicationId, query);
            else
                AnalyticsFactory.create(this).trackKioskSearch(query);
        }

        // An empty query stops after the reset: the list is cleared, the displayed screen stays as
        // it was, and no request is sent.
        if (query.isEmpty())
            return;

        if (adapter.getItemCount() == 0)
            viewFlipper.setDisplayedChild(SearchState.LOADING.ordinal());

        SearchApi service = RestClient.createService(SearchApi.class);
        // Sort order is always descending, and the date is sent as null when no filter is set.
        if (publicationId > 0)
            call = service.searchPublicationPages(publicationId, page, query, sortField, "desc", dateFilter != null ? formatDate(dateFilter) : null);
        else
            call = service.searchPages(page, query, sortField, "desc", dateFilter != null ? formatDate(dateFilter) : null);

        call.enqueue(this);
    }

    private void showFilterDialog() {
        SearchFilterDialogFragment dialogFragment = SearchFilterDialogFragment.newInstance(sortField, dateFilter);
        dialogFragment.show(getSupportFragmentManager(), "search_filter");
    }

    private void adjustSoftInputMode() {
        Window window = getWindow();

        // Asks for the keyboard to be shown whenever the window gains focus, so the screen opens
        // ready for typing.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onFailure(@NonNull Call<SearchResults> call, Throwable throwable) {
        // Calls cancelled by a new search or by onDestroy report here and are ignored, leaving the
        // current screen untouched.
        if (call.isCanceled()) return;
        throwable.printStackTrace();
        viewFlipper.setDisplayedChild(SearchState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_offline);
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this::retryConnection);
    }

    @Override
    public void onResponse(@NonNull Call<SearchResults> call, Response<SearchResults> response) {
        if (response.isSuccessful()) {
            // requireNonNull throws if a successful response has no body; results are appended, so
            // the empty notice appears only when the whole list is empty.
            adapter.addItems(Objects.requireNonNull(response.body()).getResults());

            if (adapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(SearchState.MAIN.ordinal());
            } else {
                viewFlipper.setDisplayedChild(SearchState.NOTIFICATION.ordinal());

                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                notificationView.setTitle(R.string.search_empty_title);
                notificationView.setDescription(R.string.search_empty_description);
                notificationView.setAction(null, null);
            }
        } else {
            viewFlipper.setDisplayedChild(SearchState.NOTIFICATION.ordinal());
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this::retryServerError);
        }
    }

    @Override
    public void onFilterChanged(DialogFragment fragment) {
        SearchFilterDialogFragment dialogFragment = (SearchFilterDialogFragment) fragment;
        dateFilter = dialogFragment.selectedDate();
        sortField = dialogFragment.selectedOrderBy();

        // The button is dimmed only when both defaults hold, sorting by published_at with no date;
        // published_at with a date, or any other sort, restores full opacity.
        if (sortField.equals("published_at") && dateFilter == noDate)
            filterButton.setAlpha(0.5f);
        else
            filterButton.setAlpha(1);

        // query stays null until loadPage first runs, so changing filters before any search only
        // updates the button.
        if (query != null && !query.isEmpty())
            loadPage(1);
    }

    @Override
    public void onItemClick(View view, Object item) {
        // Clicks do nothing without a non-empty query; the item is cast to SearchResult without a
        // type check, and the query is passed on with its id.
        if (item != null && query != null && !query.isEmpty()) {
            final SearchResult result = (SearchResult) item;
            final Intent intent = PrepareMagazineActivity.newIntentWithSearch(this, result.getId(), query);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has finished the activity and gives the close a fade; the home
        // button reaches here too.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_search_filter) {
            showFilterDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        publicationId = getIntent().getIntExtra("PUBLICATION_ID", -1);
        title = getIntent().getStringExtra("TITLE");
        // Without a TITLE extra the app name goes into the search hint.
        if (title == null) title = getString(R.string.app_name);

        notificationView = findViewById(R.id.notification_view);
        viewFlipper = findViewById(R.id.view_flipper);
        searchField = findViewById(R.id.edit_text_search);
        recyclerView = findViewById(R.id.recycler_view);
        filterButton = findViewById(R.id.button_search_filter);
        filterButton.setOnClickListener(this);

        setSupportActionBar(findViewById(R.id.search_toolbar));
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchField.setOnEditorActionListener(this);
        searchField.setHint(String.format(getString(R.string.search_hint), title));

        adapter = new SearchAdapter();
        adapter.setClickListener(this);

        GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(this, getResources().getDimensionPixelSize(R.dimen.search_width));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadPage(page + 1);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Starts on the notification screen asking for a term, with no action set; no request is
        // made until the user searches.
        viewFlipper.setDisplayedChild(SearchState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
        notificationView.setTitle(R.string.search_enter_term_title);
        notificationView.setDescription(R.string.search_enter_term_description);

        adjustSoftInputMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (call != null) call.cancel();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the keyboard's search action is consumed: it hides the keyboard and loads from page
        // 1, while other actions return false for default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            loadPage(1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so it gets the same fade transition.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ordinals serve as ViewFlipper child indices and must follow the order of the children in the
     * layout.
     */
    private enum SearchState {LOADING, MAIN, NOTIFICATION;}
}
