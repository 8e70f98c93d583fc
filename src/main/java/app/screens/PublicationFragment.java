/*
 * Shows one publication's magazines in a paged grid with pull-to-refresh, endless scrolling and
 * loading, list and notification states. The publication and a collection message arrive through
 * the arguments built by newInstance and are read in onViewCreated, so the fragment must be
 * created that way. Pages are fetched by loadMagazines, which cancels any earlier call, and the
 * first page asks for one more item than later pages. A tap opens a magazine for reading and a
 * long press opens its details. The archive footer is wired only when the publication allows it.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solreto.models.Magazine;
import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;
import com.solreto.network.MagazineApi;
import com.solreto.network.RestClient;
import com.solreto.ui.MagazineDetailsActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.StartArchiveActivity;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import app.listeners.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import app.adapters.MagazineAdapter;
import app.adapters.OnItemClickListener;
import app.adapters.OnItemLongClickListener;

import analytics.AnalyticsFactory;

public class PublicationFragment extends Fragment implements Callback, NotificationView.ActionListener, OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, OnItemLongClickListener {

    private enum ViewState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    private ViewFlipper viewFlipper;
    private RecyclerView recyclerView;
    private MagazineAdapter magazineAdapter;
    private NotificationView notificationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessScrollListener scrollListener;

    private Publication publication;
    private Call request;

    /**
     * Both values are stored as Serializable under the keys that onViewCreated reads back.
     * requireArguments there throws if the fragment was built without this method.
     */
    public static PublicationFragment newInstance(Publication publication, PublicationGroup.Collection.Message message) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("PUBLICATION", publication);
        arguments.putSerializable("MESSAGE", message);
        PublicationFragment fragment = new PublicationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_publication, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        publication = (Publication) requireArguments().getSerializable("PUBLICATION");
        PublicationGroup.Collection.Message message = (PublicationGroup.Collection.Message) requireArguments().getSerializable("MESSAGE");

        viewFlipper = view.findViewById(R.id.view_flipper);
        recyclerView = view.findViewById(R.id.recycler_view);
        notificationView = view.findViewById(R.id.notification_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        magazineAdapter = new MagazineAdapter(true);
        magazineAdapter.setMessage(message);
        magazineAdapter.setClickListener(this);
        magazineAdapter.setLongClickListener(this);

        // The footer listener is attached only when the publication has its archive enabled, and
        // it opens the archive screen for this publication.
        if (publication.isArchiveEnabled()) {
            magazineAdapter.setFooterClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(StartArchiveActivity.createIntent(getContext(), publication));
                }
            });
        }

        final GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(getContext(), requireActivity().getResources().getDimensionPixelSize(R.dimen.magazine_width));
        // The message row, the first magazine and the footer take the full width, and every other
        // item takes one column. For example, with a message, five items and a footer,
        // additionalSpan is 1, so positions 0, 1 and 6 span all columns and positions 2 to 5 take
        // one each. With a single item, that item is not widened.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                int additionalSpan = magazineAdapter.hasMessage() ? 1 : 0;
                if ((magazineAdapter.hasMessage() && position == 0)
                        || (magazineAdapter.getItems().size() > 1 && position == additionalSpan)
                        || (magazineAdapter.hasFooter() && position == magazineAdapter.getItems().size() + additionalSpan)) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(magazineAdapter);

        // Loading stops once a page came back short. The first page is expected to hold 22 items
        // and later pages 21. On page 1 with 22 items the threshold is 22, so page 2 loads, but
        // with 15 items nothing more loads. On page 2 the threshold is 42, which 22 + 21 = 43
        // items pass.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                int offset = 0;
                if (page == 1) {
                    offset = 1;
                }
                int itemsPerPage = 21 + offset;

                if (totalItemsCount < itemsPerPage * page) {
                    return;
                }

                loadMagazines(page + 1);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        loadMagazines(1);
    }

    /**
     * The call is cancelled first, so a page-1 reload drops any pending later page before the
     * adapter is cleared.
     */
    private void loadMagazines(int page) {
        if (request != null) {
            request.cancel();
        }

        if (page == 1) {
            magazineAdapter.clearItems();
            scrollListener.reset();
        }

        if (magazineAdapter.getItemCount() == 0) {
            viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        }

        // Page 1 asks for 22 items at offset 0, and later pages ask for 21 at offset 1, matching
        // the sizes that onLoadMore checks.
        int pageSize = page == 1 ? 22 : 21;
        int offset = page == 1 ? 0 : 1;

        request = RestClient.createService(MagazineApi.class).getPublicationMagazines(publication.getId(), page, pageSize, offset);
        request.enqueue(this);
    }

    @Override public void onRefresh() {
        loadMagazines(1);
    }

    /**
     * Cancelled calls are ignored. Any other failure stops the spinner and shows the offline
     * notification with a retry action.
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
     * The raw Call leaves the body untyped, so it is cast to ArrayList<Magazine>. A check of
     * getItemCount after adding chooses between the grid and the empty notification, which has no
     * action. A non-successful reply shows the server-error notification with retry, even when
     * earlier pages are already listed.
     */
    @SuppressWarnings("unchecked")
    @Override public void onResponse(Call call, Response response) {
        swipeRefreshLayout.setRefreshing(false);

        if (response.isSuccessful()) {
            magazineAdapter.addItems((ArrayList<Magazine>) response.body());

            if (magazineAdapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            } else {
                notificationView.setTitle(R.string.publication_empty_title);
                notificationView.setDescription(R.string.publication_empty_description);
                notificationView.setAction(null, null);
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);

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
     * Retry restarts from page 1.
     */
    @Override public void onAction() {
        loadMagazines(1);
    }

    /**
     * Cancelling here stops a late reply from updating views of the destroyed layout.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * publication is set in onViewCreated, which runs before the fragment resumes, so it is
     * available for the analytics event.
     */
    @Override public void onResume() {
        super.onResume();

        // track event
        AnalyticsFactory.create(requireContext()).trackPublication(publication);
    }

    /**
     * Only Magazine items react to a tap. Any other item is ignored, and the tap passes only the
     * magazine's id.
     */
    @Override public void onItemClick(View view, Object item) {
        if (item instanceof Magazine) {
            Magazine magazine = (Magazine) item;
            startActivity(PrepareMagazineActivity.newIntent(getContext(), magazine.getId()));
        }
    }

    /**
     * A long press passes the whole Magazine object to the details screen, not just its id.
     */
    @Override public void onItemLongClick(View view, Object item) {
        if (item instanceof Magazine) {
            Magazine magazine = (Magazine) item;
            startActivity(MagazineDetailsActivity.newIntent(getContext(), magazine));
        }
    }
}
