package wip.android.nowlive.trackers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.NowLiveConstants;

/**
 * Downloads reports from the tracking service. Blocking: call off the main thread.
 */
public final class WoopraReportFetcher {

    private static final String TAG = WoopraReportFetcher.class.getSimpleName();

    private WoopraReportFetcher() {
    }

    /**
     * The views-per-event report as JSON, or null on failure.
     */
    public static String downloadEventsViews(Context context) {
        return executeGet(NowLiveConstants.getTrackingUrl() + "/report/views");
    }

    /**
     * Sends a GET and returns the body, or null on an error or a non-2xx status.
     */
    static String executeGet(String urlString) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                Log.e(TAG, "Status " + status + " for " + urlString);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Failure requesting " + urlString + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
