package app.ads;

import com.google.android.gms.internal.ads.l13;

/**
 * Holds the tracker that ad events are reported to; its event listener (an EventForwarder) hands
 * each event on with the time elapsed since the event's timestamp.
 */
public final class AdEventHost {

    public interface Tracker {
        void trackEvent(int eventType, long elapsedMillis);

        void trackEvent(int eventType, long elapsedMillis, String info);
    }

    private final Tracker tracker;

    public AdEventHost(Tracker tracker) {
        this.tracker = tracker;
    }

    public l13 createEventListener() {
        return new EventForwarder(this);
    }

    static Tracker getTracker(AdEventHost host) {
        return host.tracker;
    }
}
