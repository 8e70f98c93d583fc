/*
 * Fetches the list of publication groups from the REST service and shows one of three views in a
 * flipper: loading, the fetched content, or a notification. The enum's ordinals are used as
 * flipper child indexes, so LOADING, MAIN and NOTIFICATION must stay in the same order as the
 * flipper's children. A load starts when the view is created, on a swipe refresh, from the
 * server-error notification's action, and on connectivity broadcasts while the fragment is
 * resumed. Only one request is kept at a time: starting a new load cancels the previous one. The
 * response decides whether the child area shows a single publication, a list of groups, or a
 * notification.
 */
package com.solreto.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.screens.PublicationFragment;
import app.screens.PublicationGroupsFragment;

import app.core.EventBus;
import app.events.OpenSectionEvent;

import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;
import com.solreto.network.PublicationApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import java.util.ArrayList;

public class KioskFragment extends Fragment implements Callback, NotificationView.ActionListener, SwipeRefreshLayout.OnRefreshListener {
    private enum KioskState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    private NotificationView notificationView;
    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver connectivityReceiver;
    private ViewFlipper flipper;
    
    /**
     * The one in-flight request. It is cancelled when a new load starts and when the view is
     * destroyed.
     */
    private Call request;

    /**
     * Starts empty so the first load shows the loading view. It is replaced by the server's list,
     * which may be null.
     */
    private ArrayList publicationGroups = new ArrayList();

    private void loadPublications() {
        // Cancelling first means a slower, older response cannot overwrite the result of this
        // newer request.
        if (request != null) {
            request.cancel();
        }

        // The loading view appears only when nothing has been loaded yet. For example, after three
        // groups are shown, a swipe refresh keeps MAIN visible while the refresh spinner runs.
        if (publicationGroups == null || publicationGroups.size() == 0) {
            flipper.setDisplayedChild(KioskState.LOADING.ordinal());
        }

        request = RestClient.createService(PublicationApi.class).getPublicationGroups();
        request.enqueue(this);
    }

    @Override
    public void onRefresh() {
        loadPublications();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Requests cancelled by loadPublications or onDestroyView end here and are dropped, so
        // they never change the views.
        if (call.isCanceled()) return;

        t.printStackTrace();

        refreshLayout.setRefreshing(false);
        notificationView.setTitle(R.string.error_no_connection_title);
        notificationView.setDescription(R.string.error_no_connection_description);
        // The offline action opens the downloads section through the event bus instead of
        // retrying.
        notificationView.setAction(R.string.kiosk_no_connection_action, new NotificationView.ActionListener() {
            @Override
            public void onAction() {
                EventBus.post(new OpenSectionEvent(MainActivity.Section.DOWNLOADS));
            }
        });
        notificationView.setIcon(R.drawable.ic_notification_offline);
        flipper.setDisplayedChild(KioskState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(Call call, Response response) {
        refreshLayout.setRefreshing(false);
        KioskState state;

        if (response.isSuccessful()) {
            PublicationGroup.Collection collection = (PublicationGroup.Collection) response.body();
            // A successful response with no body throws a NullPointerException here rather than
            // showing a notification.
            Objects.requireNonNull(collection);
            publicationGroups = collection.getPublicationGroups();

            PublicationGroup.Collection.Message message = collection.getMessage();

            if (publicationGroups == null || publicationGroups.size() == 0) {
                notificationView.setTitle(R.string.publication_empty_title);
                notificationView.setDescription(R.string.publication_empty_description);
                // The empty-list notification gets a null action and listener, unlike the two
                // error notifications.
                notificationView.setAction(null, null);
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                state = KioskState.NOTIFICATION;
            } else {
                FragmentTransaction transaction;
                // Only one group holding exactly one publication opens that publication directly,
                // with swipe refresh off. One group with two publications, or two groups, shows
                // the groups list instead.
                if (publicationGroups.size() == 1 && ((PublicationGroup)publicationGroups.get(0)).getPublications().size() == 1) {
                    refreshLayout.setEnabled(false);

                    Publication publication = (Publication)((PublicationGroup)publicationGroups.get(0)).getPublications().get(0);
                    transaction = getChildFragmentManager().beginTransaction().replace(R.id.content, PublicationFragment.newInstance(publication, message));
                } else {
                    // This turns swipe refresh back on if an earlier single-publication response
                    // had turned it off.
                    refreshLayout.setEnabled(true);

                    transaction = getChildFragmentManager().beginTransaction().replace(R.id.content, PublicationGroupsFragment.newInstance(publicationGroups, message));
                }
                // The answer may come after the state is saved; the next view loads again anyway.
                transaction.commitAllowingStateLoss();

                state = KioskState.MAIN;
            }
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            // This fragment is the action listener, so the button calls onAction, which starts a
            // new load.
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            state = KioskState.NOTIFICATION;
        }

        // Every branch above sets state, so the flipper always ends on MAIN or NOTIFICATION here.
        flipper.setDisplayedChild(state.ordinal());
    }

    @Override
    public void onAction() {
        loadPublications();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kiosk, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer arriving after the view is gone then reaches onFailure as cancelled and is
        // ignored.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unregisters the receiver registered in onResume. Connectivity changes trigger
        // reloads only between onResume and onPause.
        requireActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_logo_header);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toolbar menu clicks are passed to the activity's options handler and always
                // reported as handled.
                requireActivity().onOptionsItemSelected(item);
                return true;
            }
        });

        flipper = view.findViewById(R.id.view_flipper);
        notificationView = view.findViewById(R.id.notification_view);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
        // The receiver is built here, before onResume registers it.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast delivered at registration is skipped, so resuming alone
                // does not reload. Only a later change to a connected or connecting network does.
                if (isInitialStickyBroadcast()) return;

                ConnectivityManager connectivityManager =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    loadPublications();
                }

            }
        };

        loadPublications();
    }
}
