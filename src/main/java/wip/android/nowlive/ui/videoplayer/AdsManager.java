/*
 * Holds the process-wide pre-roll ad state: the current Ad, listeners for ad playback completion,
 * the task that downloads an ad, and how far tracking has got through the ad. A fetch runs through
 * downloadAd. The ad whose events are tracked is whatever setCurrentAd stored, and each send
 * method fires that ad's tracking URLs for one event or does nothing while no ad is set.
 * onAdProgress turns playback positions into quartile events, and resetTrackingProgress lets them
 * fire again. destroy clears the listeners, the ad and the singleton, so the next getInstance
 * builds a fresh manager.
 */
package wip.android.nowlive.ui.videoplayer;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.util.AdsProgressUtil;
import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.QueriesThreadPool;
import wip.android.nowlive.util.UrlUtils;
import wip.android.nowlive.xml.model.Ad;

public class AdsManager {
    /**
     * Ordered milestones for mProgressIndex: 0 before any quartile, then 1, 2 and 3 once the first
     * quartile, midpoint and third quartile have been reported.
     */
    private static final int PROGRESS_INDEX_INVALID = 0;
    private static final int FIRST_QUARTILE_INDEX = 1;
    private static final int MIDPOINT_INDEX = 2;
    private static final int THIRD_QUARTILE_INDEX = 3;
    private static volatile AdsManager sInstance;
    private Ad mPreRollAd;
    /**
     * Created lazily on the first add. Copy-on-write lets a listener remove itself during
     * notifyAdPlaybackComplete without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<AdPlaybackListener> mAdPlaybackListeners;
    private AdsDownloader mAdsDownloader;
    private int mProgressIndex = PROGRESS_INDEX_INVALID;

    public static AdsManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdsManager();
        }
        return sInstance;
    }

    public void setCurrentAd(Ad ad) {
        mPreRollAd = ad;
        Log.d("AdsManager", "setCurrentAd : " + mPreRollAd);
    }

    public void addOnAdPlaybackListener(AdPlaybackListener adsPlaybackListener) {
        if (mAdPlaybackListeners == null) {
            mAdPlaybackListeners = new CopyOnWriteArrayList<>();
        }
        mAdPlaybackListeners.add(adsPlaybackListener);
    }

    public void removeOnAdPlaybackListener(AdPlaybackListener adsPlaybackListener) {
        if (mAdPlaybackListeners != null) {
            mAdPlaybackListeners.remove(adsPlaybackListener);
        }
    }

    public void notifyAdPlaybackComplete() {
        if (mAdPlaybackListeners != null) {
            for (AdPlaybackListener listener : mAdPlaybackListeners) {
                listener.adPlaybackComplete();
            }
        }
    }

    private void removeAd() {
        mPreRollAd = null;
    }

    public Ad getPreRollAd() {
        return mPreRollAd;
    }

    public boolean hasPreRollAd() {
        return !UrlUtils.isEmpty(getPreRollUrl());
    }

    /**
     * Returns null when there is no ad or its media file is empty; hasPreRollAd and isAdUrl both
     * depend on this.
     */
    public UrlWrapper getPreRollUrl() {
        return mPreRollAd != null && !TextUtils.isEmpty(mPreRollAd.getMediaFile()) ?
                new UrlWrapper(mPreRollAd.getMediaFile(), UrlWrapper.TYPE_OTHER) :
                null;

    }

    public void destroy() {
        if (mAdPlaybackListeners != null) {
            mAdPlaybackListeners.clear();
            mAdPlaybackListeners = null;
        }
        removeAd();
        sInstance = null;
    }

    public void downloadAd(String preRollUrl, AdsDownloader.AdDownloadCallback adDownloadCallback) {
        // A previous download that is still pending or running is cancelled first. Its onCancelled
        // drops its callback, so only the newest request reports back.
        if (isDownloadInProgress()) {
            mAdsDownloader.cancel(true);
        }
        mAdsDownloader = new AdsDownloader(adDownloadCallback);
        mAdsDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preRollUrl);
    }

    public boolean isDownloadInProgress() {
        return mAdsDownloader != null && mAdsDownloader.getStatus() != AsyncTask.Status.FINISHED;
    }

    public boolean isAdUrl(UrlWrapper urlWrapper) {
        return hasPreRollAd() && getPreRollUrl().equals(urlWrapper);
    }

    public void sendPauseEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getPause());
        }
    }

    public void sendResumeEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getResume());
        }
    }

    public void sendCloseEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getClose());
        }
    }

    public void sendCompleteEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getComplete());
        }
    }

    private void sendFirstQuartileEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getFirstQuartile());
        }
    }

    private void sendThirdQuartileEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getThirdQuartile());
        }
    }

    private void sendMidpointEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getMidpoint());
        }
    }

    public void sendErrorEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getError());
        }
    }

    public void sendImpressionEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getImpression());
        }
    }

    public void sendFullscreenEvent() {
        if (mPreRollAd != null) {
            sendTrackingEvents(mPreRollAd.getFullscreen());
        }
    }

    private void sendTrackingEvents(ArrayList<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            // Each event hands its whole URL list to a new QueriesThreadPool; a null or empty list
            // sends nothing.
            new QueriesThreadPool().execute(urls);
        }
    }

    public void onAdProgress(int currentPosition, int duration) {
        // This is float division, so a zero duration yields Infinity or NaN rather than an
        // exception.
        float progress = (float) currentPosition / duration;
        // Only the milestone after mProgressIndex is tested, so each call fires at most one event,
        // and milestones go out in order, once each, until a reset. For example, once the first
        // quartile has fired (index 1), later calls test only isMidpoint. After the third quartile
        // (index 3), no branch runs.
        if (mProgressIndex < FIRST_QUARTILE_INDEX) {
            if (AdsProgressUtil.isFirstQuartile(progress)) {
                mProgressIndex = FIRST_QUARTILE_INDEX;
                sendFirstQuartileEvent();
            }
        } else if (mProgressIndex < MIDPOINT_INDEX) {
            if (AdsProgressUtil.isMidpoint(progress)) {
                mProgressIndex = MIDPOINT_INDEX;
                sendMidpointEvent();
            }
        } else if (mProgressIndex < THIRD_QUARTILE_INDEX) {
            if (AdsProgressUtil.isThirdQuartile(progress)) {
                mProgressIndex = THIRD_QUARTILE_INDEX;
                sendThirdQuartileEvent();
            }
        }
    }

    public void resetTrackingProgress() {
        mProgressIndex = PROGRESS_INDEX_INVALID;
    }

    /**
     * Expects a current ad; mPreRollAd must be set before this is called.
     */
    public String getClickThroughUrl() {
        return mPreRollAd.getClickThroughUrl();
    }

    public interface AdPlaybackListener {
        void adPlaybackComplete();
    }
}
