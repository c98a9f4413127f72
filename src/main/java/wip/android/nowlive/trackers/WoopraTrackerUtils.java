package wip.android.nowlive.trackers;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wip.android.nowlive.util.NowLiveConstants;

/**
 * Sends user actions to the tracking service as GET {tracking url}/track/ce?event=name&key=value.
 * Requests run in order on one background thread, from initTracker until cleanup; events tracked
 * outside that window are dropped.
 */
public final class WoopraTrackerUtils {

    private static ExecutorService sExecutor;

    private WoopraTrackerUtils() {
    }

    public static synchronized void initTracker(Context context) {
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Lets queued events finish, then stops the thread.
     */
    public static synchronized void cleanup() {
        if (sExecutor != null) {
            sExecutor.shutdown();
            sExecutor = null;
        }
    }

    public static void trackEvent(String name) {
        trackEvent(name, Collections.<String, String>emptyMap());
    }

    public static void trackEvent(String name, String key, String value) {
        trackEvent(name, Collections.singletonMap(key, value));
    }

    /**
     * A null name is ignored, and so are null values.
     */
    public static synchronized void trackEvent(String name, Map<String, String> params) {
        if (name == null || sExecutor == null) {
            return;
        }
        final StringBuilder url = new StringBuilder(NowLiveConstants.getTrackingUrl())
                .append("/track/ce?event=").append(encode(name));
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WoopraReportFetcher.executeGet(url.toString());
            }
        });
    }

    /**
     * An action on an event's screens.
     */
    public static void trackEventScreenEvent(String name) {
        trackEvent(name);
    }

    /**
     * An action on an event's screens, with the event's title.
     */
    public static void trackEventScreenEvent(String name, String title) {
        trackEvent(name, "title", title);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
