package wip.android.nowlive.util;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.videoplayer.PlayerManager;

/**
 * Listens to events when a video starts and stops playing. Makes calls to the tracker as needed
 * when playback starts and stops.
 */
public class PlaybackTracker {

    /**
     * newInstance replaces the shared instance; getInstance returns null until newInstance has
     * been called.
     */
    private static PlaybackTracker sInstance;

    private PlayerManager mPlayerManager = PlayerManager.getInstance();
    private PlaybackCounter mCounter = new PlaybackCounter();
    private Set<UrlWrapper> mStoppedUrls;
    private String mEventName;

    public static PlaybackTracker newInstance(String eventName) {
        sInstance = new PlaybackTracker(eventName);
        return sInstance;
    }

    public static PlaybackTracker getInstance() {
        return sInstance;
    }

    private PlaybackTracker(String eventName) {
        mEventName = eventName;
    }

    /**
     *
     * @param url The {@link UrlWrapper} of the video that was stopped
     */
    public void onVideoStopped(UrlWrapper url) {
        // Set membership is decided by the SortByUrl comparator, not equals, both here and in
        // remove.
        if (mStoppedUrls == null) mStoppedUrls = new TreeSet<>(new UrlWrapper.SortByUrl());
        // Only urls the PlayerManager reports as playing are recorded, so stopping an idle url
        // never adds to the count.
        if (mPlayerManager.urlIsPlaying(url)) {
            mStoppedUrls.add(url);
        }
        // Playback ends when every playing url is stopped, e.g. 2 playing and 2 recorded, or when
        // there is no playing list at all.
        if (mPlayerManager.getPlayingUrls() == null
                || mStoppedUrls.size() == mPlayerManager.getPlayingUrls().size()) {
            // If all the playing videos are stopped then playback is stopped.
            onPlaybackStopped();
        }
    }

    /**
     *
     * @param url The {@link UrlWrapper} of the video that was started
     */
    public void onVideoStarted(UrlWrapper url) {
        if (mStoppedUrls != null && !mStoppedUrls.isEmpty()) {
            mStoppedUrls.remove(url); // this url is no longer stopped.
        }
        // A running counter means playback is already under way, so only the first start sends
        // v_start.
        if (!mCounter.isCounting()) {
            // If the counter isn't running this might be the first video started so begin playback.
            onPlaybackStarted();
        }
    }

    private Map<String, String> getTimeTrackingParams() {
        Map<String, String> params = new HashMap<>();
        params.put("title", mEventName);
        // Whole seconds counted since playback started.
        params.put("interval", Integer.toString(mCounter.getWatchTime()));
        return params;
    }

    private void onPlaybackStarted() {
        mCounter.startCounting();
        WoopraTrackerUtils.trackEvent("v_start", "title", mEventName);
    }

    /**
     * Acts only while counting, so each v_start gets at most one v_end and repeated calls do
     * nothing.
     */
    public void onPlaybackStopped() {
        if (mCounter != null && mCounter.isCounting()) {
            mCounter.stopCounting();
            WoopraTrackerUtils.trackEvent("v_end", getTimeTrackingParams());
            if (mStoppedUrls != null) mStoppedUrls.clear();
        }
    }

    /**
     * Keeps track of how long a player or players are playing.
     */
    private static class PlaybackCounter {

        private static final int MSG_COUNT = 1;
        private static final int COUNT_INTERVAL = 1000;

        private int mWatchTime;

        /**
         * Created without a Looper, so it binds to the thread that constructs the tracker, which
         * must have one.
         */
        private Handler mTimeTracker = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_COUNT:
                        mWatchTime++;
                        // Re-posting keeps exactly one tick queued while counting, which is what
                        // isCounting checks.
                        sendEmptyMessageDelayed(MSG_COUNT, COUNT_INTERVAL);
                        break;
                }
            }
        };

        /**
         * Begins tracking how long the player or players have been playing.
         */
        public void startCounting() {
            // First tick comes after one second, so playback shorter than that reports 0.
            mWatchTime = 0;
            mTimeTracker.sendEmptyMessageDelayed(MSG_COUNT, COUNT_INTERVAL);
        }

        /**
         * Stops tracking  how long the player or players have been playing.
         */
        public void stopCounting() {
            // Clears the queued tick, which ends the loop; mWatchTime is kept so it can still be
            // reported.
            mTimeTracker.removeMessages(MSG_COUNT);
        }

        /**
         * @return The amount of time in seconds since the player or players began playing
         */
        public int getWatchTime() {
            return mWatchTime;
        }

        /**
         *
         * @return True if the counter is running
         */
        public boolean isCounting() {
            return mTimeTracker.hasMessages(MSG_COUNT);
        }
    }
}
