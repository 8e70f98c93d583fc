package testsupport;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Firebase's token service can't be reached here: the test supplies the token it would issue. */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    public static String token;
    /** When set, the token can't be had (offline, no messaging service). */
    public static Exception failure;

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        return failure != null ? Tasks.forException(failure) : Tasks.forResult(token);
    }
}
