/*
 * Shows one publication inside PublicationFragment, with its name as the toolbar title. A launch
 * with a full Publication object shows it at once. Otherwise the publication is fetched by the
 * "PUBLICATION_ID" extra, and a ViewFlipper switches between loading, content and a notification
 * with a retry button. The search menu item opens SearchActivity limited to this publication's id
 * and name.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import app.screens.PublicationFragment;

import com.solreto.models.Publication;
import com.solreto.network.PublicationApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

public class PublicationActivity extends AppCompatActivity implements Callback,
        NotificationView.ActionListener {

    /**
     * The ordinals serve as ViewFlipper child indexes, so the order must match the layout.
     */
    private enum PublicationState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    private ViewFlipper viewFlipper;
    /**
     * The only fetch in flight. It is cancelled before it is replaced and again in onDestroy.
     */
    private Call request;
    private int publicationId;
    private NotificationView notificationView;

    public static Intent newIntent(Context context, Publication publication) {
        Intent intent = new Intent(context, PublicationActivity.class);
        intent.putExtra("PUBLICATION", publication);
        return intent;
    }

    private void loadPublication() {
        if (request != null) {
            request.cancel();
        }
        viewFlipper.setDisplayedChild(PublicationState.LOADING.ordinal());
        request = RestClient.createService(PublicationApi.class).getPublication(publicationId);
        // The answer arrives in onResponse or onFailure, and both branches give the retry button
        // onAction, which comes back here.
        request.enqueue(this);
    }

    private void showPublication(Publication publication) {
        // The title set here is what the search menu later reads back as the publication name.
        Objects.requireNonNull(getSupportActionBar()).setTitle(publication.getName());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content,
                        PublicationFragment.newInstance(publication, null))
                // The answer may come after the state is saved; a recreated screen loads again.
                .commitAllowingStateLoss();
        viewFlipper.setDisplayedChild(PublicationState.MAIN.ordinal());
    }

    //region Callback

    @Override
    public void onFailure(Call call, Throwable t) {
        // A cancelled request comes from a new load or from destruction, so no offline notice is
        // shown.
        if (call.isCanceled()) {
            return;
        }
        t.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(PublicationState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A 2xx answer with a body is shown. Any other code shows a generic server error whose
        // button retries through onAction.
        if (response.isSuccessful()) {
            Publication publication = (Publication) response.body();
            Objects.requireNonNull(publication);
            showPublication(publication);
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(PublicationState.NOTIFICATION.ordinal());
        }
    }

    //endregion

    @Override
    public void onAction() {
        loadPublication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publication);

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);

        // A full object in the extras skips the network fetch. Its id is still kept for search.
        if (getIntent().getSerializableExtra("PUBLICATION") != null) {
            Publication publication = (Publication) Objects.requireNonNull(getIntent().getSerializableExtra("PUBLICATION"));
            publicationId = publication.getId();
            showPublication(publication);
        } else {
            // The id is -1 when neither extra is present, and that value is still sent to the
            // server.
            publicationId = getIntent().getIntExtra("PUBLICATION_ID", -1);
            loadPublication();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_publication, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing after the transition lets any shared-element return animation run.
            supportFinishAfterTransition();
            return true;
        } else if (id == R.id.search) {
            // The current toolbar title is passed as the publication name. After starting search,
            // the method still falls through to super.
            if (getSupportActionBar() != null) {
                String publicationName = Objects.requireNonNull(getSupportActionBar().getTitle()).toString();
                Intent intent = SearchActivity.createPublicationIntent(this, publicationName, publicationId);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
