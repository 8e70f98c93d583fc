package analytics;

import android.content.Context;

import com.solreto.models.Button;
import com.solreto.models.Magazine;
import com.solreto.models.News;
import com.solreto.models.Publication;
import com.solreto.models.Section;
import com.solreto.models.TextArticle;

import da.b_2;
import da.c_2;
import da.d_2;
import da.e_2;
import da.f_2;

/**
 * Every event carries dimension 10 "app" and dimension 1 "4.22.1". The other indices have a fixed
 * use: 2 id, 3 name, 4 section, 5 page, 6 magazine id, 7 magazine name, 8 button type, 9 url or
 * title.
 */
public class MatomoTracker implements AnalyticsTracker {

    /**
     * Shared by all instances and built only on the first construction, so the url and id given to
     * later instances are not used.
     */
    private static e_2 tracker;

    public MatomoTracker(Context context, String url, int id) {
        if (tracker == null) {
            tracker = f_2.b(url, id)
                    .a(b_2.d(context.getApplicationContext()));
            tracker.k(30 * 1000);
        }
    }

    private d_2 buildAppEvent(String value) {
        // The action name is prefixed, so "Archive" becomes "App/Archive".
        d_2 event = new d_2().c(c_2.ACTION_NAME, "App/"+value);
        setDimension(event, 10, "app");
        setDimension(event, 1, "4.22.1");
        return event;
    }

    static AnalyticsTracker create(Context context, String url, int id) {
        return new MatomoTracker(context, url, id);
    }

    // Sets the custom dimension with the given index on the event
    private void setDimension(d_2 event, int position, String value) {
        fa.a_2.b(event, position, value);
    }

    /**
     * Same event as buildAppEvent, sent at once with no extra dimensions; keep the common
     * dimensions in both methods in step.
     */
    private void sendAppEvent(String value) {
        d_2 event = new d_2().c(c_2.ACTION_NAME, "App/"+value);
        setDimension(event, 10, "app");
        setDimension(event, 1, "4.22.1");
        tracker.l(event);
    }

    private d_2 buildPageEvent(String value) {
        // The value serves as name, category and path, so "page_read" gives path "/page_read"; the
        // action is always "click".
        d_2 event = new d_2().c(c_2.ACTION_NAME, value)
                .c(c_2.EVENT_CATEGORY, value)
                .c(c_2.URL_PATH, "/"+value)
                .c(c_2.EVENT_ACTION, "click");
        setDimension(event, 10, "app");
        setDimension(event, 1, "4.22.1");
        return event;
    }

    @Override
    public void trackMagazineIndex(String magazineName, int magazineId) {
        d_2 event = buildPageEvent("magazine_index");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        tracker.l(event);
    }

    @Override
    public void trackArchive(Publication publication) {
        d_2 event = buildAppEvent("Archive");
        setDimension(event, 3, publication.getName());
        setDimension(event, 2, String.valueOf(publication.getId()));
        tracker.l(event);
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
        d_2 event = buildPageEvent("page_read");
        setDimension(event, 5, String.valueOf(pageNumber));
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 7, magazineName);
        // A null section is sent as an empty dimension 4 instead of being left out.
        String sectionName = section != null ? section.getName() : "";
        setDimension(event, 4, sectionName);
        tracker.l(event);
    }

    @Override
    public void trackKiosk() {
        sendAppEvent("Kiosk");
    }

    @Override
    public void trackOnlineView(int id, String url) {
        d_2 event = buildPageEvent("dolomiten_online_view");
        setDimension(event, 2, String.valueOf(id));
        setDimension(event, 9, url);
        tracker.l(event);
    }

    @Override
    public void trackMagazineRead(String magazineName, int magazineId, int issueId) {
        d_2 event = buildPageEvent("magazine_read");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(issueId));
        setDimension(event, 3, "publication");
        tracker.l(event);
    }

    @Override
    public void trackGames() {
        sendAppEvent("Games");
    }

    @Override
    public void trackArticleRead(String magazineName, int magazineId) {
        d_2 event = buildPageEvent("article_read");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        tracker.l(event);
    }

    @Override
    public void trackCoupons() {
        sendAppEvent("Coupons");
    }

    @Override
    public void trackArticle(String magazineName, int magazineId, TextArticle article) {
        // Shares the article_read name with trackArticleRead, but adds the article id and title.
        d_2 event = buildPageEvent("article_read");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(article.getId()));
        setDimension(event, 9, article.getTitle());
        tracker.l(event);
    }

    /**
     * Sends nothing with this backend; the magazine and kiosk searches do the same.
     */
    @Override
    public void trackPublicationSearch(int pubId, String query) {
        // not supported
    }

    @Override
    public void trackMagazineReadPreview(String magazineName, int magazineId, int issueId) {
        d_2 event = buildPageEvent("magazine_read_preview");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(issueId));
        setDimension(event, 3, "publication");
        tracker.l(event);
    }

    @Override
    public void trackLogin() {
        // Sent with only the common dimensions.
        d_2 event = buildPageEvent("login");
        tracker.l(event);
    }

    @Override
    public void trackMultimediaClick(Button button, String magazineName, int magazineId) {
        d_2 event = buildPageEvent("multimedia_click");
        setDimension(event, 8, button.getAnalyticsType());
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 2, String.valueOf(button.getId()));
        tracker.l(event);
    }

    @Override
    public void trackMagazineSearch(String query) {
        // not supported
    }

    @Override
    public void trackMagazineDownload(Magazine magazine) {
        d_2 event = buildPageEvent("magazine_download");
        setDimension(event, 7, magazine.getName());
        setDimension(event, 6, String.valueOf(magazine.getId()));
        tracker.l(event);
    }

    @Override
    public void trackNewsDetails(News news) {
        d_2 event = buildAppEvent("News details");
        setDimension(event, 3, news.getTitle());
        setDimension(event, 2, String.valueOf(news.getId()));
        tracker.l(event);
    }

    @Override
    public void trackPublication(Publication publication) {
        d_2 event = buildAppEvent("Publication");
        setDimension(event, 3, publication.getName());
        setDimension(event, 2, String.valueOf(publication.getId()));
        tracker.l(event);
    }

    @Override
    public void trackMagazinePreview(Magazine magazine) {
        d_2 event = buildAppEvent("Magazine preview");
        setDimension(event, 3, magazine.getName());
        setDimension(event, 2, String.valueOf(magazine.getId()));
        tracker.l(event);
    }

    @Override
    public void trackSignUp() {
        d_2 event = buildPageEvent("sign_up");
        tracker.l(event);
    }

    @Override
    public void trackMagazineIndexClick(String magazineName, int magazineId, String sectionName) {
        d_2 event = buildPageEvent("magazine_index_click");
        setDimension(event, 7, magazineName);
        setDimension(event, 6, String.valueOf(magazineId));
        setDimension(event, 4, sectionName);
        tracker.l(event);
    }

    @Override
    public void trackKioskSearch(String query) {
        // not supported
    }

    @Override
    public void trackDownloads() {
        sendAppEvent("Downloads");
    }
}
