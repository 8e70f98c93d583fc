/*
 * Runs each account screen under Robolectric against a local backend and checks what remains
 * afterwards: the session in AuthSession, stored preferences and device settings, or the activity
 * started next. Small helpers fill EditTexts by id, build a LoginActivity from an intent, submit
 * the fixed address with a given password, and return the decor view of a DialogFragment found by
 * tag. Network answers arrive asynchronously, so each step that depends on one waits through
 * Wait.until before asserting. The device settings test controls the push token through static
 * fields of ShadowFirebaseMessaging and clears its failure field before the last check.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.solreto.ui.DeviceSettingsActivity;
import com.solreto.ui.EditProfileActivity;
import com.solreto.ui.LoginActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.RegisterActivity;
import com.solreto.ui.SettingsActivity;
import com.solreto.ui.WebViewActivity;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.AuthSession;
import app.core.DeviceStorage;
import app.core.PreferenceStore;
import testsupport.ShadowFirebaseMessaging;
import testsupport.WithBackend;
import testsupport.Wait;

/** Account jobs against the backend stand-in: login, subscriber login, password reset, register, profile, settings, device settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseMessaging.class)
public class AccountTest extends WithBackend {

    /**
     * The account the backend accepts with the password used by the successful logins; every test
     * uses this one address.
     */
    private static final String EMAIL = "giulia.rossi@example.org";

    /**
     * Throws ClassCastException if the id is not an EditText, and NullPointerException if root
     * does not contain it.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * setup() drives the activity through create, start and resume, so its views and listeners are
     * ready on return.
     */
    private static LoginActivity loginScreen(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Only submits the form; the answer comes asynchronously, so callers wait for the screen to
     * finish, a snackbar or a started activity.
     */
    private static void logIn(LoginActivity login, String password) {
        type(login.getWindow().getDecorView(), R.id.edit_text_email, EMAIL);
        type(login.getWindow().getDecorView(), R.id.edit_text_password, password);
        login.findViewById(R.id.button_login).performClick();
    }

    private static View dialogView(FragmentActivity activity, String tag) {
        // Clicks that show dialogs commit their fragment transactions later; running them here
        // lets the tag lookup find the dialog instead of null.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // requireDialog throws if the fragment has no dialog; the decor view is where the dialog's
        // fields and buttons are found.
        return dialog.requireDialog().getWindow().getDecorView();
    }

    @Test
    public void logInForAnIssueOpensIt() {
        // The login screen is opened for magazine 101, so a successful login must continue into
        // PrepareMagazineActivity instead of only closing.
        LoginActivity login = loginScreen(LoginActivity.newIntentForMagazine(
                RuntimeEnvironment.getApplication(), 101));
        logIn(login, "segreta1");
        Wait.until(login::isFinishing);
        assertTrue(AuthSession.isLoggedIn(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PrepareMagazineActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = loginScreen(new Intent());
        // A password the backend rejects: the screen must show the server's own message and stay
        // open with no session.
        logIn(login, "sbagliata");
        ViewFlipper flipper = login.findViewById(R.id.view_flipper);
        Wait.until(() -> findSnackbarText(login) != null);
        assertEquals("Wrong e-mail or password", findSnackbarText(login));
        assertEquals(1, flipper.getDisplayedChild()); // the form again
        assertFalse(login.isFinishing());
        assertFalse(AuthSession.isLoggedIn(login));
    }

    /**
     * Returns null until the snackbar has been shown, so it serves both as the wait condition and
     * as the value compared afterwards.
     */
    private static String findSnackbarText(LoginActivity login) {
        View text = login.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void subscriberLoginOpensTheSessionPage() {
        LoginActivity login = loginScreen(new Intent());
        // Subscriber login asks for a subscription number and a name in a dialog, and must open
        // the session page in a WebViewActivity.
        login.findViewById(R.id.button_login_subscription).performClick();
        View dialog = dialogView(login, "login_with_subscription");
        type(dialog, R.id.edit_text_subscription_id, "4711");
        type(dialog, R.id.edit_text_name, "Bianchi");
        dialog.findViewById(R.id.button_positive).performClick();
        // peek leaves the intent queued, so the getNextStartedActivity below still returns it.
        Wait.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("URL").startsWith("http"));
    }

    @Test
    public void externalLoginStoresTheTokenOfTheSuccessPage() throws IOException {
        LoginActivity login = loginScreen(new Intent());
        // The external login button starts a WebViewActivity; building one from that same intent
        // runs it with the same extras.
        login.findViewById(R.id.button_login_oauth).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = web.findViewById(R.id.web_view);
        // The login form of the page, sent as the web view would; its answer links to the success URL.
        HttpURLConnection post = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("login_email=" + EMAIL + "&password=segreta1").getBytes(StandardCharsets.UTF_8));
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Keeps what follows "url=" up to the next double quote in the answer, then turns escaped
        // ampersands back into plain ones so the query parameters split correctly.
        String success = answer.replaceAll("(?s).*url=([^\"]+)\".*", "$1").replace("&amp;", "&");
        // The page's WebViewClient must intercept the success URL (return true), close the
        // activity and store the value of the URL's token query parameter as the session token.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, success));
        assertTrue(web.isFinishing());
        assertTrue(AuthSession.isLoggedIn(web));
        assertEquals(android.net.Uri.parse(success).getQueryParameter("token"), AuthSession.getToken(web));
    }

    @Test
    public void passwordResetConfirms() {
        LoginActivity login = loginScreen(new Intent());
        login.findViewById(R.id.text_view_password_reset).performClick();
        View dialog = dialogView(login, "password_reset");
        type(dialog, R.id.edit_text_email, EMAIL);
        dialog.findViewById(R.id.button_positive).performClick();
        // The test passes once the confirmation text shows up as the latest toast.
        Wait.until(() -> login.getString(R.string.password_reset_confirmation).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The button must open RegisterActivity with the registration URL from the resources;
        // setting that activity up with the intent checks that it starts without throwing.
        settings.findViewById(R.id.button_registration).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(settings.getString(R.string.registration_url), next.getStringExtra("URL"));
        Robolectric.buildActivity(RegisterActivity.class, next).setup();
    }

    /**
     * Logs in with the accepted password and waits for the login screen to close, so a session
     * token is stored for the screens a test opens next.
     */
    private static void logInDirectly() {
        LoginActivity login = loginScreen(new Intent());
        logIn(login, "segreta1");
        Wait.until(login::isFinishing);
    }

    @Test
    public void editProfileSavesNamesAndPassword() {
        logInDirectly();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText firstName = edit.findViewById(R.id.edit_text_first_name);
        // Waits until the profile loaded from the server has filled the first name, so the edit
        // below changes loaded data.
        Wait.until(() -> "Giulia".equals(firstName.getText().toString()));
        firstName.setText("Giuliana");
        edit.findViewById(R.id.text_view_password).performClick();
        View dialog = dialogView(edit, "change_password");
        type(dialog, R.id.edit_text_password, "nuova1");
        dialog.findViewById(R.id.button_positive).performClick();
        // The save menu item is invoked directly with a RoboMenuItem, and the activity finishing
        // marks the save as done.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Wait.until(edit::isFinishing);

        // This login succeeds only if the new password reached the server.
        LoginActivity login = loginScreen(new Intent()); // the new password is the one now
        logIn(login, "nuova1");
        Wait.until(login::isFinishing);
    }

    @Test
    public void settingsLogOutAndAutoDelete() {
        logInDirectly();
        // Kept so the test can check that logging out replaces the user's token.
        String userToken = AuthSession.getToken(RuntimeEnvironment.getApplication());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewFlipper profile = settings.findViewById(R.id.view_flipper_profile);
        assertEquals(1, profile.getDisplayedChild()); // logged in
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_profile_edit).getVisibility());

        ((Spinner) settings.findViewById(R.id.spinner_automatic_delete)).setSelection(2);
        // Spinner selection callbacks are posted to the main looper; idling runs them so the
        // expiry is stored before it is read, and position 2 is expected to store 14.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(14, PreferenceStore.getMagazineExpiry(settings));

        // After the confirmation toast the session must be gone, the token must differ from the
        // user's, and the profile flipper must be back on child 0.
        settings.findViewById(R.id.button_logout).performClick();
        Wait.until(() -> settings.getString(R.string.settings_account_logout_confirmation).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AuthSession.isLoggedIn(settings));
        assertNotEquals(userToken, AuthSession.getToken(settings));
        assertEquals(0, profile.getDisplayedChild());
    }

    @Test
    public void deviceSettingsAreSavedAndSent() {
        // The shadow hands this value to the app as its push token, so the server keeps the
        // settings under it.
        ShadowFirebaseMessaging.token = "push-token-1";
        Intent intent = DeviceSettingsActivity.createIntent(RuntimeEnvironment.getApplication(),
                DeviceSettingsActivity.SettingsType.NOTIFICATIONS);
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        ViewGroup publications = screen.findViewById(R.id.device_settings_publications);
        // Waits for one switch per publication, three in all with the backend's data.
        Wait.until(() -> publications.getChildCount() == 3);
        SwitchCompat first = (SwitchCompat) publications.getChildAt(0);
        assertFalse(first.isChecked());
        first.setChecked(true);
        // Finishing the screen is what stores the choice and sends it to the server.
        screen.finish();
        // What the server now holds for the token: an empty update answers with the stored settings.
        Wait.until(() -> storedOnServer("push-token-1").contains("\"publication_ids\":[1]"));
        // The first switch stands for publication 1, which must now be in the device's local copy
        // too.
        assertTrue(DeviceStorage.loadDevice(screen).getPublicationIds().contains(1));

        // no token to be had: the choice is still kept on the device
        ShadowFirebaseMessaging.failure = new IOException("SERVICE_NOT_AVAILABLE");
        // With the failure set no token can be obtained, yet finishing must still store the
        // unchecked switch on the device.
        DeviceSettingsActivity offline = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        ViewGroup offlinePublications = offline.findViewById(R.id.device_settings_publications);
        Wait.until(() -> offlinePublications.getChildCount() == 3);
        ((SwitchCompat) offlinePublications.getChildAt(0)).setChecked(false);
        offline.finish();
        // Runs the work queued by finish before the local store is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The field is static and outlives this test, so it is cleared before the assertion can
        // fail.
        ShadowFirebaseMessaging.failure = null;
        assertFalse(DeviceStorage.loadDevice(offline).getPublicationIds().contains(1));
    }

    /**
     * Sends an empty PUT for the token and returns the body, which holds the settings the server
     * keeps for it; IOException becomes an AssertionError so the method can be called from a
     * Wait.until lambda. Port 8765 is the one BackendServer.start is given in these tests.
     */
    private static String storedOnServer(String token) {
        try {
            HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/v4/device_settings/"
                    + token + ".json?app_key=kiosk-local-key").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Content-Type", "application/json");
            put.getOutputStream().write("{\"data\":{}}".getBytes(StandardCharsets.UTF_8));
            return new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
