/*
 * Exercises the REST client against a local HttpServer bound to the host and port the client is
 * set up for. It checks the query parameters each request carries, how the JSON envelope around an
 * answer is unwrapped, how the shared Gson reads and writes dates, and how error bodies are
 * parsed. Only the first test sets the server field, and it is closed after each test so the fixed
 * port is free again.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.solreto.models.AuthToken;
import com.solreto.models.FreeReadError;
import com.solreto.models.Publication;
import com.solreto.network.PublicationApi;
import com.solreto.network.RestClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.AuthSession;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

/** RestClient as App.onCreate sets it up (service_host is http://127.0.0.1:8765). */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Created only by the request test and null otherwise, hence the null check in stop.
     */
    private HttpServer server;

    @After
    public void stop() {
        // Stopping with no delay frees the fixed port at once for the next test that binds it.
        if (server != null) server.stop(0);
    }

    @Test
    public void requestCarriesAppInfoAndTokenAndAnswerIsUnwrapped() throws Exception {
        // The handler adds its entry before sending the reply, so the entry is in place once
        // execute returns.
        List<String> queries = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Records path and query, so get(0) and get(1) hold the request without a token and
            // the one with it, in that order.
            queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            // Every request gets the same answer wrapped in a data object; the assertions below
            // show the client returns only the inner object.
            byte[] body = "{\"data\":{\"id\":5,\"name\":\"Voce\",\"archive_enabled\":true}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // Android's runtime always sets it; the JVM under Robolectric does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");

        // This call runs before any token is saved; its result is dropped and only its recorded
        // query matters.
        RestClient.createService(PublicationApi.class).getPublication(5).execute();
        AuthSession.saveAuthToken(context, new AuthToken("tok1", null));
        Publication publication = RestClient.createService(PublicationApi.class).getPublication(5).execute().body();

        assertEquals("/api/v4/publications/5.json?system=android_v4&app_key=kiosk-local-key&appbuild=4976", queries.get(0));
        // Saving the token changes nothing else: the second query is the first one with token
        // appended last.
        assertEquals(queries.get(0) + "&token=tok1", queries.get(1));
        assertEquals(5, publication.getId());
        assertEquals("Voce", publication.getName());
        assertTrue(publication.isArchiveEnabled());
    }

    @Test
    public void everyDatePatternIsRead() {
        Gson gson = RestClient.getGson();
        // 2024-03-05 10:20:30.123 UTC
        long millis = 1709634030123L;
        // Without fractional seconds the same instant reads 123 ms earlier; with or without a
        // trailing Z the fractional form reads the exact millis, so a string with no zone is taken
        // as UTC.
        assertEquals(new Date(millis - 123), gson.fromJson("\"2024-03-05T10:20:30\"", Date.class));
        assertEquals(new Date(millis), gson.fromJson("\"2024-03-05T10:20:30.123\"", Date.class));
        assertEquals(new Date(millis), gson.fromJson("\"2024-03-05T10:20:30.123Z\"", Date.class));
        // 1709634030123 minus 1709596800000 is 37230123 ms, that is 10:20:30.123, so a date alone
        // reads as midnight UTC.
        assertEquals(new Date(1709596800000L), gson.fromJson("\"2024-03-05\"", Date.class));
        assertEquals(new Date(millis - 123), gson.fromJson("\"Mar 05, 2024 10:20:30\"", Date.class));
    }

    @Test
    public void dateIsWrittenInUtcWhateverTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        // A zone off UTC would make a writer that used the device zone produce a different hour;
        // the default is process-wide, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            Gson gson = RestClient.getGson();
            Date date = new Date(1709634030000L);
            assertEquals("\"2024-03-05T10:20:30\"", gson.toJson(date));
            // Round trip: the written form reads back to the same instant, as the millis here are
            // zero.
            assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void parseErrorReadsJsonErrorBodyIntoGivenClass() {
        ResponseBody body = ResponseBody.create(MediaType.parse("application/json"),
                "{\"errors\":[\"Email missing\",\"Phone missing\"],\"missing_user_data\":true}");
        // The errors array is joined with a comma and a space into the message, and
        // missing_user_data maps to its own flag.
        FreeReadError error = RestClient.parseError(RuntimeEnvironment.getApplication(), body, FreeReadError.class);
        assertEquals("Email missing, Phone missing", error.getMessage());
        assertTrue(error.isMissingUserData());
    }
}
