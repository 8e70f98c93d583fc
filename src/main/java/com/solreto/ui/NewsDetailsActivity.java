/*
 * Shows one news item, taken either from a serialized News in the launching intent or fetched by
 * id through NewsApi. It uses the same three-child ViewFlipper pattern as the message screen:
 * loading, the content, and a notification panel whose action retries the fetch. A
 * continue-reading button opens the linked magazine page or, failing that, the item's web link.
 * Analytics tracking happens in showNews when the screen is already resumed, and again in onResume
 * on every resume once a news item is known.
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
import androidx.lifecycle.Lifecycle;

import analytics.AnalyticsFactory;

import com.solreto.models.News;
import com.solreto.network.NewsApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import com.squareup.picasso.Picasso;

public class NewsDetailsActivity extends AppCompatActivity implements Callback, NotificationView.ActionListener, View.OnClickListener {

    private ViewFlipper contentFlipper;
    private NotificationView notificationView;

    private News news;
    /**
     * Read from the "ID" extra and used only when no "NEWS" extra is present.
     */
    private int newsId;

    private ImageView imageView;
    private TextView titleView, shortTextView, publishedView, bodyView, authorView;
    private View continueButton;

    private Call newsCall;

    /**
     * The "ID" and "NEWS" extra keys must match the ones read in onCreate.
     */
    public static Intent createIntentById(Context context, int newsId) {
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        intent.putExtra("ID", newsId);
        return intent;
    }

    /**
     * The News is stored as an extra and read back with getSerializableExtra, so it travels as a
     * serialized copy.
     */
    public static Intent createIntentForNews(Context context, News news) {
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        intent.putExtra("NEWS", news);
        return intent;
    }

    /**
     * A magazine takes priority over a link: a news item with both opens the magazine page, and
     * one with neither does nothing.
     */
    private void continueReading() {
        if (news == null)
            return;

        if (news.getMagazine() != null) {
            // Opens the magazine at the page number given by the news item.
            startActivity(PrepareMagazineActivity.newIntentWithPage(this, news.getMagazine().getId(), news.getMagazine().getPageNumber()));
        } else if (news.getLink() != null && !news.getLink().isEmpty()) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.primary));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(news.getLink()));
        }
    }

    /**
     * Uses newsId, so it is only meaningful on the path where the intent carried an id instead of
     * a News.
     */
    private void loadNews() {
        if (newsCall != null) {
            newsCall.cancel();
        }

        contentFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        newsCall = RestClient.createService(NewsApi.class).getPost(newsId);
        newsCall.enqueue(this);
    }

    private void showNews(News news) {
        this.news = news;

        new Picasso.Builder(this)
                .build()
                .load(news.getImageUrl())
                .into(imageView);

        // Sets the toolbar title as well as the title text in the body.
        setTitle(news.getTitle());

        titleView.setText(news.getTitle());
        shortTextView.setText(news.getShortText());

        DateFormat dateFormat = new SimpleDateFormat(getString(R.string.news_details_published_on),
                Locale.getDefault());

        publishedView.setText(dateFormat.format(news.getPublishedOn()));

        // The author line is hidden when the author is null or empty and is never shown again in
        // this code.
        if (news.getAuthor() != null && !news.getAuthor().isEmpty()) {
            authorView.setText(String.format(getString(R.string.news_author), news.getAuthor()));
        } else {
            authorView.setVisibility(View.GONE);
        }

        bodyView.setText(news.getText());
        contentFlipper.setDisplayedChild(ViewState.MAIN.ordinal());

        // The button is shown on the same conditions under which continueReading has something to
        // open.
        if (news.getMagazine() != null || (news.getLink() != null && !this.news.getLink().isEmpty())) {
            continueButton.setVisibility(View.VISIBLE);
        }

        // Before the first resume, onResume tracks it.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            AnalyticsFactory.create(this).trackNewsDetails(this.news);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Cancelled calls, whether from a retry or from onDestroy, are ignored so they don't show
        // the offline panel.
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
        // A successful response must carry a body; requireNonNull throws NullPointerException when
        // it doesn't.
        if (response.isSuccessful()) {
            News news = (News) response.body();
            Objects.requireNonNull(news);
            showNews(news);
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            contentFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onAction() {
        // Retrying repeats the request with the same newsId.
        loadNews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_continue_reading)
            continueReading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        notificationView = findViewById(R.id.notification_view);
        contentFlipper = findViewById(R.id.view_flipper);
        imageView = findViewById(R.id.image_view);
        titleView = findViewById(R.id.text_view_title);
        shortTextView = findViewById(R.id.text_view_short_text);
        publishedView = findViewById(R.id.text_view_published_on);
        bodyView = findViewById(R.id.text_view_text);
        authorView = findViewById(R.id.text_view_author);
        continueButton = findViewById(R.id.button_continue_reading);

        continueButton.setOnClickListener(this);

        // A News passed in the intent is shown straight away with no network call, so newsCall
        // stays null on this path.
        if (getIntent().getSerializableExtra("NEWS") != null) {
            News news = (News) getIntent().getSerializableExtra("NEWS");
            Objects.requireNonNull(news);
            showNews(news);
        } else {
            // A missing "ID" extra gives -1, and the request is still sent with that value.
            newsId = getIntent().getIntExtra("ID", -1);
            loadNews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late response from reaching a destroyed screen.
        if (newsCall != null) {
            newsCall.cancel();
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

    @Override
    protected void onResume() {
        super.onResume();

        // Once a news item is known, every resume tracks it again, for example after coming back
        // from the magazine or the web link.
        if (news != null)
            AnalyticsFactory.create(this).trackNewsDetails(news);
    }

    private enum ViewState {
        /**
         * The constants must follow the order of the flipper's children.
         */
        LOADING, MAIN, NOTIFICATION
    }
}
