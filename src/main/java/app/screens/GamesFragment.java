/*
 * Shows a games web page inside a child WebViewFragment, first fetching the page URL from the
 * games service when none was passed in. A ViewFlipper switches between a loading view, the page
 * and a notification, indexed by the DisplayState ordinals. The fragment is its own Retrofit
 * callback: a successful reply stores a signed URL and runs loadGames again, while a failure or
 * error status shows a notification whose action retries through onAction. onPause and the exit
 * animation set an expiry time, and onResume and the enter animation check it to decide whether to
 * rebuild the page.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.models.Games;
import com.solreto.network.GameApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import analytics.AnalyticsFactory;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;
import app.core.AuthSession;

import java.util.Objects;

import java.util.Calendar;
import java.util.Date;

public class GamesFragment extends Fragment implements Callback, NotificationView.ActionListener {

    /**
     * Starts at the epoch, which is always before now, so the first reloadIfExpired (from the
     * first onResume) loads the games.
     */
    private Date expiry = new Date(0);

    /**
     * Latest games request, kept so onDestroy can cancel it.
     */
    private Call call;
    /**
     * Null until set from the arguments in onViewCreated or from a successful reply; once set,
     * loadGames shows the page without a network call.
     */
    private String url;

    private NotificationView notificationView;
    private ViewFlipper viewFlipper;

    /**
     * setDisplayedChild takes the ordinal as the child index, so the constant order matters:
     * LOADING is 0, MAIN is 1, NOTIFICATION is 2.
     */
    private enum DisplayState {
        LOADING, MAIN, NOTIFICATION
    }

    /**
     * Passes toolbar menu clicks on to the activity's options handling and always reports the
     * click as handled.
     */
    private boolean onToolbarItemSelected(MenuItem menuItem) {
        requireActivity().onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * With a known URL the page is shown directly; otherwise the URL is fetched first, and
     * onResponse calls back here once it is set.
     */
    private void loadGames() {
        if (url != null) {
            showGames(url);
        } else {
            viewFlipper.setDisplayedChild(DisplayState.LOADING.ordinal());
            call = RestClient.createService(GameApi.class).getGames();
            call.enqueue(this);
        }
    }

    /**
     * Arguments are set only for a non-null URL; without them onViewCreated leaves url null and
     * the fragment fetches it.
     */
    public static GamesFragment newInstance(@Nullable String url) {
        GamesFragment gamesFragment = new GamesFragment();

        if (url != null) {
            Bundle arguments = new Bundle();
            arguments.putString("URL", url);
            gamesFragment.setArguments(arguments);
        }

        return gamesFragment;
    }

    /**
     * A future expiry means the screen came back within ten minutes: no reload, and expiry is
     * reset to the epoch, so the next check without a pause in between reloads. Example: pause at
     * minute 0 sets expiry to minute 10; resuming at minute 5 skips the reload, resuming at minute
     * 15 calls loadGames.
     */
    private void reloadIfExpired() {
        if (expiry.after(new Date())) {
            expiry = new Date(0);
        } else {
            loadGames();
        }
    }

    private void updateExpiry() {
        long milliseconds = Calendar.getInstance().getTimeInMillis();

        // 10 * 60 * 1000 = 600,000 ms, ten minutes from now.
        expiry = new Date(milliseconds + (10 * 60 * 1000));
    }

    private void showGames(String url) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Objects.requireNonNull(fragmentManager);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each call replaces the container's content with a new WebViewFragment, so a reload after
        // expiry rebuilds the page from the URL.
        fragmentTransaction.replace(R.id.container_games, WebViewFragment.newInstance(url, false, true));

        // The answer may come after the state is saved; a recreated screen loads again.
        fragmentTransaction.commitAllowingStateLoss();

        viewFlipper.setDisplayedChild(DisplayState.MAIN.ordinal());
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull Throwable t) {
        // onDestroy's cancel lands here; returning early keeps a destroyed fragment from touching
        // its views.
        if (call.isCanceled()) {
            return;
        }

        t.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        // The retry action calls onAction; url is still null, so loadGames fetches again.
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(DisplayState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        if (response.isSuccessful()) {
            // Throws if the call succeeded but the body is null; storing the signed URL makes the
            // next loadGames show the page without fetching again (a handed-in URL comes signed).
            url = AuthSession.buildUrl(getContext(), Objects.requireNonNull((Games) response.body()).getUrl());
            loadGames();
        } else {
            // A non-success status shows the server-error notification; its action also retries
            // through onAction.
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(DisplayState.NOTIFICATION.ordinal());
        }
    }

    // Click retry get games service
    @Override
    public void onAction() {
        loadGames();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            // Entering checks expiry only when isResumed() is true; leaving starts the ten-minute
            // window, as onPause does.
            if (isResumed()) {
                reloadIfExpired();
            }
        } else {
            updateExpiry();
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_games, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        updateExpiry();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume comes after onViewCreated, so the views and any handed-in URL are
        // already in place when this loads.
        reloadIfExpired();
        AnalyticsFactory.create(requireContext()).trackGames();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setLogo(R.drawable.ic_logo_header);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::onToolbarItemSelected);

        viewFlipper = view.findViewById(R.id.view_flipper);
        notificationView = view.findViewById(R.id.notification_view);

        // Reading the URL here, before the first onResume, is what lets loadGames skip the fetch
        // for a handed-in URL.
        if (getArguments() != null && getArguments().containsKey("URL")) {
            url = getArguments().getString("URL");
        }
    }
}
