/*
 * Downloads a VAST ad description on a background thread and reports the merged result to a
 * callback on the main thread. doInBackground follows the wrapper chain through
 * loadXmlFromNetwork, which opens each URL with downloadUrl and merges every parsed ad into one
 * Ad. onPostExecute then calls adDownloadSuccess only if that Ad has a non-empty media file, and
 * adDownloadFailure otherwise. The callback reference is dropped after delivery or cancellation,
 * so each task reports at most once.
 */
package wip.android.nowlive.ui.videoplayer;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

import wip.android.nowlive.util.Log;
import wip.android.nowlive.xml.AdsParser;
import wip.android.nowlive.xml.model.Ad;

public class AdsDownloader extends AsyncTask<String, Void, Ad> {
    private static final String TAG = AdsDownloader.class.getSimpleName();

    /**
     * Set to null once the result is delivered or the task is cancelled. A cancelled task never
     * reaches the callback, because AsyncTask runs onCancelled instead of onPostExecute.
     */
    private AdDownloadCallback mAdDownloadCallback;

    public AdsDownloader(AdDownloadCallback callback) {
        mAdDownloadCallback = callback;
    }

    @Override
    protected Ad doInBackground(String... urls) {
        Ad ad = null;
        try {
            // Only the first URL is used. A network or parse failure anywhere in the chain
            // discards the ads merged so far and returns null, which onPostExecute reports as a
            // failure.
            ad = loadXmlFromNetwork(urls[0]);
        } catch (IOException e) {
            Log.e(TAG, "Failed to download ad xml " + e.getMessage(), e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Failed to parse ad xml " + e.getMessage(), e);
        }
        return ad;
    }

    @Override
    protected void onPostExecute(Ad ad) {
        super.onPostExecute(ad);
        if (mAdDownloadCallback != null) {
            // A parsed Ad without a media file also counts as a failure, since there is nothing to
            // play.
            if (ad != null && !TextUtils.isEmpty(ad.getMediaFile())) {
                mAdDownloadCallback.adDownloadSuccess(ad);
            } else {
                mAdDownloadCallback.adDownloadFailure();
            }
        }
        mAdDownloadCallback = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mAdDownloadCallback = null;
    }

    private Ad loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        AdsParser adsParser = new AdsParser();
        Ad finalAd = new Ad();
        // Follow the chain of VAST wrapper tags, merging every ad found; a URL already followed
        // ends the chain, so a wrapper pointing back cannot loop forever.
        Set<String> followed = new HashSet<>();
        while (urlString != null && followed.add(urlString)) {
            try {
                Log.d("AdsDownloader", "loadXmlFromNetwork : " + urlString);
                stream = downloadUrl(urlString);
                Ad ad = adsParser.parse(stream);
                if (ad != null) {
                    urlString = ad.getVastAdTagUri();
                    finalAd.appendFrom(ad);
                } else {
                    urlString = null;
                }
            } finally {
                // Each document's stream is closed before the next URL is opened, including when
                // parsing throws.
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }
        }

        return finalAd;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A read that stalls for 10 seconds, or a connect that takes 15, ends as an IOException
        // that doInBackground logs.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }

    public interface AdDownloadCallback {
        void adDownloadSuccess(Ad ad);

        void adDownloadFailure();
    }
}
