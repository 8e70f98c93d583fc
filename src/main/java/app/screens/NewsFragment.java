/*
 * Shows a paged news feed from a REST service in a staggered grid, with pull-to-refresh, endless
 * scrolling and a ViewFlipper that switches between loading, list and notification states. Every
 * fetch goes through loadNews, which cancels the earlier call before enqueuing a new one, so only
 * the latest request can reach onResponse or onFailure. Those callbacks append items or show an
 * offline, server-error or empty notification, and retry actions restart from page 1. Taps open a
 * native, web view or web-based details screen depending on the news type.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.NewsAdapter;
import app.adapters.OnItemClickListener;
import app.listeners.EndlessScrollListener;

import com.solreto.models.News;
import com.solreto.network.NewsApi;
import com.solreto.network.RestClient;
import com.solreto.ui.NewsDetailsActivity;
import com.solreto.ui.NewsDetailsWebActivity;
import com.solreto.ui.WebViewActivity;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import analytics.AnalyticsFactory;

public class NewsFragment extends Fragment implements Callback, NotificationView.ActionListener, OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Ordinals index ViewFlipper children, so LOADING, MAIN, NOTIFICATION must keep the same order
     * as the children in the layout's flipper.
     */
    private enum ViewState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    private ViewFlipper viewFlipper;
    private RecyclerView recyclerView;
    private NewsAdapter newsAdapter;
    private NotificationView notificationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessScrollListener scrollListener;

    /**
     * Holds the call that is in flight so that a newer load or onDestroyView can cancel it. It is
     * raw-typed, which is why onResponse casts the body.
     */
    private Call request;

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // init common views
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_logo_header);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::onToolbarItemSelected);

        viewFlipper = view.findViewById(R.id.view_flipper);
        recyclerView = view.findViewById(R.id.recycler_view);
        notificationView = view.findViewById(R.id.notification_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // init news view
        newsAdapter = new NewsAdapter();
        newsAdapter.setClickListener(this);

        // Gets the width of the default display in physical pixels. The code below converts it to
        // dp by dividing by the screen density.
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // one column per 300dp of screen width
        int columns = Math.max(1, (int) (dpWidth / 300));
        // For example, 1080 px at density 3 is 360 dp, which gives one column. 2560 px at density
        // 2 is 1280 dp, which gives four columns. Math.max keeps one column on screens narrower
        // than 300 dp.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(newsAdapter);

        // A pool size of 0 for view type 1 means views of that type are never kept for reuse and
        // are created fresh each time.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        recyclerView.setHasFixedSize(false);

        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadNews(page + 1);
            }
        };
        // The listener is added before the first load because loadNews(1) calls
        // scrollListener.reset(), which would throw NullPointerException if the field were still
        // unset.
        recyclerView.addOnScrollListener(scrollListener);

        // load data
        loadNews(1);
    }

    private boolean onToolbarItemSelected(MenuItem item) {
        requireActivity().onOptionsItemSelected(item);
        return true;
    }

    /**
     * A request for page 1 clears the adapter and resets paging, so refresh and retry both start
     * again from an empty list.
     */
    private void loadNews(int page) {
        if (page == 1) {
            newsAdapter.clearItems();
            scrollListener.reset();
        }

        // Cancelling the previous call sends it to onFailure with isCanceled() true, where it
        // returns early, so a stale page is never appended after a newer request.
        if (request != null) {
            request.cancel();
        }

        // show loading progress
        if (newsAdapter.getItemCount() == 0) {
            viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        }

        request = RestClient.createService(NewsApi.class).getPosts(page, 27);
        request.enqueue(this);
    }

    @Override public void onRefresh() {
        loadNews(1);
    }

    /**
     * Cancelled calls are ignored, so they neither stop the refresh spinner nor replace the list.
     * Any other failure shows the offline notification with a retry action.
     */
    @Override public void onFailure(Call call, Throwable t) {
        if (call.isCanceled()) {
            return;
        }

        t.printStackTrace();

        swipeRefreshLayout.setRefreshing(false);

        // show connection error notification
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);

        viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    /**
     * The raw Call leaves the body untyped, so it is cast to ArrayList<News>. A successful reply
     * that leaves the adapter empty shows the empty notification with a null action. A
     * non-successful reply shows the server-error notification with retry, even on a later page.
     */
    @SuppressWarnings("unchecked")
    @Override public void onResponse(Call call, Response response) {
        swipeRefreshLayout.setRefreshing(false);

        if (response.isSuccessful()) {
            newsAdapter.addItems((ArrayList<News>) response.body());

            if (newsAdapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            } else {
                notificationView.setTitle(R.string.news_empty_title);
                notificationView.setDescription(R.string.news_empty_description);
                notificationView.setAction(null, null);
                notificationView.setIcon(R.drawable.ic_notification_news_empty);

                viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
            }
        } else {
            // show server error notification
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);

            viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        }
    }

    /**
     * Retry from either error notification restarts from page 1.
     */
    @Override public void onAction() {
        loadNews(1);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    /**
     * Cancelling here stops a late callback from touching views of the destroyed layout.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (request != null) {
            request.cancel();
        }
    }

    @Override public void onResume() {
        super.onResume();

        // track event
        AnalyticsFactory.create(requireContext()).trackNews();
    }

    /**
     * DEFAULT items open the native details screen with a shared-element transition on the tapped
     * card's image_view, named image. LINK items with a non-null link open the web view on that
     * link. Every other case, including a LINK without a link, opens the web-based details screen.
     */
    @Override public void onItemClick(View view, Object item) {
        if (item instanceof News) {
            News news = (News) item;
            if (news.getType() == News.Type.DEFAULT) {
                startActivity(
                        NewsDetailsActivity.createIntentForNews(getContext(), news),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view.findViewById(R.id.image_view), "image").toBundle());
            } else {
                Intent intent;
                if (news.getType() == News.Type.LINK && news.getLink() != null) {
                    intent = WebViewActivity.intentForViewType(getContext(), news.getTitle(), news.getLink(), 1);
                } else {
                    intent = NewsDetailsWebActivity.newIntentForNews(getContext(), news);
                }
                startActivity(intent);
            }
        }
    }
}
