/*
 * Fetches a single message from MessageApi and shows it in a ViewFlipper whose children are picked
 * by ViewState ordinal: loading, the message, or a notification panel. The activity serves as its
 * own Retrofit callback, as the notification panel's action listener, which retries the load, and
 * as the click listener for the more-information button. onCreate binds the views and starts the
 * first load, and onDestroy cancels any call still pending.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.solreto.models.MessageItem;
import com.solreto.network.MessageApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.squareup.picasso.Picasso;

public class MessageItemActivity extends AppCompatActivity implements Callback, NotificationView.ActionListener, View.OnClickListener {

    private ViewFlipper contentFlipper;
    private NotificationView notificationView;

    private ImageView imageView;
    private TextView titleView, publishedView, bodyView;
    private View moreInfoButton;

    private Call messageCall;
    /**
     * Stays null until a message is shown, so the more-information button does nothing before
     * then.
     */
    private MessageItem messageItem;

    public static Intent createIntent(Context context) {
        return new Intent(context, MessageItemActivity.class);
    }

    /**
     * Cancels a pending call before starting another; the cancelled call's onFailure returns
     * without touching the screen.
     */
    private void loadMessage() {
        if (messageCall != null) {
            messageCall.cancel();
        }

        // The ViewState ordinals must match the order of the flipper's children in the layout.
        contentFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        messageCall = RestClient.createService(MessageApi.class).getMessage();
        messageCall.enqueue(this);
    }

    private void showMessage(MessageItem item) {
        messageItem = item;

        // A new Picasso instance is built on every call.
        new Picasso.Builder(this)
                .build()
                .load(item.getImageUrl())
                .into(imageView);

        // The image is made visible first and hidden only when there is no URL, so a message shown
        // after an empty state, which hid the image, gets it back.
        imageView.setVisibility(View.VISIBLE);

        if (item.getImageUrl() == null)
            imageView.setVisibility(View.GONE);

        titleView.setText(item.getTitle());

        // The date pattern comes from a string resource and uses the device's default locale.
        DateFormat dateFormat = new SimpleDateFormat(getString(R.string.news_details_published_on),
                Locale.getDefault());

        publishedView.setText(dateFormat.format(item.getPublishedAt()));
        bodyView.setText(item.getText());

        contentFlipper.setDisplayedChild(ViewState.MAIN.ordinal());

        // The button is only ever made visible here, and only for a link that is neither null nor
        // empty.
        if (item.getLink() != null && !item.getLink().isEmpty()) {
            moreInfoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when no message has been shown yet or when its link is missing or empty.
     */
    private void openMoreInformation() {
        if (messageItem == null)
            return;

        if (messageItem.getLink() != null && !messageItem.getLink().isEmpty()) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.primary));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(messageItem.getLink()));
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Cancelled calls, whether from a reload or from onDestroy, return silently so they don't
        // replace the screen with an error.
        if (call.isCanceled())
            return;

        t.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        contentFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() != null) {
                showMessage((MessageItem) response.body());
                return;
            } else {
                notificationView.setTitle(R.string.message_empty_state_error_title);
                notificationView.setDescription(R.string.message_empty_state_error_description);
                notificationView.setAction(R.string.message_empty_state_error_action, this);
                notificationView.setIcon(R.drawable.ic_messages_empty);
                // The empty-state panel hides the image, which showMessage later makes visible
                // again.
                imageView.setVisibility(View.GONE);
            }
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
        }
        contentFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public void onAction() {
        // The notification panel's button retries the same request.
        loadMessage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_more_information)
            openMoreInformation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        contentFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);
        imageView = findViewById(R.id.image_view);
        titleView = findViewById(R.id.text_view_title);
        publishedView = findViewById(R.id.text_view_published_at);
        bodyView = findViewById(R.id.text_view_text);

        moreInfoButton = findViewById(R.id.button_more_information);

        moreInfoButton.setOnClickListener(this);

        // The load runs after every view is bound, because loadMessage and its callbacks use the
        // flipper and the notification panel.
        loadMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late response from updating a destroyed screen.
        if (messageCall != null) {
            messageCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private enum ViewState {
        /**
         * The constants must follow the order of the flipper's children.
         */
        LOADING, MAIN, NOTIFICATION
    }
}
