/*
 * Shows a settings screen whose content depends on the SettingsType in the intent: one switch per
 * publication, for either push notifications or downloads, plus a data connection switch and, for
 * the coupon type, a coupon notification switch. The publication list is fetched from the server
 * into a ViewFlipper that moves between loading, content and error screens, and the error screen's
 * action retries the fetch. Publication switches edit the Device loaded from DeviceStorage in
 * memory, while the coupon and data connection switches write to PreferenceStore at once. When the
 * screen finishes, the device is cached again and, if a messaging token is obtained, sent to the
 * server.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.core.DeviceStorage;
import app.core.PreferenceStore;

import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;
import com.solreto.models.Publication;
import com.solreto.network.DeviceApi;
import com.solreto.network.PublicationApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Objects;

public class DeviceSettingsActivity extends AppCompatActivity implements Callback, NotificationView.ActionListener {

  private ViewFlipper viewFlipper;
  private NotificationView notificationView;
  private LinearLayout publicationsLayout;
  private SwitchCompat dataConnectionSwitch;
  private SwitchCompat couponNotificationsSwitch;

  private SettingsType type;
  private Device device;

  /**
   * The publication list request in flight; loadPublications cancels it before starting a new one,
   * onDestroy cancels it, and the Callback methods ignore cancelled calls.
   */
  private Call call;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_settings);

    setSupportActionBar(findViewById(R.id.toolbar));
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

    viewFlipper = findViewById(R.id.view_flipper);
    notificationView = findViewById(R.id.notification_view);
    publicationsLayout = findViewById(R.id.device_settings_publications);
    View layoutRecommendations = findViewById(R.id.layout_recommendations);
    dataConnectionSwitch = findViewById(R.id.data_connection_switch_compat);
    couponNotificationsSwitch = findViewById(R.id.switch_coupon_notifications);

    // Loaded before any publication switch is built, since the switches read its id lists for
    // their initial checked state.
    device = DeviceStorage.loadDevice(this);

    Bundle bundle = getIntent().getExtras();
    // The intent must carry a non-null TYPE extra, as createIntent adds; a missing bundle or a
    // null type throws NullPointerException here or at the requireNonNull below.
    type = (SettingsType) Objects.requireNonNull(bundle).get("TYPE");
    // Only DOWNLOADS shows the data connection switch; NOTIFICATIONS and NOTIFICATIONS_COUPONS
    // both get the push title, and only the coupon type also sets up the coupon switch and the
    // recommendations layout.
    if (type != null && type.equals(SettingsType.DOWNLOADS)) {
      setTitle(getString(R.string.device_settings_downloads_title));
      dataConnectionSwitch.setVisibility(View.VISIBLE);
    } else {
      if (Objects.requireNonNull(type).equals(SettingsType.NOTIFICATIONS_COUPONS)) {
        setupCouponNotificationsSwitch();
        layoutRecommendations.setVisibility(View.VISIBLE);
      }
      setTitle(getString(R.string.device_settings_push_title));
    }

    // Bound for every type, even though the switch is made visible only for DOWNLOADS.
    setupDataConnectionSwitch();
    loadPublications();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (call != null) call.cancel();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // ---------------------------------------------
  // Publications
  // ---------------------------------------------
  private void addPublicationSwitch(final Publication publication) {
    SwitchCompat publicationSwitch = (SwitchCompat) LayoutInflater.from(this)
      .inflate(R.layout.item_publication_switch, publicationsLayout, false);
    publicationSwitch.setText(publication.getName());
    // setChecked runs before the listener is attached, so the initial state does not call
    // onPublicationToggled and add the id a second time.
    publicationSwitch.setChecked(device.getPublicationIds().contains(publication.getId()));
    publicationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPublicationToggled(publication, buttonView, isChecked));
    publicationsLayout.addView(publicationSwitch);
  }

  /**
   * Same as addPublicationSwitch but bound to the device's download id list; used when the screen
   * type is DOWNLOADS.
   */
  private void addDownloadPublicationSwitch(final Publication publication) {
    SwitchCompat publicationSwitch = (SwitchCompat) LayoutInflater.from(this)
      .inflate(R.layout.item_publication_switch, publicationsLayout, false);
    publicationSwitch.setText(publication.getName());
    publicationSwitch.setChecked(device.getDownloadPublicationIds().contains(publication.getId()));
    publicationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDownloadPublicationToggled(publication, buttonView, isChecked));
    publicationsLayout.addView(publicationSwitch);
  }

  /**
   * Edits the list returned by getPublicationIds; nothing is stored here, the device is saved and
   * sent only from finish.
   */
  private void onPublicationToggled(Publication publication, CompoundButton buttonView, boolean isChecked) {
    ArrayList<Integer> publicationIds = device.getPublicationIds();
    // Kept as a boxed Integer so remove below takes the remove(Object) overload: for a list [7, 3]
    // and id 3 it removes the value 3, not the element at index 3.
    Integer publicationId = publication.getId();
    if (isChecked) {
      publicationIds.add(publicationId);
    } else {
      publicationIds.remove(publicationId);
    }
  }

  private void onDownloadPublicationToggled(Publication publication, CompoundButton buttonView, boolean isChecked) {
    ArrayList<Integer> downloadIds = device.getDownloadPublicationIds();
    // Boxed for the same reason as in onPublicationToggled, so remove deletes the id value rather
    // than an index.
    Integer publicationId = publication.getId();
    if (isChecked) {
      downloadIds.add(publicationId);
    } else {
      downloadIds.remove(publicationId);
    }
  }

  // ---------------------------------------------
  // Coupons notifications
  // ---------------------------------------------
  private void setupCouponNotificationsSwitch() {
    couponNotificationsSwitch.setChecked(PreferenceStore.isCouponsNotificationsEnabled(getApplicationContext()));
    couponNotificationsSwitch.setOnCheckedChangeListener(this::onCouponNotificationsChanged);
  }

  private void onCouponNotificationsChanged(CompoundButton buttonView, boolean isChecked) {
    // Save status
    PreferenceStore.setCouponsNotifications(getApplicationContext(), isChecked);
  }

  // ---------------------------------------------
  // Data Connection
  // ---------------------------------------------
  private void setupDataConnectionSwitch() {
    // A stored type of 1 means checked; any other value, including the 2 written when unchecked,
    // shows the switch off.
    dataConnectionSwitch.setChecked(PreferenceStore.getDataConnectionType(getApplicationContext()) == 1);
    dataConnectionSwitch.setOnCheckedChangeListener(this::onDataConnectionModeChanged);
  }

  private void onDataConnectionModeChanged(CompoundButton buttonView, boolean isChecked) {
    // Save status
    int status = isChecked ? 1 : 2;
    PreferenceStore.setDataConnectionType(getApplicationContext(), status);
  }

  // ---------------------------------------------
  // Screen
  // ---------------------------------------------
  @Override
  public void finish() {
    // The home button goes through this method, so closing the screen that way always triggers the
    // save and sync of the edited device.
    super.finish();

    // Sync device and token
    syncDeviceToken(device);
  }

  // ---------------------------------------------
  // Token handler
  // ---------------------------------------------
  private void syncDeviceToken(final Device device) {
    // If the token cannot be fetched, the device is still cached, and sent with a later token.
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> saveDeviceAndSendToken(DeviceSettingsActivity.this, device, (String) token))
        .addOnFailureListener(e -> saveDeviceAndSendToken(DeviceSettingsActivity.this, device, null));
  }

  /**
   * The device is written to local storage before any request, so the cache holds the edited
   * settings even when no token is available or the request fails.
   */
  private void saveDeviceAndSendToken(Context context, Device device, String token) {
    // Local cache storage
    DeviceStorage.saveDevice(context, device);

    // Only send data to api when a token is available
    if (token != null) {
      // Send settings to server
      DeviceApi deviceApi = RestClient.createService(DeviceApi.class);
      // This request is not kept in the call field, so onDestroy does not cancel it and it can
      // still complete after the activity has finished.
      deviceApi.updateDeviceSettings(token, new ApiWrapper(device)).enqueue(new DeviceSaveCallback());
    }
  }

  /**
   * Handles the settings update: a successful response replaces the cached device with the one the
   * server returns, while a failure only prints the stack trace and keeps the copy saved locally.
   */
  private class DeviceSaveCallback implements Callback {
    @Override
    public void onFailure(Call call, Throwable throwable) {
      if (call.isCanceled()) return;

      throwable.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) {
      if (response.isSuccessful()) {
        DeviceStorage.saveDevice(getApplicationContext(), (Device) response.body());
      }
    }
  }

  // ---------------------------------------------
  // Network
  // ---------------------------------------------
  private void loadPublications() {
    if (call != null) call.cancel();

    viewFlipper.setDisplayedChild(ScreenState.LOADING.ordinal());

    PublicationApi publicationApi = RestClient.createService(PublicationApi.class);
    call = publicationApi.getPublications();
    call.enqueue(this);
  }

  @Override
  public void onFailure(Call call, Throwable throwable) {
    // Calls cancelled by loadPublications or onDestroy end here and must not show the offline
    // screen.
    if (call.isCanceled()) return;

    // Show failed from no-connection notification
    throwable.printStackTrace();
    notificationView.setTitle(R.string.notification_no_connection_title);
    notificationView.setDescription(R.string.notification_no_connection_description);
    notificationView.setAction(R.string.notification_no_connection_action, this);
    notificationView.setIcon(R.drawable.ic_notification_offline);
    viewFlipper.setDisplayedChild(ScreenState.NOTIFICATION.ordinal());
  }

  @Override
  public void onResponse(Call call, Response response) {
    if (response.isSuccessful()) {
      // A successful response with no body throws here; an empty list adds no switches but still
      // shows the main screen.
      for (Publication publication : Objects.requireNonNull((ArrayList<Publication>) response.body())) {
        // The type read in onCreate decides which id list each switch reads and edits.
        if (type != null && type.equals(SettingsType.DOWNLOADS)) {
          addDownloadPublicationSwitch(publication);
        } else {
          addPublicationSwitch(publication);
        }
      }
      viewFlipper.setDisplayedChild(ScreenState.MAIN.ordinal());
    } else {
      // Non-successful responses show the server error screen, whose action also retries through
      // onAction.
      notificationView.setTitle(R.string.notification_server_error_title);
      notificationView.setDescription(R.string.notification_server_error_description);
      notificationView.setAction(R.string.notification_server_error_action, this);
      notificationView.setIcon(R.drawable.ic_notification_server_error);
      viewFlipper.setDisplayedChild(ScreenState.NOTIFICATION.ordinal());
    }
  }

  @Override
  public void onAction() {
    // Retry from either notification screen; loadPublications cancels any earlier call and shows
    // the loading state again.
    loadPublications();
  }

  // ---------------------------------------------
  // Public
  // ---------------------------------------------
  public static Intent createIntent(Context context, SettingsType type) {
    Intent intent = new Intent(context, DeviceSettingsActivity.class);
    // The enum is Serializable, so it travels as a serializable extra and is read back in onCreate
    // with bundle.get.
    intent.putExtra("TYPE", type);
    return intent;
  }

  // ---------------------------------------------
  // Types
  // ---------------------------------------------
  private enum ScreenState {
    /**
     * Ordinals 0, 1 and 2 are used as ViewFlipper child indices, so this order must follow the
     * order of the flipper's children in the layout.
     */
    LOADING, MAIN, NOTIFICATION
  }

  public enum SettingsType {
    NOTIFICATIONS, DOWNLOADS, NOTIFICATIONS_COUPONS
  }
}
