/*
 * Builds the settings screen and sends each tap to a login, profile, registration, download,
 * notification, purchase, voucher, contact or legal page. In onCreate, resource booleans decide
 * which account controls appear. onResume then refreshes the profile flipper's logged-in page and
 * the download and push counts from stored device data. The auto-delete spinner maps its positions
 * onto the automatic_delete_days array and writes the chosen day count to PreferenceStore. Logout
 * clears the stored token and asks AuthApi for a new one, keeping the request in a field that a
 * later logout or onDestroy cancels.
 */
package com.solreto.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.AuthSession;
import app.core.DeviceStorage;
import app.core.PreferenceStore;

import com.solreto.models.AuthToken;
import com.solreto.models.Device;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.util.Objects;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The ordinals double as child indexes of the profile flipper, so LOGGED_OUT must stay first
     * and LOGGED_IN second to match the layout's child order.
     */
    private enum AuthState {
        LOGGED_OUT, LOGGED_IN
    }

    private ViewFlipper flipper;
    private View profileEditButton;
    private Spinner deleteSpinner;

    private TextView versionView;
    private TextView pushCountView;
    private TextView downloadsCountView;

    /**
     * Indexed in step with the spinner: position i shows the label built from deleteDayOptions[i],
     * and selecting it stores that same value.
     */
    private int[] deleteDayOptions;

    /**
     * Both flags are the inverse of the disable_login and disable_registration resource booleans
     * and stay fixed for the activity's life.
     */
    private boolean loginEnabled;
    private boolean registrationEnabled;

    /**
     * Holds the in-flight logout request so a second logout or onDestroy can cancel it; it is null
     * until the first logout.
     */
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginEnabled = !getResources().getBoolean(R.bool.disable_login);
        registrationEnabled = !getResources().getBoolean(R.bool.disable_registration);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deleteDayOptions = getResources().getIntArray(R.array.automatic_delete_days);

        boolean isLoggedIn = AuthSession.isLoggedIn(this);
        flipper = findViewById(R.id.view_flipper_profile);

        TextView accountTitleView = findViewById(R.id.account_title);
        // Since && binds tighter than ||, the account section shows whenever login is enabled, or
        // when registration is enabled and nobody is logged in. Otherwise this code leaves the
        // flipper's visibility untouched, and updateProfileSection only acts when the flipper ends
        // up visible.
        if (loginEnabled || registrationEnabled && !isLoggedIn) {
            flipper.setVisibility(View.VISIBLE);
            accountTitleView.setVisibility(View.VISIBLE);
        }

        if (loginEnabled) {
            View loginButton = findViewById(R.id.button_login);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(this);

            View logoutButton = findViewById(R.id.button_logout);
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(this);
        }

        profileEditButton = findViewById(R.id.button_profile_edit);
        profileEditButton.setOnClickListener(this);

        View registrationButton = findViewById(R.id.button_registration);
        registrationButton.setOnClickListener(this);
        // The registration button shows only to logged-out users; this visibility is set once here
        // and is not refreshed in onResume.
        if (registrationEnabled) {
            boolean showRegistration = !isLoggedIn;
            registrationButton.setVisibility(showRegistration ? View.VISIBLE : View.GONE);

            // This visibility lasts only while the flipper is hidden; when the flipper is visible,
            // updateProfileEditVisibility overrides it on every resume.
            profileEditButton.setVisibility(View.VISIBLE);
            profileEditButton.setOnClickListener(this);
        }

        View voucherButton = findViewById(R.id.button_voucher);
        if (getResources().getBoolean(R.bool.enable_vouchers)) {
            voucherButton.setVisibility(View.VISIBLE);
        }
        else {
            voucherButton.setVisibility(View.GONE);
        }
        voucherButton.setOnClickListener(this);

        findViewById(R.id.button_push).setOnClickListener(this);

        View purchasesButton = findViewById(R.id.button_purchases);
        if (getResources().getBoolean(R.bool.enable_purchases)) {
            purchasesButton.setVisibility(View.VISIBLE);
        }
        else {
            purchasesButton.setVisibility(View.GONE);
        }
        purchasesButton.setOnClickListener(this);

        findViewById(R.id.button_downloads).setOnClickListener(this);

        deleteSpinner = findViewById(R.id.spinner_automatic_delete);
        deleteSpinner.setOnItemSelectedListener(this);
        // The listener is attached before the adapter and the initial selection are set, so
        // selection callbacks go through onItemSelected from the start.
        setupDeleteSpinner();

        downloadsCountView = findViewById(R.id.text_view_downloads);
        pushCountView = findViewById(R.id.text_view_push);

        findViewById(R.id.button_contact).setOnClickListener(this);
        findViewById(R.id.button_imprint).setOnClickListener(this);
        findViewById(R.id.button_agb).setOnClickListener(this);

        versionView = findViewById(R.id.text_view_version);
        // The version label is also a tap target that swaps in the powered-by text via
        // showPoweredBy.
        versionView.setText(versionText());
        versionView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Canceling makes the pending logout end in LogoutCallback.onFailure, which returns early
        // for canceled calls, so no toast or token write runs after the activity is gone.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the adapter built over deleteDayOptions, so it indexes that array
        // the same way the labels were built.
        PreferenceStore.setMagazineExpiry(this, deleteDayOptions[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //EMPTY
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        Intent nextIntent;
        // Cases that end in return handle the tap themselves. Cases that break only pick an
        // Intent, which is started at the bottom. Unknown ids return without starting anything.
        switch (view.getId()) {
            case R.id.button_login: {
                nextIntent = new Intent(this, LoginActivity.class);
                break;
            }
            case R.id.button_logout: {
                logout();
                return;
            }
            case R.id.button_downloads: {
                openDownloads();
                return;
            }
            case R.id.button_push: {
                openNotificationSettings();
                return;
            }
            case R.id.button_profile_edit: {
                openEditProfile();
                return;
            }
            case R.id.button_registration: {
                openRegistration();
                return;
            }
            case R.id.button_contact: {
                sendContactMail();
                return;
            }
            case R.id.button_voucher: {
                openVoucherDialog();
                return;
            }
            case R.id.text_view_version: {
                showPoweredBy();
                return;
            }
            case R.id.button_imprint: {
                String title = getString(R.string.settings_about_imprint);
                nextIntent = WebViewActivity.intentForTitleUrl(this, title, getString(R.string.imprint_url));
                break;
            }
            case R.id.button_agb: {
                String title = getString(R.string.settings_about_agb);
                nextIntent = WebViewActivity.intentForTitleUrl(this, title, getString(R.string.agb_url));
                break;
            }
            case R.id.button_purchases: {
                nextIntent = PurchasesActivity.createIntent(this);
                break;
            }
            default:
                return;
        }
        startActivity(nextIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return to the screen, so login state and device data that changed while
        // another screen was on top show up without recreating the activity.
        updateProfileSection();
        updateDeviceCounts();
    }

    private void updateProfileSection() {
        // Skipped when onCreate left the flipper hidden; in that case neither the flipper page nor
        // the profile edit button is touched here.
        if (flipper.getVisibility() == View.VISIBLE) {
            boolean hasAuthToken = AuthSession.isLoggedIn(this);

            flipper.setDisplayedChild((hasAuthToken ? AuthState.LOGGED_IN : AuthState.LOGGED_OUT).ordinal());

            updateProfileEditVisibility(hasAuthToken);
        }
    }

    private void updateDeviceCounts() {
        // Both counts read the device record that is loaded fresh from DeviceStorage on each call.
        Device device = DeviceStorage.loadDevice(this);

        int downloadCount = device.getDownloadPublicationIds().size();
        downloadsCountView.setText(countLabel(downloadCount));

        int pushCount = device.getPublicationIds().size();
        pushCountView.setText(countLabel(pushCount));
    }

    /**
     * Edit-profile needs login enabled and a stored token; with login disabled it is hidden
     * whatever the token.
     */
    private void updateProfileEditVisibility(boolean hasAuthToken) {
        if (loginEnabled) {
            int visibility = hasAuthToken ? View.VISIBLE : View.GONE;
            profileEditButton.setVisibility(visibility);
        } else {
            profileEditButton.setVisibility(View.GONE);
        }
    }

    private void setupDeleteSpinner() {
        ArrayAdapter spinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, buildDeleteLabels(deleteDayOptions)
        );
        deleteSpinner.setAdapter(spinnerAdapter);
        // A stored expiry that is not among the options falls back to position 0 through
        // indexOfValue.
        int daysIndex = indexOfValue(deleteDayOptions, PreferenceStore.getMagazineExpiry(this));
        deleteSpinner.setSelection(daysIndex);
    }

    private ArrayList buildDeleteLabels(int[] days) {
        ArrayList labels = new ArrayList();
        for (int day : days) {
            // A value of 0 gets the "off" label; any other value is formatted into the days
            // template, so 7 fills that template with 7.
            labels.add(day == 0
                    ? getString(R.string.automatic_delete_off)
                    : String.format(getString(R.string.automatic_delete_days), day)
            );
        }
        return labels;
    }

    private int indexOfValue(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // Returns 0 rather than -1 when the value is missing, so callers always get a usable
        // position; with options {0, 7, 30} and a stored 14, the first entry is selected.
        return 0;
    }

    /**
     * Returns a string resource id, not text. 0 gives settings_none, 1 to 5 gives settings_some,
     * and 6 or more gives settings_multiple, so 3 maps to settings_some and 6 to
     * settings_multiple.
     */
    private int countLabel(int count) {
        if (count == 0) {
            return R.string.settings_none;
        }
        if (count <= 5) {
            return R.string.settings_some;
        } else {
            return R.string.settings_multiple;
        }
    }

    /**
     * Fills the settings_version template with the app name and the fixed values below;
     * sendContactMail repeats the same values in its subject line.
     */
    private String versionText() {
        return String.format(
                getString(R.string.settings_version),
                getString(R.string.app_name),
                "4.22.1",
                4976
        );
    }

    //Actions
    private void logout() {
        // Cancels a previous logout still in flight, so only the newest response updates the
        // token.
        if (call != null) {
            call.cancel();
        }
        // The stored token is cleared before the request is sent, so it stays cleared even when
        // the request fails.
        AuthSession.clearToken(this);
        AuthApi service = RestClient.createService(AuthApi.class);
        call = service.requestAuthToken();
        // The response lands in LogoutCallback, which saves the returned token and refreshes the
        // profile section.
        call.enqueue(new LogoutCallback());
    }

    private void openRegistration() {
        startActivity(RegisterActivity.createIntent(this));
    }

    private void openEditProfile() {
        Intent profileIntent;
        String editProfileUrl = getString(R.string.edit_profile_url);
        // An empty edit_profile_url resource selects the in-app editor; otherwise the profile is
        // edited in a web view.
        if (editProfileUrl.isEmpty()) {
            profileIntent = EditProfileActivity.createIntent(this);
        } else {
            // The token is appended after a leading '&', so the configured URL must already carry
            // a query string for token to be read as its own parameter.
            String authenticatedUrl = getString(R.string.edit_profile_url) + "&token=" + AuthSession.getToken(this);
            String title = getString(R.string.edit_profile_title);

            profileIntent = WebViewActivity.intentForTitleUrl(this, title, authenticatedUrl);
        }

        startActivity(profileIntent);
    }

    private void openNotificationSettings() {
        boolean showCoupons = getResources().getBoolean(R.bool.enable_coupons);
        // The enable_coupons flag only picks which settings type DeviceSettingsActivity receives.
        Intent settingsIntent = DeviceSettingsActivity.createIntent(this, showCoupons
                ? DeviceSettingsActivity.SettingsType.NOTIFICATIONS_COUPONS
                : DeviceSettingsActivity.SettingsType.NOTIFICATIONS);

        startActivity(settingsIntent);
    }

    private void openDownloads() {
        Intent downloadsIntent = DeviceSettingsActivity.createIntent(
                this, DeviceSettingsActivity.SettingsType.DOWNLOADS
        );
        startActivity(downloadsIntent);
    }

    private void openVoucherDialog() {
        new VoucherDialogFragment().show(this.getSupportFragmentManager(), "voucher");
    }

    private void showPoweredBy() {
        String label = getString(R.string.settings_powered_by) + "\n" + versionText();

        // The label is set only when it differs, so taps after the first leave the text as it is.
        if (!versionView.getText().equals(label)) {
            versionView.setText(label);
        }
    }


    private void sendContactMail() {
        try {
            Intent contactIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the targets to apps that handle mail; when none
            // exists, startActivity throws ActivityNotFoundException and the toast below reports
            // it.
            contactIntent.setType("message/rfc822");
            contactIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[]{
                            getString(R.string.contact_mail)
                    }
            );
            contactIntent.putExtra(
                    Intent.EXTRA_SUBJECT, String.format(
                            getString(R.string.settings_about_contact_subject),
                            getString(R.string.app_name),
                            "4.22.1",
                            4976)
            );

            startActivity(contactIntent);
        } catch (ActivityNotFoundException ignored) {
            String errorMessage = getString(R.string.notification_no_email_description);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implements the raw Callback type, so onResponse casts the body to AuthToken itself; both
     * methods use the outer activity for strings and token storage.
     */
    private class LogoutCallback implements Callback {

        @Override
        public void onFailure(Call call, Throwable t) {
            // Canceled calls come from a newer logout or from onDestroy, and they are dropped
            // without a toast.
            if (call.isCanceled()) return;
            t.printStackTrace();

            // The application context keeps the toast independent of this activity's lifetime.
            Toast.makeText(
                    SettingsActivity.this.getApplication(),
                    SettingsActivity.this.getString(R.string.notification_no_connection_description),
                    Toast.LENGTH_LONG
            ).show();
        }

        @Override
        public void onResponse(Call call, Response response) {
            String message;

            // When response.isSuccessful() holds, the body must be an AuthToken, and requireNonNull throws on
            // null. It is saved and the profile section is refreshed against it.
            if (response.isSuccessful()) {
                AuthToken authToken = (AuthToken) response.body();
                Objects.requireNonNull(authToken);
                AuthSession.saveAuthToken(SettingsActivity.this, authToken);
                SettingsActivity.this.updateProfileSection();

                message = SettingsActivity.this.getString(R.string.settings_account_logout_confirmation);
            } else {
                // Otherwise the toast text comes from RestClient.parseError applied to
                // response.errorBody().
                message = RestClient.parseError(SettingsActivity.this, response.errorBody()).getMessage();
            }
            Toast.makeText(SettingsActivity.this.getApplication(), message, Toast.LENGTH_LONG).show();
        }
    }
}
