/*
 * Reports the same events to a Matomo server through one process-wide Tracker, which queues hits
 * and dispatches them every 30 seconds. Each event starts from one of two templates. An app event
 * has its action name prefixed with "App/". A page event uses its name for the action name, the
 * category and the URL path, with a fixed "click" action. Both templates stamp custom dimensions
 * 10 and 1 with fixed strings. Callers then add numbered dimensions for ids, names, pages and
 * sections before passing the event to tracker.track.
 */
package analytics;

import android.content.Context;

import com.solreto.models.Button;
import com.solreto.models.Magazine;
import com.solreto.models.News;
import com.solreto.models.Publication;
import com.solreto.models.Section;
import com.solreto.models.TextArticle;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.QueryParams;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.CustomDimension;

public class MatomoTracker implements AnalyticsTracker {

    /**
     * Static, so every MatomoTracker shares one Tracker, built by the first constructor call and
     * reused afterwards.
     */
    private static Tracker tracker;

    public MatomoTracker(Context context, String url, int id) {
        // Only the first construction uses url and id; later instances keep the existing tracker
        // whatever arguments they receive.
        if (tracker == null) {
            // Matomo.getInstance receives the application context, not the context the caller
            // passed in.
            tracker = TrackerBuilder.createDefault(url, id)
                    .build(Matomo.getInstance(context.getApplicationContext()));
            // The interval is in milliseconds: 30 * 1000 = 30000, so queued events are dispatched
            // every 30 seconds.
            tracker.setDispatchInterval(30 * 1000);
        }
    }

    private TrackMe buildAppEvent(String value) {
        // For example, "Archive" becomes the action name "App/Archive"; no URL path or category is
        // set.
        TrackMe event = new TrackMe().set(QueryParams.ACTION_NAME, "App/"+value);
        setDimension(event, 10, "app");
        setDimension(event, 1, "4.22.1");
        return event;
    }

    /**
     * Package-private factory called by AnalyticsFactory with the configured url and numeric id.
     */
    static AnalyticsTracker create(Context context, String url, int id) {
        return new MatomoTracker(context, url, id);
    }

    // Sets the custom dimension with the given index on the event
    private void setDimension(TrackMe event, int position, String value) {
        CustomDimension.setDimension(event, position, value);
    }

    /**
     * Builds the same event as buildAppEvent and tracks it immediately, for events that need no
     * further dimensions.
     */
    private void sendAppEvent(String value) {
        TrackMe event = new TrackMe().set(QueryParams.ACTION_NAME, "App/"+value);
        setDimension(event, 10, "app");
        setDimension(event, 1, "4.22.1");
        tracker.track(event);
    }

    private TrackMe buildPageEvent(String value) {
        // For "login", this sets the action name and category to "login", the URL path to "/login"
        // and the event action to "click".
        TrackMe event = new TrackMe().set(QueryParams.ACTION_NAME, value)
                .set(QueryParams.EVENT_CATEGORY, value)
                .set(QueryParams.URL_PATH, "/"+value)
                .set(QueryParams.EVENT_ACTION, "click");
        setDimension(event, 10, "app");
        setDimension(event, 1, "4.22.1");
        return event;
    }

    @Override
    public void trackMagazineIndex(String magazineName, int magazineId) {
        TrackMe event = buildPageEvent("magazine_index");
        // Dimension 7 carries the magazine name and dimension 6 its id, the same slots every
        // magazine event in this class uses.
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        tracker.track(event);
    }

    @Override
    public void trackArchive(Publication publication) {
        TrackMe event = buildAppEvent("Archive");
        setDimension(event, 3, publication.getName());
        // App events put the item name in dimension 3 and its id in dimension 2.
        setDimension(event, 2, String.valueOf(publication.getId()));
        tracker.track(event);
    }

    @Override
    public void trackNews() {
        sendAppEvent("News");
    }

    @Override
    public void trackHomepage() {
        sendAppEvent("Homepage");
    }

    @Override
    public void trackPageRead(String magazineName, int magazineId, int pageNumber, Section section) {
        TrackMe event = buildPageEvent("page_read");
        // Page 7 is sent in dimension 5 as "7".
        setDimension(event, 5, String.valueOf(pageNumber));
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 7, magazineName);
        // A null section is sent as an empty string, so dimension 4 is always set for page reads.
        String sectionName = section != null ? section.getName() : "";
        setDimension(event, 4, sectionName);
        tracker.track(event);
    }

    @Override
    public void trackKiosk() {
        sendAppEvent("Kiosk");
    }

    @Override
    public void trackOnlineView(int id, String url) {
        TrackMe event = buildPageEvent("dolomiten_online_view");
        setDimension(event, 2, String.valueOf(id));
        // The second argument goes into dimension 9, the slot trackArticle uses for the article
        // title.
        setDimension(event, 9, url);
        tracker.track(event);
    }

    @Override
    public void trackMagazineRead(String magazineName, int magazineId, int issueId) {
        TrackMe event = buildPageEvent("magazine_read");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        // The issue id fills dimension 2 and the fixed word "publication" fills dimension 3,
        // matching the id and name slots of app events.
        setDimension(event, 2, String.valueOf(issueId));
        setDimension(event, 3, "publication");
        tracker.track(event);
    }

    @Override
    public void trackGames() {
        sendAppEvent("Games");
    }

    @Override
    public void trackArticleRead(String magazineName, int magazineId) {
        TrackMe event = buildPageEvent("article_read");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        tracker.track(event);
    }

    @Override
    public void trackCoupons() {
        sendAppEvent("Coupons");
    }

    @Override
    public void trackArticle(String magazineName, int magazineId, TextArticle article) {
        // Reuses the article_read name of trackArticleRead and adds the article id in dimension 2
        // and its title in dimension 9.
        TrackMe event = buildPageEvent("article_read");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(article.getId()));
        setDimension(event, 9, article.getTitle());
        tracker.track(event);
    }

    @Override
    public void trackPublicationSearch(int pubId, String query) {
        // not supported
    }

    @Override
    public void trackMagazineReadPreview(String magazineName, int magazineId, int issueId) {
        TrackMe event = buildPageEvent("magazine_read_preview");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(issueId));
        setDimension(event, 3, "publication");
        tracker.track(event);
    }

    @Override
    public void trackLogin() {
        // Login carries only the template's action fields and its two fixed dimensions.
        TrackMe event = buildPageEvent("login");
        tracker.track(event);
    }

    @Override
    public void trackMultimediaClick(Button button, String magazineName, int magazineId) {
        TrackMe event = buildPageEvent("multimedia_click");
        // Dimension 8 holds the button's analytics type; no other event in this class sets it.
        setDimension(event, 8, button.getAnalyticsType());
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(button.getId()));
        tracker.track(event);
    }

    @Override
    public void trackMagazineSearch(String query) {
        // not supported
    }

    @Override
    public void trackMagazineDownload(Magazine magazine) {
        TrackMe event = buildPageEvent("magazine_download");
        setDimension(event, 7, magazine.getName());
        setDimension(event, 6, String.valueOf(magazine.getId()));
        tracker.track(event);
    }

    @Override
    public void trackNewsDetails(News news) {
        TrackMe event = buildAppEvent("News details");
        setDimension(event, 3, news.getTitle());
        setDimension(event, 2, String.valueOf(news.getId()));
        tracker.track(event);
    }

    @Override
    public void trackPublication(Publication publication) {
        TrackMe event = buildAppEvent("Publication");
        setDimension(event, 3, publication.getName());
        setDimension(event, 2, String.valueOf(publication.getId()));
        tracker.track(event);
    }

    @Override
    public void trackMagazinePreview(Magazine magazine) {
        TrackMe event = buildAppEvent("Magazine preview");
        setDimension(event, 3, magazine.getName());
        setDimension(event, 2, String.valueOf(magazine.getId()));
        tracker.track(event);
    }

    @Override
    public void trackSignUp() {
        TrackMe event = buildPageEvent("sign_up");
        tracker.track(event);
    }

    @Override
    public void trackMagazineIndexClick(String magazineName, int magazineId, String sectionName) {
        TrackMe event = buildPageEvent("magazine_index_click");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        // Dimension 4 holds the section name, the same slot trackPageRead uses.
        setDimension(event, 4, sectionName);
        tracker.track(event);
    }

    @Override
    public void trackKioskSearch(String query) {
        // not supported
    }

    @Override
    public void trackDownloads() {
        // Sent as the app event "App/Downloads" with no extra dimensions.
        sendAppEvent("Downloads");
    }
}
