/*
 * Decides at launch whether a session token exists. With one, it opens the main screen at once;
 * without one, it shows a loading page and requests a token from AuthApi. The activity is its own
 * Retrofit callback: a successful response saves the token and opens the main screen, an
 * unsuccessful one shows a server-error notification, and a network failure shows an offline
 * notification. The notification's action button calls onAction, which starts the request again.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AuthSession;

import com.solreto.models.AuthToken;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.util.Objects;

public class SplashActivity extends AppCompatActivity implements Callback, NotificationView.ActionListener {

    /**
     * The ordinals serve as child indexes of the state flipper, so LOADING must be its first child
     * and NOTIFICATION its second.
     */
    private enum SplashState {
        LOADING, NOTIFICATION
    }

    private Call loadCall;
    private ViewFlipper stateFlipper;
    private NotificationView notificationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and views are set up only in this branch; the other branch finishes the
        // activity before any of them are needed.
        if (AuthSession.getToken(this) == null) {
            setContentView(R.layout.activity_splash);

            stateFlipper = findViewById(R.id.view_flipper);
            notificationView = findViewById(R.id.notification_view);

            loadSession();
        } else {
            openMain();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Canceling routes the pending call to onFailure, which returns early for canceled calls.
        if (loadCall != null) {
            loadCall.cancel();
        }
    }

    @Override
    public void onAction() {
        loadSession();
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            AuthToken authToken = (AuthToken) response.body();
            // requireNonNull throws if a successful response has no body.
            AuthSession.saveAuthToken(this, Objects.requireNonNull(authToken));

            openMain();
        } else {
            initErrorView();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        if (call.isCanceled()) return;
        t.printStackTrace();

        initOfflineView();
    }

    private void initOfflineView() {
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        stateFlipper.setDisplayedChild(SplashState.NOTIFICATION.ordinal());
    }

    private void initErrorView() {
        notificationView.setTitle(R.string.notification_server_error_title);
        notificationView.setDescription(R.string.notification_server_error_description);
        notificationView.setAction(R.string.notification_server_error_action, this);
        notificationView.setIcon(R.drawable.ic_notification_server_error);
        stateFlipper.setDisplayedChild(SplashState.NOTIFICATION.ordinal());
    }

    private void loadSession() {
        // A retry cancels the earlier call first, so only one request's result reaches the
        // callbacks.
        if (loadCall != null) {
            loadCall.cancel();
        }
        stateFlipper.setDisplayedChild(SplashState.LOADING.ordinal());

        AuthApi service = RestClient.createService(AuthApi.class);
        loadCall = service.requestAuthToken();
        loadCall.enqueue(this);
    }

    private void openMain() {
        startActivity(MainActivity.createIntent(this));
        // Finishing removes the splash from the back stack.
        finish();
    }

}
