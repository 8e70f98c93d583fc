/*
 * Gets a magazine ready to read and then hands it to MagazineReadActivity. The id and start page
 * come from extras or from a deep link matched against a regex. Fetched metadata decides the next
 * step: a purchase fragment when a product is attached, the reader at once when the stored
 * download is current, and a DownloadFragment otherwise. If the fetch fails or returns an error
 * code, a stored copy is opened when a download record exists, or else an error notice with retry
 * is shown. Opening the reader schedules a one-minute delayed notification about the first annex,
 * and a shared id registry keeps each id from being notified twice.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.MagazineStorage;
import app.core.NotificationHelper;
import app.core.NotificationIdRegistry;

import com.solreto.models.Download;
import com.solreto.models.Magazine;
import com.solreto.network.MagazineApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import java.util.Objects;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrepareMagazineActivity extends AppCompatActivity implements Callback,
        PurchaseFragment.PurchaseListener,
        DownloadFragment.DownloadStateListener,
        PurchaseFragment.PreviewListener {

    /**
     * The ordinals are used as ViewFlipper child indexes, so their order must follow the layout's
     * children.
     */
    private enum PrepareState {
        LOADING,
        CONTENT,
        NOTIFICATION
    }

    /**
     * Set from the "MAGAZINE_ID" extra (0 if missing) or, without that extra, from deep-link group
     * 1. It stays 0 when neither supplies a value.
     */
    private int magazineId;
    private String searchTerm;
    private Call call;
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private Magazine magazine;
    /**
     * The stored download record, read once in onCreate. When it is null there is no local copy,
     * so the offline fallback shows an error and the reader is never opened without downloading.
     */
    private Download download;
    /**
     * The reader's start page. It is 1 unless the "INITIAL_PAGE" extra or deep-link group 2
     * supplies one.
     */
    private int initialPage = 1;
    private ActivityResultLauncher loginLauncher;

    /**
     * The class is static and holds the application context, so the runnable that waits on the
     * Handler keeps no reference to the activity.
     */
    private static class AnnexNotifier implements Runnable {

        private final Context context;
        private final Magazine magazine;

        /**
         * Posts one push notification per map it is given, off the main thread. Tapping a
         * notification reopens this screen for the annex id.
         */
        private class AnnexSendTask extends AsyncTask<HashMap, Void, Void> {

            @Override
            protected Void doInBackground(HashMap... params) {
                for (HashMap item : params) {
                    NotificationHelper.showPushNotification(context,
                            item,
                            PrepareMagazineActivity.newIntent(context, magazine.getId()),
                            false);
                }
                return null;
            }
        }

        private AnnexNotifier(Context context, Magazine magazine) {
            this.context = context;
            this.magazine = magazine;
        }

        @Override
        public void run() {
            // Checked again when the runnable fires, because the annex may have been opened during
            // the wait, and openMagazine registers the ids it opens.
            if (NotificationIdRegistry.getInstance().contains(magazine.getId())) {
                return;
            }
            // The id is registered before the notification is sent, so a second runnable for the
            // same annex returns early.
            NotificationIdRegistry.getInstance().add(magazine.getId());
            HashMap<String, String> push = new HashMap<>();
            push.put("item_id", String.valueOf(magazine.getId()));
            push.put("image_url", magazine.getImageUrl());
            // The annexes_content string is formatted with the annex's name.
            push.put("message", String.format(context.getString(R.string.annexes_content), magazine.getName()));
            new AnnexSendTask().execute(push);
        }
    }

    public static Intent newIntent(Context context, int magazineId) {
        Intent intent = new Intent(context, PrepareMagazineActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        return intent;
    }

    public static Intent newIntentWithPage(Context context, int magazineId, int initialPage) {
        Intent intent = new Intent(context, PrepareMagazineActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("INITIAL_PAGE", initialPage);
        return intent;
    }

    public static Intent newIntentWithSearch(Context context, int magazineId, String term) {
        Intent intent = new Intent(context, PrepareMagazineActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("SEARCH_TERM", term);
        return intent;
    }

    /**
     * The user is asked to confirm only while a DownloadFragment fills the container. Confirming
     * cancels the download before finishing, and "no" keeps the screen open.
     */
    private void confirmExit() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(fragment instanceof DownloadFragment)) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.prepare_magazine_exit_confirmation_title)
                .setMessage(R.string.prepare_magazine_exit_confirmation_description)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    DownloadFragment downloadFragment = (DownloadFragment) fragment;
                    downloadFragment.cancelDownload();
                    finish();
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * This is the offline fallback. A stored copy is tried only when a download record exists. If
     * the file is missing, or there is no record, the error notice is shown.
     */
    private void loadMagazine() {
        if (download != null) {
            try {
                magazine = MagazineStorage.loadMagazine(this, magazineId);
                openMagazine(magazine);
                return;
            } catch (FileNotFoundException exception) {
                exception.printStackTrace();
                // ignored, show notification
            }
        }
        showLoadError();
    }

    /**
     * Cancelling the old call makes its onFailure return on isCanceled. Without that, its fallback
     * could open a stored copy after a newer fetch was started.
     */
    private void loadMagazineData() {
        if (call != null) {
            call.cancel();
        }
        viewFlipper.setDisplayedChild(PrepareState.LOADING.ordinal());
        call = RestClient.createService(MagazineApi.class).getMagazine(magazineId);
        call.enqueue(this);
    }

    /**
     * scheduleAnnexNotification reads the field magazine, not this parameter. Every caller sets
     * the field first or passes the field itself.
     */
    private void openMagazine(Magazine magazine) {
        scheduleAnnexNotification();
        // Registering the opened id keeps any pending annex notifier for this same id from firing.
        NotificationIdRegistry.getInstance().add(magazine.getId());
        Intent intent = MagazineReadActivity.newIntent(this, magazine,
                searchTerm);
        intent.putExtra("INITIAL_PAGE", initialPage);

        startActivity(intent);
        // Finishing here means that going back from the reader skips this screen.
        finish();
    }

    /**
     * Group 1 must be present and numeric, otherwise requireNonNull or parseInt throws. Group 2 is
     * optional. For example, a match with groups "17" and "3" sets magazineId 17 and initialPage
     * 3. With no match, both fields keep their values.
     */
    private void parseDeepLink() {
        String regex = getString(R.string.deep_linking_parsing_regex);
        Uri data = getIntent().getData();
        if (data == null) {
            return;
        }
        String uri = getIntent().getData().toString();

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(uri);
        if (matcher.find()) {
            magazineId = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
            if (matcher.group(2) != null) {
                initialPage = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
            }
        }
    }

    private void showLoadError() {
        notificationView.setTitle(R.string.notification_server_error_title);
        notificationView.setDescription(R.string.notification_server_error_description);
        // Retry runs the full network fetch again, not only the local fallback.
        notificationView.setAction(R.string.notification_server_error_action,
                () -> {
                    loadMagazineData();
                });
        notificationView.setIcon(R.drawable.ic_notification_server_error);
        viewFlipper.setDisplayedChild(PrepareState.NOTIFICATION.ordinal());
    }

    private void showMagazineDetail(Magazine magazine) {
        PurchaseFragment fragment;
        // Only an issue published today passes its publication id to the fragment along with the
        // product.
        if (DateUtils.isToday(magazine.getPublishedOn().getTime())) {
            fragment = PurchaseFragment.newInstance(magazine.getProduct(), magazine.getPublicationId());
        } else {
            fragment = PurchaseFragment.newInstance(magazine.getProduct());
        }
        fragment.setListener(this);
        fragment.setPreviewListener(this);
        // The answer may come after the state is saved; a recreated screen loads again.
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    private void scheduleAnnexNotification() {
        // Only the first annex is considered, and only when it has not already been registered.
        if (magazine.getAnnexes() == null || magazine.getAnnexes().size() == 0) {
            return;
        }
        Magazine annex = (Magazine) magazine.getAnnexes().get(0);
        if (NotificationIdRegistry.getInstance().contains(annex.getId())) {
            return;
        }
        // Handler() binds to the looper of the calling thread, here the main one.
        Handler handler = new Handler();
        // One minute. The application context keeps the delayed runnable
        // from holding this activity.
        handler.postDelayed(new AnnexNotifier(getApplicationContext(), annex), DateUtils.MINUTE_IN_MILLIS);
    }

    private void showMagazineContent(Magazine magazine) {
        DownloadFragment fragment = DownloadFragment.newInstance(magazine);
        fragment.setStateListener(this);
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    //region Callback

    @Override
    public void onFailure(Call call, Throwable t) {
        if (call.isCanceled()) {
            return;
        }
        // A network failure falls back to the stored copy, if there is one.
        loadMagazine();
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            magazine = (Magazine) response.body();
            Objects.requireNonNull(magazine);
            setTitle(magazine.getName());
            if (magazine.hasProduct()) {
                showMagazineDetail(magazine);
            } else {
                // The reader opens at once only when a download exists and does not need updating.
                // The return skips the CONTENT flip because the activity is finishing.
                if (download != null && !download.requiresUpdate(magazine)) {
                    openMagazine(magazine);
                    return;
                } else {
                    showMagazineContent(magazine);
                }
            }
            viewFlipper.setDisplayedChild(PrepareState.CONTENT.ordinal());
        } else {
            // Any non-2xx answer takes the same stored-copy fallback as a network failure.
            loadMagazine();
        }
    }

    //endregion

    //region PurchaseFragment.PurchaseListener

    @Override
    public void onPurchaseFinished() {
        // The metadata is fetched again after a purchase, so the magazine moves on to downloading
        // or opening.
        loadMagazineData();
    }

    //endregion

    //region PurchaseFragment.PreviewListener

    @Override
    public void onPreview() {
        // Makes the same current-download check as the branch in onResponse for magazines without
        // a product.
        if (download != null && !download.requiresUpdate(magazine)) {
            openMagazine(magazine);
        } else {
            showMagazineContent(magazine);
        }
    }

    //endregion

    //region DownloadFragment.DownloadStateListener

    @Override
    public void onStateChanged(boolean complete) {
        if (complete) {
            // A download record is built from the fetched magazine and saved, so later visits and
            // offline starts find it.
            MagazineStorage.saveDownload(this, MagazineStorage.toDownload(magazine));
            openMagazine(magazine);
        } else {
            // A failed or cancelled download removes the partly stored files before the error is
            // shown.
            MagazineStorage.deleteMagazine(this, magazineId);
            showLoadError();
        }
    }

    //endregion

    @Override
    public void onLoginRequested() {
        Intent intent = LoginActivity.newIntent(this);
        loginLauncher.launch(intent);
    }

    @Override
    public void onBackPressed() {
        // confirmExit finishes the activity itself, or after the user confirms
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that it exists before the activity starts. Every
        // login result triggers a new fetch.
        loginLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        loadMagazineData();
                    }
                });

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_magazine);
        // Explicit extras take priority. The deep-link data is parsed only when no "MAGAZINE_ID"
        // extra is present.
        if (getIntent().hasExtra("MAGAZINE_ID")) {
            magazineId = getIntent().getIntExtra("MAGAZINE_ID", 0);
            searchTerm = getIntent().getExtras().getString("SEARCH_TERM", null);
            initialPage = getIntent().getIntExtra("INITIAL_PAGE", 1);
        } else {
            parseDeepLink();
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Loaded before the first fetch because every fallback and skip decision reads it.
        download = MagazineStorage.loadDownload(getApplication(), magazineId);

        notificationView = findViewById(R.id.notification_view);

        viewFlipper = findViewById(R.id.view_flipper);
        loadMagazineData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through the same confirm-exit logic as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
