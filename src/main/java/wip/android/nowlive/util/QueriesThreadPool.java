/*
 * Sends a batch of HTTP GET requests in parallel, one task per URL on a new cached thread pool,
 * and logs each response code or failure. Nothing is returned to the caller, so callers only fire
 * requests and do not learn whether they succeeded.
 */
package wip.android.nowlive.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used to execute a block of network requests asynchronously
 */
public class QueriesThreadPool {

    public void execute(List<String> urls) {
        ExecutorService executor = Executors.newCachedThreadPool();
        for (String url : urls) {
            executor.execute(new WorkerThread(url));
        }
        // Already-submitted requests still run to completion, but execute returns at once without
        // waiting for them; each call creates and shuts down its own pool.
        executor.shutdown();
    }

    private static class WorkerThread implements Runnable {

        private String mUrl;
        private static final String TAG = "WorkerThread";

        public WorkerThread(String url) {
            mUrl = url;
        }

        public void run() {
            try {
                int result = executeGet(mUrl);
                Log.d(TAG, "Request sent: " + result);
            } catch (IOException e) {
                Log.e(TAG, "Failure sending request " + e.getMessage() + " for " + mUrl);
            }
        }

        /**
         * Waits up to 15 s to connect and 10 s per read, then returns the status code, e.g. 200; a
         * timeout, a bad URL or a network error arrives as an IOException that run logs.
         */
        private int executeGet(String urlString) throws IOException {
            Log.i(TAG, "Opening " + urlString);
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            try {
                conn.connect();
                return conn.getResponseCode();
            } finally {
                // The body is never read, so the connection is released here.
                conn.disconnect();
            }
        }
    }

}
