/*
 * Loads the user's profile from the server into editable name and email fields and sends the
 * edited values back when the save menu item is pressed. A ViewFlipper moves between loading, form
 * and notification screens for the profile load, and the notification action retries that load. A
 * new password is held only after the change-password dialog reports it, and is added to the
 * update only then. Save failures appear in a Snackbar over the form, while a successful save
 * closes the screen.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.solreto.models.ApiWrapper;
import com.solreto.models.User;
import com.solreto.network.RestClient;
import com.solreto.network.UserApi;
import com.solreto.widget.NotificationView;
import com.google.android.material.snackbar.Snackbar;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

public class EditProfileActivity extends AppCompatActivity
  implements View.OnClickListener, ChangePasswordDialog.PasswordListener, Callback, NotificationView.ActionListener {

  private View passwordView;
  private EditText firstNameEdit;
  private EditText lastNameEdit;
  private EditText emailEdit;
  private String password; // Optional change, only set in PasswordListener

  private ViewFlipper viewFlipper;
  private NotificationView notificationView;

  /**
   * Holds the latest request, load or update; updateProfile replaces it, so onDestroy cancels
   * whichever ran last, and each callback returns early on a cancelled call.
   */
  private Call call;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_profile);

    setSupportActionBar(findViewById(R.id.toolbar));
    Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.edit_profile_title);

    viewFlipper = findViewById(R.id.view_flipper);
    notificationView = findViewById(R.id.notification_view);
    firstNameEdit = findViewById(R.id.edit_text_first_name);
    lastNameEdit = findViewById(R.id.edit_text_last_name);
    emailEdit = findViewById(R.id.edit_text_email);

    passwordView = findViewById(R.id.text_view_password);
    passwordView.setOnClickListener(this);

    // Start loading
    loadProfile();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (call != null) call.cancel();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.save) {
      // Returns true so the save item is not passed on to the superclass.
      saveProfile();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPasswordEntered(String password) {
    // Kept until saveProfile; once entered it stays set for any later save on this screen.
    this.password = password;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.text_view_password) {
      showChangePasswordDialog();
    }
  }

  private void saveProfile() {
    // Built from the fields' current text, so an empty field is sent as an empty string rather
    // than left out; the password is the only value omitted when unset.
    User user = new User();
    user.setFirstName(firstNameEdit.getText().toString());
    user.setLastName(lastNameEdit.getText().toString());
    user.setEmail(emailEdit.getText().toString());
    if (password != null) {
      user.setPassword(password);
    }

    updateProfile(user);
  }

  private void showChangePasswordDialog() {
    ChangePasswordDialog dialog = new ChangePasswordDialog();
    dialog.show(getSupportFragmentManager(), "change_password");
    // The listener is attached after show() and is what routes the entered password back to
    // onPasswordEntered.
    dialog.setListener(this);
  }

  // ---------------------------------------------
  // Network
  // ---------------------------------------------
  private void loadProfile() {
    // Show loading
    viewFlipper.setDisplayedChild(ScreenState.LOADING.ordinal());

    // Start network
    UserApi userApi = RestClient.createService(UserApi.class);
    call = userApi.getUser();
    call.enqueue(this);
  }

  private void updateProfile(User user) {
    UserApi userApi = RestClient.createService(UserApi.class);
    call = userApi.updateUser(new ApiWrapper(user));
    call.enqueue(new ProfileSaveCallback());
  }

  private void showProfile(User user) {
    firstNameEdit.setText(user.getFirstName());
    lastNameEdit.setText(user.getLastName());
    emailEdit.setText(user.getEmail());
    // The form is switched to only after the fields are filled.
    viewFlipper.setDisplayedChild(ScreenState.CONTENT.ordinal());
  }

  @Override
  public void onFailure(Call call, Throwable throwable) {
    // Only the profile load uses this callback; save failures go to ProfileSaveCallback instead.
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
      // A successful response with no body throws NullPointerException instead of showing an empty
      // form.
      showProfile(Objects.requireNonNull((User) response.body()));
    } else {
      notificationView.setTitle(R.string.notification_server_error_title);
      notificationView.setDescription(R.string.notification_server_error_description);
      notificationView.setAction(R.string.notification_server_error_action, this);
      notificationView.setIcon(R.drawable.ic_notification_server_error);
      viewFlipper.setDisplayedChild(ScreenState.NOTIFICATION.ordinal());
    }
  }

  @Override
  public void onAction() {
    // Notification screens come only from the load, so the action retries the load and never the
    // save.
    loadProfile();
  }

  /**
   * Save results are reported by Snackbar on the coordinator layout, so the form and its edits
   * stay on screen; only a successful response closes the activity.
   */
  private class ProfileSaveCallback implements Callback {
    @Override
    public void onFailure(Call call, Throwable throwable) {
      if (call.isCanceled()) return;

      throwable.printStackTrace();
      Snackbar.make(findViewById(R.id.coordinator_layout), R.string.notification_no_connection_description, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(Call call, Response response) {
      if (response.isSuccessful()) {
        // Everything OK
        finish();
      } else {
        try {
          // Shows the message parsed from the server's error body; any exception thrown while
          // parsing or showing it falls back to the generic server error text.
          Snackbar.make(findViewById(R.id.coordinator_layout), RestClient.parseError(EditProfileActivity.this, response.errorBody()).getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
          Snackbar.make(findViewById(R.id.coordinator_layout), R.string.notification_server_error_description, Snackbar.LENGTH_LONG).show();
        }
      }
    }
  }

  // ---------------------------------------------
  // Public
  // ---------------------------------------------
  public static Intent createIntent(Context context) {
    return new Intent(context, EditProfileActivity.class);
  }

  // ---------------------------------------------
  // Types
  // ---------------------------------------------
  private enum ScreenState {
    /**
     * Ordinals 0, 1 and 2 are used as ViewFlipper child indices, so this order must follow the
     * flipper's children in the layout.
     */
    LOADING, CONTENT, NOTIFICATION
  }
}
