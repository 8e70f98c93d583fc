/*
 * Shows purchased magazines in a grid, fetched page by page from PurchaseHistoryApi, and switches
 * a ViewFlipper between loading, list and notification screens. onCreate wires the adapter and an
 * endless scroll listener, then calls loadPage(1); scrolling asks for later pages through the same
 * method. Retrofit delivers each page to this activity's onResponse or onFailure, which append the
 * items or show an empty, offline or server-error notice. The error notices offer a retry that
 * restarts from page 1. The latest call is kept so onDestroy can cancel it.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MagazineAdapter;
import app.adapters.OnItemClickListener;

import com.solreto.models.Magazine;
import com.solreto.network.PurchaseHistoryApi;
import com.solreto.network.RestClient;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import app.listeners.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import java.util.ArrayList;

public class PurchasesActivity extends AppCompatActivity implements OnItemClickListener, Callback<ArrayList<Magazine>> {
    private NotificationView notificationView;
    private ViewFlipper viewFlipper;
    private RecyclerView recyclerView;
    private MagazineAdapter adapter;
    private EndlessScrollListener scrollListener;
    /**
     * Only the most recent request is held, and that is the one onDestroy cancels.
     */
    private Call<ArrayList<Magazine>> call;

    public static Intent createIntent(Context context) {
        return new Intent(context, PurchasesActivity.class);
    }

    private void retryConnection() {
        loadPage(1);
    }

    private void retryServerError() {
        loadPage(1);
    }

    /**
     * Page 1 empties the list and resets the scroll listener's paging before fetching, so a retry
     * starts fresh; later pages are added after what is already shown.
     */
    private void loadPage(int page) {
        if (page == 1) {
            adapter.clearItems();
            scrollListener.reset();
        }

        // The loading screen appears only while nothing is listed, so fetching a further page
        // leaves the current grid visible.
        if (adapter.getItemCount() == 0)
            viewFlipper.setDisplayedChild(PurchasesState.LOADING.ordinal());

        PurchaseHistoryApi service = RestClient.createService(PurchaseHistoryApi.class);
        call = service.getPurchases(page);
        call.enqueue(this);
    }

    @Override
    public void onFailure(@NonNull Call<ArrayList<Magazine>> call, Throwable throwable) {
        // A call cancelled in onDestroy still reports here, and returning early keeps it from
        // touching the views of a finished activity.
        if (call.isCanceled()) return;
        throwable.printStackTrace();
        viewFlipper.setDisplayedChild(PurchasesState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_offline);
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this::retryConnection);
    }

    @Override
    public void onResponse(@NonNull Call<ArrayList<Magazine>> call, Response<ArrayList<Magazine>> response) {
        // The page is appended before the count is checked, so the empty notice shows only when
        // the whole list has no items, not just this page.
        if (response.isSuccessful()) {
            adapter.addItems(response.body());

            if (adapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(PurchasesState.MAIN.ordinal());
            } else {
                viewFlipper.setDisplayedChild(PurchasesState.NOTIFICATION.ordinal());

                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                notificationView.setTitle(R.string.purchases_empty_title);
                notificationView.setDescription(R.string.purchases_empty_description);
                // The empty notice gets no action, unlike the error notices, which retry from page
                // 1.
                notificationView.setAction(null, null);
            }
        } else {
            viewFlipper.setDisplayedChild(PurchasesState.NOTIFICATION.ordinal());
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this::retryServerError);
        }

    }

    @Override
    public void onItemClick(View view, Object item) {
        // Only Magazine items open the preparation screen; any other object is ignored.
        if (item instanceof Magazine) {
            Magazine magazine = (Magazine) item;
            Intent intent = PrepareMagazineActivity.newIntent(this, magazine.getId());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchases);

        notificationView = findViewById(R.id.notification_view);
        viewFlipper = findViewById(R.id.view_flipper);
        recyclerView = findViewById(R.id.recycler_view);

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(this, getResources().getDimensionPixelSize(R.dimen.magazine_width));

        adapter = new MagazineAdapter(false);
        adapter.setClickListener(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The listener must exist before loadPage(1) runs below, because page 1 calls reset on it;
        // it loads the page after the one it reports.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadPage(page + 1);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        loadPage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (call != null) call.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen but still hands the item to the superclass, whose return value is
        // used.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ordinals serve as ViewFlipper child indices, so this order must match the order of the
     * children in the layout.
     */
    private enum PurchasesState {LOADING, MAIN, NOTIFICATION}
}
