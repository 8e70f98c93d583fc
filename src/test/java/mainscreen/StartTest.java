/*
 * Follows the app from start-up: App is the application class, and SplashActivity shows a loading
 * state while it obtains an auth token, then finishes and starts MainActivity. A second splash,
 * started with the token already stored, finishes during setup. When the server is down or refuses
 * the app key, the splash shows an error whose title matches the cause, and its action button
 * retries once a working server is back on the same port.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;

import com.solreto.App;
import com.solreto.ui.MainActivity;
import com.solreto.ui.SplashActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AuthSession;
import backend.BackendServer;
import testsupport.Backend;
import testsupport.WithBackend;
import testsupport.Wait;

/** The start: App, then SplashActivity fetching a token, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithBackend {

    @Test
    public void startFetchesTokenAndOpensMainScreen() {
        // Robolectric builds the manifest's application class, so App's own start-up has already
        // run.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewFlipper flipper = splash.findViewById(R.id.view_flipper);
        assertEquals(0, flipper.getDisplayedChild()); // loading

        // Waits for the token request to end; the token must then be stored and MainActivity
        // started.
        Wait.until(splash::isFinishing);
        assertNotNull(AuthSession.getToken(splash));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // With the stored token the next start opens the main screen at once.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No wait is needed: with a stored token the splash finishes during setup itself.
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineStartShowsNotificationAndRetries() throws Exception {
        // No server answers, so the token request fails and the flipper switches to its error
        // child 1.
        stopServerNow();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewFlipper flipper = splash.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 1);
        TextView title = splash.findViewById(R.id.text_view_name);
        assertEquals(splash.getString(R.string.notification_no_connection_title), title.getText().toString());

        // Started again on port 8765 so the retry reaches it, and assigned to the inherited server
        // field.
        server = BackendServer.start(8765);
        splash.findViewById(R.id.button_action).performClick();
        // The click must show the loading child again at once, before any answer arrives.
        assertEquals(0, flipper.getDisplayedChild());
        Wait.until(splash::isFinishing);
        assertNotNull(AuthSession.getToken(splash));
    }

    @Test
    public void refusedStartShowsServerErrorAndRetries() throws Exception {
        stopServerNow();
        // The changed app_key makes the backend refuse the app's key, which the splash must report
        // as a server error, not as a missing connection.
        server = Backend.startWith(data -> data.addProperty("app_key", "another-app"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewFlipper flipper = splash.findViewById(R.id.view_flipper);
        Wait.until(() -> flipper.getDisplayedChild() == 1);
        TextView title = splash.findViewById(R.id.text_view_name);
        assertEquals(splash.getString(R.string.notification_server_error_title), title.getText().toString());

        // The refusing server holds the port, so it is stopped before a plain one starts there.
        stopServerNow();
        server = BackendServer.start(8765);
        splash.findViewById(R.id.button_action).performClick();
        Wait.until(splash::isFinishing);
        assertNotNull(AuthSession.getToken(splash));
    }
}
