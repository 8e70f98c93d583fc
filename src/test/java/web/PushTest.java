/*
 * Tests of push handling. push builds a Firebase RemoteMessage from key/value pairs and delivers
 * it to NotificationReceiveService on a separate thread, and opens reads the notification posted
 * under an id and returns the last intent of its content PendingIntent. startServer gives every
 * test a fresh backend and stopServer stops whichever server the field holds at the end. The
 * download tests then wait on MagazineStorage while the scheduled job runs, and the token tests
 * wait on DeviceStorage until the device settings are sent.
 */
package web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.solreto.models.Magazine;
import com.solreto.services.NotificationReceiveService;
import com.solreto.services.RegisterPushTokenService;
import com.solreto.ui.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import app.core.DeviceStorage;
import app.core.MagazineStorage;
import backend.BackendServer;
import testsupport.ShadowFirebaseMessaging;
import testsupport.Wait;

/** Push messages, the push token and the automatic download job. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's NotificationManager records posted notifications, which opens reads back by
     * id.
     */
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Web.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Firebase hands a data message to the declared messaging service, off the main thread. */
    private static void push(String... data) throws InterruptedException {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read as key, value pairs, two at a time. An odd count makes data[i + 1]
        // index past the end and throw.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        NotificationReceiveService service = Robolectric.setupService(NotificationReceiveService.class);
        // join makes the caller wait until the service has handled the message, so the
        // notification is posted before any assertion.
        Thread thread = new Thread(() -> service.onMessageReceived(message.build()));
        thread.start();
        thread.join();
    }

    private Intent opens(int id) {
        // getSavedIntents returns every intent the PendingIntent holds; the last one is the screen
        // the tests check.
        Intent[] intents = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void pushMessagesOpenTheirScreenByType() throws Exception {
        // The notification id follows item_id, so opens(1) reads the notification for item 1 and
        // opens(3) the one for item 3.
        push("type", "new_content", "item_id", "1", "title", "Nevicata su Ferrara", "message", "Trenta centimetri");
        assertEquals(NewsDetailsActivity.class.getName(), opens(1).getComponent().getClassName());
        assertEquals(1, opens(1).getIntExtra("ID", 0));
        push("type", "new_post", "item_id", "3", "title", "Il Palio cambia data", "message", "Si correra' a giugno");
        assertEquals(NewsDetailsWebActivity.class.getName(), opens(3).getComponent().getClassName());
        assertEquals("Il Palio cambia data", opens(3).getStringExtra("TITLE"));
        push("type", "new_url", "item_id", "4", "title", "Offerte", "message", "Tutte le offerte", "url", "https://example.org/offerte");
        assertEquals(WebViewActivity.class.getName(), opens(4).getComponent().getClassName());
        assertEquals("https://example.org/offerte", opens(4).getStringExtra("URL"));
        // A type with no specific screen falls back to MainActivity.
        push("type", "greeting", "item_id", "5", "title", "Benvenuti", "message", "Buona lettura");
        assertEquals(MainActivity.class.getName(), opens(5).getComponent().getClassName());
    }

    @Test
    public void newIssuePushDownloadsItWithTheJob() throws Exception {
        // With automatic_download set to true the issue notification also leads to the background
        // download job.
        push("type", "new_magazine", "item_id", "102", "title", "Gazzetta Estense n. 349", "message", "Il nuovo numero",
                "automatic_download", "true");
        assertEquals(PrepareMagazineActivity.class.getName(), opens(102).getComponent().getClassName());
        assertEquals(102, opens(102).getIntExtra("MAGAZINE_ID", 0));
        // the job dispatcher runs the job, which downloads and stores the issue
        Wait.until(() -> MagazineStorage.loadDownload(context, 102) != null);
        assertTrue(new File(MagazineStorage.magazineFilePath(context, 102, "magazine.pdf")).exists());
    }

    @Test
    public void failedDownloadJobRemovesTheFolderAndRunsAgain() throws Exception {
        // Stopping the backend before the push makes the job's download fail.
        server.stop();
        push("type", "new_magazine", "item_id", "102", "automatic_download", "true");
        // the job failed and asked for a reschedule: its next run waits for the retry backoff
        Wait.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertFalse(new File(MagazineStorage.magazineFilePath(context, 102, "magazine.pdf")).exists());
        assertNull(MagazineStorage.loadDownload(context, 102));

        // A new backend is up before the clock moves. Advancing the main looper by one minute
        // passes the backoff, so the retry downloads the issue.
        server = Web.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Wait.until(() -> MagazineStorage.loadDownload(context, 102) != null);
    }

    @Test
    public void jobForAnIssueAlreadyThereFinishes() throws Exception {
        // A stored download record for issue 106 makes the first job find the issue already
        // present and finish.
        MagazineStorage.saveDownload(context, MagazineStorage.toDownload(new Magazine(106)));
        push("type", "new_magazine", "item_id", "106", "automatic_download", "true");
        shadowOf(Looper.getMainLooper()).idle();
        // deleted later by the reader: the next push for it downloads it again
        MagazineStorage.deleteMagazine(context, 106);
        push("type", "new_magazine", "item_id", "106", "automatic_download", "true");
        Wait.until(() -> MagazineStorage.loadDownload(context, 106) != null);
    }

    @Test
    @Config(shadows = ShadowFirebaseMessaging.class)
    public void tokenServiceSendsTheDeviceSettings() {
        // The shadow serves this static token to the service instead of asking Firebase.
        ShadowFirebaseMessaging.token = "token-of-this-device";
        // handleIntent runs the service's work on the test thread. Waiting for DeviceStorage
        // covers the part that finishes asynchronously.
        Robolectric.buildIntentService(RegisterPushTokenService.class, new Intent()).handleIntent();
        Wait.until(() -> DeviceStorage.hasDevice(context));
    }

    @Test
    public void newPushTokenSendsTheDeviceSettings() {
        // the token the messaging service would have issued
        Robolectric.setupService(NotificationReceiveService.class).onNewToken("token-of-this-device");
        // Both checks pass only after the registration has been answered and stored.
        Wait.until(() -> DeviceStorage.hasDevice(context));
        assertNotNull(DeviceStorage.loadDevice(context));
    }
}
