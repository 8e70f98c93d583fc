/*
 * Drives KioskFragment against a local backend and checks which child fragment it shows for the
 * answer it gets. Several publications give a groups list, a single remaining publication gives
 * that publication's issue list, and an answer with no groups gives an empty notice. Each test
 * waits for the asynchronous load by polling the child fragment or the flipper, then inspects rows
 * and the intents that clicks start. The last test checks that an answer arriving after the state
 * is saved is still shown once the host comes back.
 */
package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.solreto.models.Publication;
import com.solreto.ui.KioskFragment;
import com.solreto.ui.PublicationActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.screens.PublicationFragment;
import app.screens.PublicationGroupsFragment;
import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * Set by the tests that use the shared backend; the test that runs its own HttpServer leaves
     * it null.
     */
    private BackendServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Returns the first child fragment, or null before the kiosk has added one; tests poll it for
     * its type.
     */
    private static Fragment child(KioskFragment kiosk) {
        List<Fragment> children = kiosk.getChildFragmentManager().getFragments();
        return children.isEmpty() ? null : children.get(0);
    }

    @Test
    public void groupsShowMessageAndCoverOpensPublication() throws Exception {
        // An empty edit keeps the backend's default data.
        server = Backend.startWith(data -> { });
        KioskFragment kiosk = new KioskFragment();
        AppCompatActivity activity = Screen.host(kiosk);

        // The view is searched only once the child has the expected type and a created view.
        Wait.until(() -> child(kiosk) instanceof PublicationGroupsFragment && child(kiosk).getView() != null);
        View groups = child(kiosk).getView();
        assertEquals("Tutti i quotidiani a 9,99 EUR al mese",
                ((TextView) groups.findViewById(R.id.message_text)).getText().toString());
        TextView button = groups.findViewById(R.id.message_button);
        assertEquals("Abbonati", button.getText().toString());
        // The message button opens its link with ACTION_VIEW.
        button.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/abbonamenti", link.getDataString());

        RecyclerView list = groups.findViewById(R.id.recycler_view);
        View group = Screen.row(list, 0);
        assertEquals("Quotidiani", ((TextView) group.findViewById(R.id.title)).getText().toString());
        // Each group row holds its own nested list of covers, and row 1 here is the second
        // publication.
        RecyclerView covers = group.findViewById(R.id.recycler_view);
        assertEquals(2, covers.getAdapter().getItemCount());
        Screen.row(covers, 1).performClick();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationActivity.class.getName(), open.getComponent().getClassName());
        // The chosen publication is passed whole as a serializable extra.
        assertEquals("Corriere del Delta", ((Publication) open.getSerializableExtra("PUBLICATION")).getName());
    }

    /** One publication opens as its issue list; the message row's button shows the label, not the text. */
    @Test
    public void singlePublicationShowsIssuesUnderTheMessageRow() throws Exception {
        // Keeps only the second group of the default data, so the answer holds one publication.
        server = Backend.startWith(data -> {
            JsonArray groups = new JsonArray();
            JsonObject group = data.getAsJsonArray("groups").get(1).getAsJsonObject();
            groups.add(group);
            data.add("groups", groups);
        });
        KioskFragment kiosk = new KioskFragment();
        Screen.host(kiosk);

        // The wait goes past the first row because the message row appears before the issue rows
        // arrive.
        Wait.until(() -> child(kiosk) instanceof PublicationFragment && child(kiosk).getView() != null
                && ((RecyclerView) child(kiosk).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 1);
        RecyclerView list = child(kiosk).getView().findViewById(R.id.recycler_view);
        // message row, then the only issue (no archive for this publication)
        assertEquals(2, list.getAdapter().getItemCount());
        View message = Screen.row(list, 0);
        assertEquals("Tutti i quotidiani a 9,99 EUR al mese", ((TextView) message.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Abbonati", ((TextView) message.findViewById(R.id.message_button)).getText().toString());
        assertEquals("Ferrara Cultura n. 12", ((TextView) Screen.row(list, 1).findViewById(R.id.text_view_title)).getText().toString());
    }

    /** An answer without groups shows the empty notice, and pulling to refresh asks again. */
    @Test
    public void answerWithoutGroupsShowsEmptyNoticeAndRefreshes() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Binds the fixed port the client is set up for, so this server alone answers; the shared
        // backend is not started in this test.
        HttpServer noGroups = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        noGroups.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A content length of 2 matches the two bytes of the empty object written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        noGroups.start();
        try {
            KioskFragment kiosk = new KioskFragment();
            Screen.host(kiosk);
            ViewFlipper flipper = kiosk.requireView().findViewById(R.id.view_flipper);
            // Child 2 of the flipper holds the notification view checked below.
            Wait.until(() -> flipper.getDisplayedChild() == 2);
            // A refresh must send a second request and end on the same empty child.
            kiosk.onRefresh();
            Wait.until(() -> asked.get() == 2 && flipper.getDisplayedChild() == 2);
            assertEquals(kiosk.getString(R.string.publication_empty_title),
                    ((TextView) kiosk.requireView().findViewById(R.id.notification_view).findViewById(R.id.text_view_name)).getText().toString());
        } finally {
            noGroups.stop(0);
        }
    }

    /** Left while loading: the answer that comes after the state is saved shows on return. */
    @Test
    public void answerAfterLeavingShowsOnReturn() throws Exception {
        server = Backend.startWith(data -> { });
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        KioskFragment kiosk = new KioskFragment();
        // commitNow attaches the fragment at once, so its load starts before the host is paused.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, kiosk).commitNow();
        // The host is stopped and its state saved before the answer arrives, so showing the answer
        // must wait for the host to return.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The child is added even though the state is already saved; the test waits for it before
        // restarting.
        Wait.until(() -> child(kiosk) instanceof PublicationGroupsFragment);
        controller.restart().resume();
        // After resume, the child's view is on screen.
        assertTrue(child(kiosk).getView().isShown());
    }
}
