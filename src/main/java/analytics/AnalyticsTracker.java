/*
 * Declares the screen and action events the app reports, one method per event, each taking the ids
 * and names that event carries. FirebaseTracker and MatomoTracker implement it, and
 * AnalyticsFactory picks which one callers receive. An implementation may accept an event and send
 * nothing, as MatomoTracker does for the three search methods.
 */
package analytics;

import com.solreto.models.Button;
import com.solreto.models.Magazine;
import com.solreto.models.News;
import com.solreto.models.Publication;
import com.solreto.models.Section;
import com.solreto.models.TextArticle;

public interface AnalyticsTracker {
    void trackMagazineIndex(String magazineName, int magazineId);
    void trackArchive(Publication publication);
    void trackNews();
    void trackHomepage();
    /**
     * section may be null. FirebaseTracker then leaves the key out, and MatomoTracker sends an
     * empty string.
     */
    void trackPageRead(String magazineName, int magazineId, int pageNumber, Section section);
    void trackKiosk();
    void trackOnlineView(int id, String url);
    void trackMagazineRead(String magazineName, int magazineId, int issueId);
    void trackGames();
    void trackArticleRead(String magazineName, int magazineId);
    void trackCoupons();
    void trackArticle(String magazineName, int magazineId, TextArticle article);
    void trackPublicationSearch(int pubId, String query);
    void trackMagazineReadPreview(String magazineName, int magazineId, int issueId);
    void trackLogin();
    void trackMultimediaClick(Button button, String magazineName, int magazineId);
    void trackMagazineSearch(String query);
    void trackMagazineDownload(Magazine magazine);
    void trackNewsDetails(News news);
    void trackPublication(Publication publication);
    void trackMagazinePreview(Magazine magazine);
    void trackSignUp();
    void trackMagazineIndexClick(String magazineName, int magazineId, String sectionName);
    void trackKioskSearch(String query);
    void trackDownloads();
}
