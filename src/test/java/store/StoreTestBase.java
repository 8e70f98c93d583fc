package store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.solreto.models.AuthToken;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;
import com.solreto.ui.MagazineReadActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.AuthSession;
import backend.BackendServer;
import testsupport.Wait;

/** Starts the backend stand-in with a device token, as the start screen leaves it, and opens issues. */
abstract class StoreTestBase {

    Context context;
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Android's runtime sets the agent the app sends; Robolectric leaves it unset.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        // The device clock shows the real date, by which the backend dates its issues.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        context = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(8765);
        AuthToken token = RestClient.createService(AuthApi.class).requestAuthToken().execute().body();
        AuthSession.saveAuthToken(context, token);
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
        BillingClient.clearTestPurchases();
    }

    PrepareMagazineActivity open(Intent intent) {
        return Robolectric.buildActivity(PrepareMagazineActivity.class, intent).setup().get();
    }

    PrepareMagazineActivity open(int magazineId) {
        return open(PrepareMagazineActivity.newIntent(context, magazineId));
    }

    static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits for the reader to be started and returns its intent. */
    static Intent awaitReader(FragmentActivity activity) {
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (!MagazineReadActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return intent;
    }
}
