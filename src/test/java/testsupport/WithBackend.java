package testsupport;

import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the backend stand-in on the app's service_host port for each test. */
public abstract class WithBackend {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(8765);
        // A device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected void stopServerNow() {
        server.stop();
        server = null;
    }
}
