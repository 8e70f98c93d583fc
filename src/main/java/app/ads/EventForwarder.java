/*
 * Forwards both l13 callbacks to the tracker of its AdEventHost.
 */
package app.ads;

import com.google.android.gms.internal.ads.l13;

final class EventForwarder implements l13 {

    final AdEventHost host;

    EventForwarder(AdEventHost host) {
        this.host = host;
    }

    @Override
    public final void a(int eventType, long timestamp, String info) {
        // The elapsed time is now minus timestamp, so timestamp must be in
        // System.currentTimeMillis units. Example: a start of 1000 read at 1500 reports 500.
        AdEventHost.getTracker(this.host).trackEvent(eventType, System.currentTimeMillis() - timestamp, info);
    }

    @Override
    public final void b(int eventType, long timestamp) {
        AdEventHost.getTracker(this.host).trackEvent(eventType, System.currentTimeMillis() - timestamp);
    }
}
