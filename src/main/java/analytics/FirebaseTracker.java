/*
 * Reports each app event to Firebase Analytics by filling a fresh Bundle with string or int
 * parameters and passing it to logEvent under a standard or custom event name. Screen visits share
 * the standard SELECT_CONTENT event and differ only in their CONTENT_TYPE value. Searches share
 * SEARCH and tell the screen apart by a "view" parameter. Magazine reading actions use custom
 * event names. No state is kept besides the shared FirebaseAnalytics instance, so the methods can
 * be called in any order.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.solreto.models.Button;
import com.solreto.models.Magazine;
import com.solreto.models.News;
import com.solreto.models.Publication;
import com.solreto.models.Section;
import com.solreto.models.TextArticle;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker implements AnalyticsTracker {
    /**
     * Obtained once in the constructor from FirebaseAnalytics.getInstance; every method logs
     * through it.
     */
    final FirebaseAnalytics firebase;

    public FirebaseTracker(Context context) {
        this.firebase = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Package-private factory used by AnalyticsFactory; it does the same as the public
     * constructor.
     */
    static AnalyticsTracker create(Context context) {
        return new FirebaseTracker(context);
    }

    @Override
    public void trackMagazineIndex(String magazineName, int magazineId) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazineName);
        // The id is sent as text here, so magazine 42 is logged as "42".
        bundle.putString("magazine_id", String.valueOf(magazineId));
        firebase.logEvent("magazine_index", bundle);
    }

    @Override
    public void trackArchive(Publication publication) {
        Bundle bundle = new Bundle();
        // This method and trackPublication log the same SELECT_CONTENT event with the publication
        // id and name; only CONTENT_TYPE tells them apart.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(publication.getId()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, publication.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Archive");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackNews() {
        Bundle bundle = new Bundle();
        // Only the content type is sent, with no item id or name.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "News");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackHomepage() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Homepage");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackPageRead(String magazineName, int magazineId, int pageNumber, Section section) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazineName);
        bundle.putInt("magazine_id", magazineId);
        // The page number goes in as text, so page 7 is logged as "7".
        bundle.putString("page_number", String.valueOf(pageNumber));
        // A null section leaves the "section" key out entirely instead of sending an empty value.
        if (section != null) {
            bundle.putString("section", section.getName());
        }
        firebase.logEvent("page_read", bundle);
    }

    @Override
    public void trackKiosk() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Kiosk");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackOnlineView(int id, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
        bundle.putString("title", title);
        firebase.logEvent("dolomiten_online_view", bundle);
    }

    @Override
    public void trackMagazineRead(String magazineName, int magazineId, int issueId) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazineName);
        bundle.putInt("magazine_id", magazineId);
        // The issue id fills ITEM_ID, and ITEM_NAME is the fixed word "publication". For example,
        // issue 1503 gives ITEM_ID "1503".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(issueId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "publication");
        firebase.logEvent("magazine_read", bundle);
    }

    @Override
    public void trackGames() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Games");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackArticleRead(String magazineName, int magazineId) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazineName);
        bundle.putInt("magazine_id", magazineId);
        // Shares the article_read event name with trackArticle. This variant carries only the
        // magazine fields, while trackArticle adds an item id and a title.
        firebase.logEvent("article_read", bundle);
    }

    @Override
    public void trackCoupons() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Coupons");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackArticle(String magazineName, int magazineId, TextArticle article) {
        Bundle bundle = new Bundle();
        // The article is dereferenced for its id and title, so a null article throws
        // NullPointerException.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(article.getId()));
        bundle.putString("magazine_name", magazineName);
        bundle.putString("magazine_id", String.valueOf(magazineId));
        bundle.putString("title", article.getTitle());
        firebase.logEvent("article_read", bundle);
    }

    @Override
    public void trackPublicationSearch(int pubId, String query) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        // The view label tells this search apart from the Magazine and Kiosk searches, which also
        // log SEARCH.
        bundle.putString("view", "Publication");
        firebase.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    @Override
    public void trackMagazineReadPreview(String magazineName, int magazineId, int issueId) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazineName);
        bundle.putInt("magazine_id", magazineId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(issueId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "publication");
        // Same parameters as trackMagazineRead; only the event name marks this as a preview.
        firebase.logEvent("magazine_read_preview", bundle);
    }

    @Override
    public void trackLogin() {
        Bundle bundle = new Bundle();
        // An empty Bundle is passed, so the standard LOGIN event carries no parameters.
        firebase.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    @Override
    public void trackMultimediaClick(Button button, String magazineName, int magazineId) {
        Bundle bundle = new Bundle();
        // The type comes from the button's own analytics label and is sent alongside the button id
        // and the magazine fields.
        bundle.putString("type", button.getAnalyticsType());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(button.getId()));
        bundle.putString("magazine_name", magazineName);
        bundle.putInt("magazine_id", magazineId);
        firebase.logEvent("multimedia_click", bundle);
    }

    @Override
    public void trackMagazineSearch(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putString("view", "Magazine");
        firebase.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    @Override
    public void trackMagazineDownload(Magazine magazine) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazine.getName());
        // The name and id are read from the Magazine object rather than passed as separate
        // arguments.
        bundle.putInt("magazine_id", magazine.getId());
        firebase.logEvent("magazine_download", bundle);
    }

    @Override
    public void trackNewsDetails(News news) {
        Bundle bundle = new Bundle();
        // Detail views reuse SELECT_CONTENT with a descriptive CONTENT_TYPE plus the item's name
        // and id.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "News details");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, news.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(news.getId()));
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackPublication(Publication publication) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(publication.getId()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, publication.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Publication");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackMagazinePreview(Magazine magazine) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Magazine preview");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, magazine.getName());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(magazine.getId()));
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackSignUp() {
        Bundle bundle = new Bundle();
        // The standard SIGN_UP event, sent with no parameters.
        firebase.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    @Override
    public void trackMagazineIndexClick(String magazineName, int magazineId, String sectionName) {
        Bundle bundle = new Bundle();
        bundle.putString("magazine_name", magazineName);
        bundle.putString("magazine_id", String.valueOf(magazineId));
        // The section name is passed through as given.
        bundle.putString("section", sectionName);
        firebase.logEvent("magazine_index_click", bundle);
    }

    @Override
    public void trackKioskSearch(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putString("view", "Kiosk");
        // The "Kiosk" view value marks this as the kiosk search.
        firebase.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    @Override
    public void trackDownloads() {
        Bundle bundle = new Bundle();
        // Same SELECT_CONTENT pattern as the other screen events, with "Downloads" as the content
        // type.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Downloads");
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
