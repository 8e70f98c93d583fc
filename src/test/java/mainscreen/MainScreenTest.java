/*
 * Launches MainActivity under Robolectric with the local backend and checks tab switching and
 * recreation, the options menu's targets, the promoted games link, the services and tutorial of
 * the first launch, the offline kiosk's way to downloads, and a private distance comparator
 * reached through reflection. Each launch stores its ActivityController in a field so the teardown
 * can pause, stop and destroy the activity a test left running. The visible tab is found as the
 * first tagged fragment that is not hidden, and tabs are switched through the bottom navigation's
 * setSelectedItemId. Tests that need other backend data stop the default server and start their
 * own.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.solreto.models.CouponLocation;
import com.solreto.services.AutomaticDeleteService;
import com.solreto.services.MigrationService;
import com.solreto.services.RegisterPushTokenService;
import com.solreto.ui.KioskFragment;
import com.solreto.ui.LoginActivity;
import com.solreto.ui.MainActivity;
import com.solreto.ui.MessageItemActivity;
import com.solreto.ui.ScannerActivity;
import com.solreto.ui.SearchActivity;
import com.solreto.ui.SettingsActivity;
import com.solreto.ui.TutorialActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.core.PreferenceStore;
import app.screens.CouponsFragment;
import app.screens.DownloadsFragment;
import app.screens.GamesFragment;
import app.core.AuthSession;
import com.solreto.models.AuthToken;
import com.solreto.models.User;
import com.solreto.ui.CouponSearchActivity;
import testsupport.Backend;
import testsupport.WithBackend;
import testsupport.Wait;

/** MainActivity: tabs, options menu, games link, start work, offline kiosk; the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithBackend {

    /**
     * Holds the controller of the latest launch; launching again replaces it, so a test that
     * relaunches must destroy the earlier activity itself.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void closeMain() {
        // Null for tests that never launch MainActivity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * The tab fragments carry tags and the unselected ones are hidden, so the first tagged
     * fragment that is not hidden is the visible tab; untagged fragments are skipped, and null
     * means none is shown.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getTag() != null && !fragment.isHidden()) return fragment;
        }
        return null;
    }

    /**
     * setSelectedItemId runs the same listeners as a tap, including the reselect path when the
     * item is already selected, which the tests below rely on.
     */
    private static void select(MainActivity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
    }

    @Test
    public void tabsKeepTheirFragmentsAndSurviveRecreation() {
        MainActivity activity = launch();
        Fragment kiosk = shown(activity);
        assertTrue(kiosk instanceof KioskFragment);
        assertEquals("PUBLICATIONS", kiosk.getTag());

        select(activity, R.id.games);
        Fragment games = shown(activity);
        assertTrue(games instanceof GamesFragment);
        // Reselecting games must build a new fragment, while reselecting coupons below keeps the
        // old one.
        select(activity, R.id.games); // reselect: a new one, back at the top
        assertNotSame(games, shown(activity));

        select(activity, R.id.coupons);
        Fragment coupons = shown(activity);
        assertTrue(coupons instanceof CouponsFragment);
        select(activity, R.id.coupons); // reselect: kept
        assertSame(coupons, shown(activity));

        select(activity, R.id.publications);
        assertSame(kiosk, shown(activity));

        select(activity, R.id.downloads);
        // After recreation, downloads, the last tab selected, must still be the one shown.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof DownloadsFragment);
    }

    @Test
    public void optionsMenuOpensTheScreens() {
        MainActivity activity = launch();
        // The first launch starts the tutorial; consuming its intent leaves only what the menu
        // items start.
        shadowOf(activity).getNextStartedActivity(); // the tutorial
        assertEquals(SettingsActivity.class.getName(), openedBy(activity, R.id.settings));
        assertEquals(SearchActivity.class.getName(), openedBy(activity, R.id.search));
        assertEquals(ScannerActivity.class.getName(), openedBy(activity, R.id.qr_code_button_kiosk));
        assertEquals(MessageItemActivity.class.getName(), openedBy(activity, R.id.message_button_kiosk));
        select(activity, R.id.coupons);
        // On the coupons tab the search item depends on the session: without a token it leads to
        // login, and once one is saved it leads to coupon search.
        assertEquals(LoginActivity.class.getName(), openedBy(activity, R.id.search)); // not logged in
        AuthSession.saveAuthToken(activity, new AuthToken("user-token", new User("Giulia", "Rossi", "giulia.rossi@example.org")));
        assertEquals(CouponSearchActivity.class.getName(), openedBy(activity, R.id.search));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.subscriptions));
        // The subscriptions item shows a fragment rather than an activity; running pending
        // transactions makes it findable by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("subscriptions"));
    }

    /**
     * Calls onOptionsItemSelected directly with a fake item and returns the class name of the next
     * started activity; throws NullPointerException if the item started none.
     */
    private static String openedBy(MainActivity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void promotedGamesLinkSelectsTheGamesTab() throws Exception {
        // This test needs its own backend data, so the default server is stopped before one that
        // promotes games is started.
        stopServerNow();
        server = Backend.startWith(data -> data.addProperty("games_promoted", true));
        // first launch: the tutorial opens over the new screen before the link comes, then closes
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.resume();
        MainActivity activity = controller.get();
        // gamesUrl is private, so it is read by reflection; once it is set, the link has arrived.
        Field gamesUrl = MainActivity.class.getDeclaredField("gamesUrl");
        gamesUrl.setAccessible(true);
        Wait.until(() -> get(gamesUrl, activity) != null);
        // the link is promoted: its tab is selected
        Fragment games = shown(activity);
        assertTrue(games instanceof GamesFragment);
        // The games fragment must receive the served link with the app key appended as a query
        // parameter.
        assertTrue(games.requireArguments().getString("URL").startsWith("https://example.org/giochi?app_key="));
    }

    /**
     * setAccessible has already been called, so IllegalAccessException is not expected; wrapping
     * it lets the call sit in a lambda.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startWorkAndTutorialOnce() {
        MainActivity activity = launch();
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // On a first launch the three services start in exactly this order.
        assertEquals(RegisterPushTokenService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(AutomaticDeleteService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(MigrationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager_intro);
        ViewFlipper navigation = tutorial.findViewById(R.id.view_flipper_navigation);
        // The tutorial has three pages; the navigation flipper shows its circle indicator until
        // the last page, index 2, where the done button takes its place.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, navigation.getDisplayedChild()); // the circle indicator
        pager.setCurrentItem(2);
        assertEquals(1, navigation.getDisplayedChild()); // the done button
        tutorial.findViewById(R.id.intro_done).performClick();
        assertTrue(tutorial.isFinishing());

        // Marks migration as done before relaunching, so the second launch should start no
        // tutorial and fewer services.
        PreferenceStore.setMigrationDone(activity);
        controller.pause().stop().destroy();
        // launch replaces the controller, so the teardown destroys this second activity.
        MainActivity second = launch();
        assertNull(shadowOf(second).getNextStartedActivity());
        // Two services still start and are consumed here; the null after them shows that a third
        // no longer starts.
        shadowOf(second).getNextStartedService();
        shadowOf(second).getNextStartedService();
        assertNull(shadowOf(second).getNextStartedService());
    }

    @Test
    public void offlineKioskLeadsToDownloads() {
        // With no server the kiosk's load fails and shows an action button, which must switch the
        // bottom navigation to downloads.
        stopServerNow();
        MainActivity activity = launch();
        KioskFragment kiosk = (KioskFragment) shown(activity);
        View action = kiosk.requireView().findViewById(R.id.button_action);
        Wait.until(action::isShown);
        action.performClick();
        // Runs the posted tab switch before the selection is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.id.downloads, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(shown(activity) instanceof DownloadsFragment);
    }

    @Test
    public void couponLocationsCompareNearestFirst() throws Exception {
        // The near point differs from the user by about 0.0002 in latitude and 0.0006 in
        // longitude, the far one by about 0.56 and 0.68, so near must sort first.
        Location user = new Location("test");
        user.setLatitude(44.8378);
        user.setLongitude(11.6184);
        CouponLocation near = new Gson().fromJson("{\"latitude\":44.838,\"longitude\":11.619}", CouponLocation.class);
        CouponLocation far = new Gson().fromJson("{\"latitude\":45.4,\"longitude\":12.3}", CouponLocation.class);
        // compareDistance is private and static, hence the reflection and the null receiver; a
        // negative result puts the first location first, a positive one the second, and equal
        // locations give 0.
        Method compare = MainActivity.class.getDeclaredMethod("compareDistance", Location.class, CouponLocation.class, CouponLocation.class);
        compare.setAccessible(true);
        assertTrue((int) compare.invoke(null, user, near, far) < 0);
        assertTrue((int) compare.invoke(null, user, far, near) > 0);
        assertEquals(0, (int) compare.invoke(null, user, near, near));
    }
}
