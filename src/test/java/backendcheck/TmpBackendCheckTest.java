package backendcheck;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solreto.models.*;
import com.solreto.network.*;
import app.core.AuthSession;
import retrofit2.Response;
import java.util.ArrayList;

/** Temporary hand check of the backend stand-in through RestClient (deleted after the check). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class TmpBackendCheckTest {
    backend.BackendServer server;

    @Before public void up() throws Exception { server = backend.BackendServer.start(8765); System.setProperty("http.agent", "Dalvik/2.1.0"); }
    @After public void down() { server.stop(); }

    @Test public void check() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        RestClient.init(c);
        AuthToken anon = ((AuthApi) RestClient.createService(AuthApi.class)).requestAuthToken().execute().body();
        AuthSession.saveAuthToken(c, anon);
        PublicationGroup.Collection groups = ((PublicationApi) RestClient.createService(PublicationApi.class)).getPublicationGroups().execute().body();
        assertEquals(2, groups.getPublicationGroups().get(0).getPublications().size());
        assertEquals("Abbonati", groups.getMessage().getLabel());
        Publication p = groups.getPublicationGroups().get(0).getPublications().get(0);
        assertTrue(p.isArchiveEnabled()); assertTrue(p.getArchiveStartYear() > 2000);
        Magazine m = ((MagazineApi) RestClient.createService(MagazineApi.class)).getMagazine(101).execute().body();
        assertTrue(m.hasProduct()); assertEquals(101, m.getProduct().getMagazineId()); assertEquals(2f, m.getProduct().getPrice(), 0);
        assertEquals("free_read", m.getProduct().getFreeReadAction().getType());
        assertNotNull(m.getPublishedOn()); assertEquals(1, m.getAnnexes().size());
        Response<Void> r = ((NewsApi) RestClient.createService(NewsApi.class)).checkPost(4).execute();
        assertEquals(403, r.code());
        NewsPermissionError e = (NewsPermissionError) RestClient.parseError(c, r.errorBody(), NewsPermissionError.class);
        assertTrue(e.hasProduct()); assertEquals("This article is for subscribers", e.getMessage());
        Response<Void> fr = ((FreeReadApi) RestClient.createService(FreeReadApi.class)).createFreeRead(new ApiWrapper(new FreeRead(101, "4711", "Bianchi", "", "", ""))).execute();
        FreeReadError fe = RestClient.parseError(c, fr.errorBody(), FreeReadError.class);
        assertTrue(fe.isMissingUserData());
        assertTrue(((VoucherApi) RestClient.createService(VoucherApi.class)).createVoucher(new ApiWrapper(new Voucher("NATALE2026"))).execute().isSuccessful());
        assertFalse(((MagazineApi) RestClient.createService(MagazineApi.class)).getMagazine(101).execute().body().hasProduct());
        ArrayList<Magazine> bought = ((PurchaseHistoryApi) RestClient.createService(PurchaseHistoryApi.class)).getPurchases(1).execute().body();
        assertEquals(101, bought.get(0).getId());
        Response<AuthToken> bad = ((AuthApi) RestClient.createService(AuthApi.class)).createAuthToken(new ApiWrapper(new Login("giulia.rossi@example.org", "x"))).execute();
        assertEquals("Wrong e-mail or password", RestClient.parseError(c, bad.errorBody()).getMessage());
        AuthToken user = ((AuthApi) RestClient.createService(AuthApi.class)).createAuthToken(new ApiWrapper(new Login("giulia.rossi@example.org", "segreta1"))).execute().body();
        assertEquals("Giulia", user.getUser().getFirstName());
        AuthSession.saveAuthToken(c, user);
        assertEquals("Rossi", ((UserApi) RestClient.createService(UserApi.class)).getUser().execute().body().getLastName());
        SearchResults sr = ((SearchApi) RestClient.createService(SearchApi.class)).searchPages(1, "palio", "published_at", "desc", null).execute().body();
        assertEquals(3, sr.getResults().size()); assertNotNull(sr.getResults().get(0).getPublishedAt());
        assertEquals(7, ((NewsApi) RestClient.createService(NewsApi.class)).getPosts(1, 20).execute().body().size());
        assertEquals(2, ((CouponApi) RestClient.createService(CouponApi.class)).getCoupons().execute().body().get(0).getLocations().size());
        Device d = new Device(); ArrayList<Integer> ids = new ArrayList<>(); ids.add(3); d.setPublicationIds(ids);
        assertEquals(ids, ((DeviceApi) RestClient.createService(DeviceApi.class)).updateDeviceSettings("push1", new ApiWrapper(d)).execute().body().getPublicationIds());
        assertEquals("sub_monthly", ((PurchaseApi) RestClient.createService(PurchaseApi.class)).getInAppSubscriptions().execute().body().get(0).getIdentifier());
        // PDF through the library the app uses
        java.net.URL url = new java.net.URL(new Magazine(102).getPdfUrl(c));
        try (com.tom_roush.pdfbox.pdmodel.PDDocument doc = com.tom_roush.pdfbox.pdmodel.PDDocument.load(url.openStream())) {
            assertEquals(3, doc.getNumberOfPages());
            com.tom_roush.pdfbox.text.PDFTextStripper st = new com.tom_roush.pdfbox.text.PDFTextStripper();
            st.setStartPage(2); st.setEndPage(2);
            String t = st.getText(doc);
            System.out.println("PAGE2: " + t);
            assertTrue(t.contains("Il Palio di Ferrara cambia data"));
        }
        java.util.List<?> sections = app.core.MagazineStorage.createGson() != null ? null : null;
    }
}
