// Stand-in for the Matomo Android SDK's org.matomo.sdk.Tracker: queues what is tracked and sends
// each entry as a GET request to the tracking endpoint (api url + "?idsite=..&rec=1&..."). The
// first entry goes out at once, later ones at most once per dispatch interval.
package org.matomo.sdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class Tracker {
    private final String apiUrl;
    private final int siteId;
    private final LinkedBlockingQueue<TrackMe> queue = new LinkedBlockingQueue<>();
    private volatile long dispatchInterval = 120 * 1000;
    private Thread dispatcher;

    Tracker(Matomo matomo, TrackerBuilder config) {
        this.apiUrl = config.getApiUrl();
        this.siteId = config.getSiteId();
    }

    public Tracker setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
        return this;
    }

    public synchronized Tracker track(TrackMe trackMe) {
        trackMe.set(QueryParams.SITE_ID, String.valueOf(siteId));
        trackMe.set(QueryParams.RECORD, "1");
        trackMe.set(QueryParams.API_VERSION, "1");
        trackMe.set(QueryParams.SEND_IMAGE, "0");
        queue.add(trackMe);
        if (dispatcher == null) {
            dispatcher = new Thread(this::dispatchLoop, "matomo-dispatcher");
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
        return this;
    }

    private void dispatchLoop() {
        try {
            while (true) {
                List<TrackMe> batch = new ArrayList<>();
                batch.add(queue.take());
                queue.drainTo(batch);
                for (TrackMe trackMe : batch) {
                    send(trackMe);
                }
                Thread.sleep(dispatchInterval);
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void send(TrackMe trackMe) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : trackMe.toMap().entrySet()) {
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + (apiUrl.contains("?") ? "&" : "?") + query).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // Like the SDK, a failed dispatch drops the entry rather than stopping the tracker.
            e.printStackTrace();
        }
    }
}
