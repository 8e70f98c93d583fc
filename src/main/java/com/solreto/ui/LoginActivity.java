/*
 * Shows an email and password login screen and signs the user in through the authentication API.
 * onCreate wires each button to onClick, which starts a direct login or opens the subscription
 * dialog, the OAuth web login or the password reset dialog. The subscription and OAuth sections
 * appear only when their resource flag or string allows it. submitLogin flips a ViewFlipper to its
 * loading child and enqueues a request. LoginCallback then saves the returned token and closes the
 * screen, or flips back to the form or to an offline notice. The pending call is kept in a field
 * so onDestroy can cancel it.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.AuthSession;
import app.screens.LoginDialogFragment;
import app.screens.PasswordResetDialog;

import analytics.AnalyticsFactory;

import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.Login;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.google.android.material.snackbar.Snackbar;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.util.Objects;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText emailInput;
    private EditText passwordInput;

    private ViewFlipper flipper;
    /**
     * Pending login request; kept so onDestroy can cancel it, after which the callback's onFailure
     * returns early without touching the views.
     */
    private Call call;
    private NotificationView notificationView;

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * After a successful login the callback reads this extra and opens the magazine preparation
     * screen when it is not 0, so passing 0 behaves like newIntent.
     */
    public static Intent newIntentForMagazine(Context context, int magazineId) {
        var intent = new Intent(context, LoginActivity.class);
        intent.putExtra("magazineId", magazineId);
        return intent;
    }

    /**
     * The login event is tracked on every button press, before the empty-field check, so an
     * attempt with a blank field is still counted.
     */
    private void submitLogin() {
        AnalyticsFactory.create(this).trackLogin();

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Either field empty: no request and no message; the form simply stays as it is.
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }

        // The flipper's children must follow the LoginState order, since the ordinal picks the
        // child: LOADING 0, LOGIN 1, NOTIFICATION 2.
        flipper.setDisplayedChild(LoginState.LOADING.ordinal());

        var api = RestClient.createService(AuthApi.class);
        // The credentials go out wrapped as ApiWrapper(Login); enqueue returns at once and
        // LoginCallback handles the outcome later.
        call = api.createAuthToken(new ApiWrapper(new Login(email, password)));
        call.enqueue(new LoginCallback());
    }

    /**
     * The web screen gets no magazine id, so a login started from newIntentForMagazine does not go
     * on to the magazine along this path.
     */
    private void startOAuthLogin() {
        var oauthIntent = WebViewActivity.buildIntent(this, getString(R.string.login_oauth), getString(R.string.oauth_url), true, true, 0, 2);
        startActivity(oauthIntent);
        finish();
    }

    private void showSubscriptionDialog() {
        new LoginDialogFragment().show(getSupportFragmentManager(), "login_with_subscription");
    }

    private void showPasswordResetDialog() {
        new PasswordResetDialog().show(getSupportFragmentManager(), "password_reset");
    }

    @Override
    public void onClick(View view) {
        // The subscription and OAuth buttons only get this listener when onCreate shows their
        // sections, so those branches can only run then.
        int id = view.getId();
        if (id == R.id.button_login_subscription) {
            showSubscriptionDialog();
        } else if (id == R.id.button_login) {
            submitLogin();
        } else if (id == R.id.button_login_oauth) {
            startOAuthLogin();
        } else if (id == R.id.text_view_password_reset) {
            showPasswordResetDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        // Fails fast if the theme supplies no action bar; setSupportActionBar must come first for
        // this lookup to return the toolbar.
        Objects.requireNonNull(supportActionBar);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_title);

        Button loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        // When the flag is false the subscription layout keeps its layout visibility and its
        // button gets no click listener.
        if (getResources().getBoolean(R.bool.enable_login_with_subscription)) {
            findViewById(R.id.layout_login_subscription).setVisibility(View.VISIBLE);
            Button loginWithSubscriptionViaApiButton = findViewById(R.id.button_login_subscription);
            loginWithSubscriptionViaApiButton.setOnClickListener(this);
        }

        if (!TextUtils.isEmpty(getResources().getString(R.string.login_info))) {
            findViewById(R.id.login_info).setVisibility(View.VISIBLE);
        }

        // The same oauth_url string is the address startOAuthLogin opens, so an empty value hides
        // the entry point entirely.
        if (!TextUtils.isEmpty(getResources().getString(R.string.oauth_url))) {
            findViewById(R.id.layout_login_oauth).setVisibility(View.VISIBLE);
            Button loginOAuthButton = findViewById(R.id.button_login_oauth);
            loginOAuthButton.setOnClickListener(this);
        }

        emailInput = findViewById(R.id.edit_text_email);
        passwordInput = findViewById(R.id.edit_text_password);

        flipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);

        View resetPasswordButton = findViewById(R.id.text_view_password_reset);
        resetPasswordButton.setOnClickListener(this);

        // Start on the form child rather than whichever child the layout shows first.
        flipper.setDisplayedChild(LoginState.LOGIN.ordinal());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a late response from updating a destroyed activity; Retrofit reports a
        // cancelled call through onFailure, which returns early.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, but the result of the superclass call is still returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class so it can reach the flipper, views and intent; Callback is used raw, hence the
     * cast on the response body.
     */
    private class LoginCallback implements Callback {

        private void showLoginForm() {
            flipper.setDisplayedChild(LoginState.LOGIN.ordinal());
        }

        @Override
        public void onFailure(Call call, Throwable throwable) {
            // Cancelled by onDestroy: the screen is going away, so nothing is shown.
            if (call.isCanceled()) {
                return;
            }

            throwable.printStackTrace();

            // Any other failure is shown as the offline notice; its action flips back to the form
            // so the user can retry.
            flipper.setDisplayedChild(LoginState.NOTIFICATION.ordinal());
            notificationView.setIcon(R.drawable.ic_notification_offline);
            notificationView.setTitle(R.string.notification_no_connection_title);
            notificationView.setDescription(R.string.notification_no_connection_description);
            notificationView.setAction(R.string.notification_no_connection_action, this::showLoginForm);
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (response.isSuccessful()) {
                // The token is saved before finish; requireNonNull throws if a successful response
                // has no body.
                AuthSession.saveAuthToken(LoginActivity.this, (AuthToken) Objects.requireNonNull(response.body()));
                // 0 is the default when no extra was set, as with newIntent, in which case the
                // screen just closes.
                int magazineId = getIntent().getIntExtra("magazineId", 0);
                if (magazineId != 0) {
                    startActivity(PrepareMagazineActivity.newIntent(LoginActivity.this, magazineId));
                }
                finish();
            } else {
                // An HTTP error returns to the form with the fields unchanged and shows the parsed
                // error message in a long snackbar.
                flipper.setDisplayedChild(LoginState.LOGIN.ordinal());
                var loginError = RestClient.parseError(LoginActivity.this, response.errorBody());
                Snackbar.make(findViewById(R.id.coordinator_layout), loginError.getMessage(), Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    private enum LoginState {
        LOADING,
        LOGIN,
        NOTIFICATION
    }
}
