/*
 * Keeps one shared record of the stream URLs known for the current event, which of them are
 * playing, which one is primary and how the player area is laid out. It notifies registered
 * listeners when the layout, the full-screen state or the playing set changes. The pool of known
 * URLs feeds the playing list, which is capped by the player limit from preferences; in a single
 * render mode the playing list holds only the primary URL. Changing the render mode rebuilds the
 * playing list before listeners hear of it. Dragging a URL while in a single mode switches to grid
 * multiple mode, and dropping it adds that URL. clearUrls and cleanUp reset the URL state.
 */
package wip.android.nowlive.ui.videoplayer;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wip.android.nowlive.data.Event;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.PlaybackTracker;
import wip.android.nowlive.util.UrlUtils;

public class PlayerManager {
    /**
     * Grid and picture-in-picture layouts, each in a one-player or many-player form; only the two
     * single modes answer true from isSingleRenderMode.
     */
    public enum RenderMode {
        MODE_GRID_SINGLE,
        MODE_GRID_MULTIPLE,
        MODE_PIP_SINGLE,
        MODE_PIP_MULTIPLE;

        public boolean isSingleRenderMode() {
            return MODE_GRID_SINGLE.equals(this) || MODE_PIP_SINGLE.equals(this);
        }
    }

    public interface RenderModeChangeListener {
        void onRenderModeChanged(RenderMode renderMode);
    }

    public interface ToggleFullScreenListener {
        void onFullScreenToggle(boolean isFullScreen);
    }

    public interface OnPlayingUrlsChangedListener {
        void onUrlAdded(UrlWrapper addedUrl);
        void onUrlRemoved(UrlWrapper removedUrl);
    }

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static volatile PlayerManager sInstance;

    private RenderMode mRenderMode = RenderMode.MODE_GRID_SINGLE;
    private CopyOnWriteArrayList<RenderModeChangeListener> mListeners;
    private CopyOnWriteArrayList<ToggleFullScreenListener> mToggleFullScreenListeners;
    private CopyOnWriteArrayList<OnPlayingUrlsChangedListener> mUrlSelectedListeners;
    private boolean mIsFullScreen;

    /**
     * Null until the first addPlayingUrl and again after clearUrls. Order matters, because
     * removeExtraPlayers trims from the end.
     */
    private List<UrlWrapper> mPlayingUrls;
    /**
     * Pool of known URLs in insertion order, with no duplicates. It is null until the first
     * addUrl, and getIndexForUrl reports positions in it.
     */
    private List<UrlWrapper> mUrls;
    private UrlWrapper mPrimaryUrl;
    /**
     * Set by startDraggingUrl and cleared by onUrlDropped; while it is set, setupPlayingUrls does
     * not refill the multi-player list.
     */
    private UrlWrapper mDraggingUrl;
    private Event mCurrentEvent;
    private int mMaxPlayers = getMaxPlayers();
    public static final int MAX_PLAYERS_DEFAULT = 4;
    private VideoViewWidget mPrimaryVideo;

    public static PlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerManager();
        }
        return sInstance;
    }

    /**
     * Appends the URL to the pool only once. A primary URL also goes through setPrimaryUrl, which
     * puts it into the playing list.
     */
    public void addUrl(UrlWrapper url, boolean isPrimary) {
        if (mUrls == null) {
            mUrls = new ArrayList<>();
        }

        if (!mUrls.contains(url)) {
            mUrls.add(url);
        }

        if (isPrimary) {
            setPrimaryUrl(url);
        }
    }

    public void addUrl(UrlWrapper url) {
        addUrl(url, false);
    }

    public UrlWrapper getPrimaryUrl() {
        return mPrimaryUrl;
    }

    public boolean hasPrimaryUrl() {
        return !UrlUtils.isEmpty(mPrimaryUrl);
    }

    public boolean isPrimaryUrl(UrlWrapper url) {
        return url != null && url.equals(mPrimaryUrl);
    }

    /**
     * In a multi mode addPlayingUrl may skip the URL if it is already playing or the limit is
     * reached, so it can be primary without being newly added.
     */
    public void setPrimaryUrl(UrlWrapper primaryUrl) {
        mPrimaryUrl = primaryUrl;
        addPlayingUrl(mPrimaryUrl);
    }

    public int getIndexForUrl(UrlWrapper url) {
        return mUrls == null ? -1 : mUrls.indexOf(url);
    }

    /**
     * Drops only the render-mode listeners; the full-screen and URL listeners, the render mode and
     * the full-screen flag are kept.
     */
    public void cleanUp() {
        clearUrls();

        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }

        mMaxPlayers = MAX_PLAYERS_DEFAULT;
    }

    /**
     * Acts only while the widget is attached. Clearing the reference makes isPlayingAd return
     * false afterwards.
     */
    public void removePrimaryVideo() {
        if (mPrimaryVideo != null && mPrimaryVideo.getParent() != null) {
            mPrimaryVideo.destroyView();
            ViewGroup parent = (ViewGroup) mPrimaryVideo.getParent();
            parent.removeView(mPrimaryVideo);
            mPrimaryVideo = null;
        }
    }

    public void clearUrls() {
        if (mUrls != null) {
            mUrls.clear();
            mUrls = null;
        }

        if (mPlayingUrls != null) {
            mPlayingUrls.clear();
            mPlayingUrls = null;
        }

        mPrimaryUrl = null;
    }

    /**
     * In a single mode this replaces the whole list with the URL, makes it primary and returns
     * true even if it was already there. In a multi mode it adds only a new URL below the limit;
     * for example, with a limit of 4 and 4 URLs already playing, it returns false.
     */
    public boolean addPlayingUrl(UrlWrapper url) {
        if (mPlayingUrls == null) {
            mPlayingUrls = new ArrayList<>(getMaxPlayers());
        }

        boolean added = true;
        if (isSingleRenderMode()) {
            mPlayingUrls.clear();
            mPlayingUrls.add(url);
            mPrimaryUrl = url;
        } else if (mPlayingUrls.size() < getMaxPlayers() && !mPlayingUrls.contains(url)) {
            mPlayingUrls.add(url);
        } else {
            added = false;
        }

        return added;
    }

    /**
     * A single-mode removal is silent: no tracker call and no notification. In a multi mode the
     * last URL is never removed. Going from two URLs to one makes the remaining URL primary and
     * switches to the matching single mode, so render-mode listeners hear of it instead of URL
     * listeners. For example, [A, B] with B removed leaves [A], with A primary and grid single
     * mode.
     */
    public void removePlayingUrl(UrlWrapper url, boolean notify) {
        if (mPlayingUrls != null) {
            if (isSingleRenderMode()) {
                mPlayingUrls.remove(url);
            } else {
               if (mPlayingUrls.size() > 1) {
                   mPlayingUrls.remove(url);
                   PlaybackTracker.getInstance().onVideoStopped(url);
                   if (mPlayingUrls.size() == 1) {
                       mPrimaryUrl = mPlayingUrls.get(0);
                       setSingleRenderMode();
                   } else if (notify) {
                       notifyUrlRemoved(url);
                   }
               }
            }
        }
    }

    /**
     * Expects the playing list to exist. It appends the dragged URL without the limit check that
     * addPlayingUrl makes, notifies only when the URL was new, and ends the drag in either case.
     */
    public void onUrlDropped() {
        if (!mPlayingUrls.contains(mDraggingUrl)) {
            mPlayingUrls.add(mDraggingUrl);
            notifyUrlAdded(mDraggingUrl);
        }
        mDraggingUrl = null;
    }

    public void removePlayingUrl(UrlWrapper url) {
        removePlayingUrl(url, false);
    }

    public void clearPlayingUrls() {
        if (mPlayingUrls != null) {
            mPlayingUrls.clear();
        }
    }

    public boolean urlIsPlaying(UrlWrapper url) {
        return mPlayingUrls != null && mPlayingUrls.contains(url);
    }

    /**
     * A position outside the list throws from List.get.
     */
    public UrlWrapper getPlayingUrl(int position) {
        return mPlayingUrls != null ? mPlayingUrls.get(position) : null;
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes and may find it null.
     */
    public List<UrlWrapper> getPlayingUrls() {
        return mPlayingUrls;
    }

    public boolean hasPlayingUrls() {
        return mPlayingUrls != null && mPlayingUrls.size() > 0;
    }

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    /**
     * The list is rebuilt before notifying, so listeners read the playing URLs for the new mode.
     */
    public void setRenderMode(RenderMode renderMode) {
        mRenderMode = renderMode;
        setupPlayingUrls();
        notifyRenderModeChanged();
    }

    public void toggleFullScreenMode() {
        mIsFullScreen = !mIsFullScreen;
        WoopraTrackerUtils.trackEventScreenEvent(mIsFullScreen ? "mobile_event_fullscreen_enter" : "mobile_event_fullscreen_leave");

        // The ad is told only when entering full screen, not when leaving it.
        if (mIsFullScreen && isPlayingAd()) {
            AdsManager.getInstance().sendFullscreenEvent();
        }
        notifyFullScreenChanged(mIsFullScreen);
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * In a multi mode, nothing happens during a drag. Otherwise the list is trimmed when it holds
     * more than the limit, or filled from the start of the pool. For example, with a limit of 4, a
     * pool [A..F] and [C] playing, it adds A, B, C and D, skips C as a duplicate, and ends with
     * [C, A, B, D]. A single mode resets the list to just the primary URL, or leaves it null.
     */
    private void setupPlayingUrls() {
        switch (mRenderMode) {
            case MODE_GRID_MULTIPLE:
            case MODE_PIP_MULTIPLE:
                if (UrlUtils.isEmpty(mDraggingUrl)) {
                    int maxPlayers = getMaxPlayers();
                    // Nothing is playing yet before the first URL and after cleanUp.
                    int nowPlayingCount = mPlayingUrls == null ? 0 : mPlayingUrls.size();
                    // The limit can fall below the playing count because it is reread from
                    // preferences on every call.
                    if (maxPlayers < nowPlayingCount) {
                        int diff = nowPlayingCount - maxPlayers;
                        removeExtraPlayers(diff);
                    } else {
                        int urlCount = getUrlsCount();
                        int count = Math.min(urlCount, maxPlayers);
                        for (int i = 0; i < count; i++) {
                            UrlWrapper url = mUrls.get(i);
                            addPlayingUrl(url);
                        }
                    }
                }
                break;

            case MODE_GRID_SINGLE:
            case MODE_PIP_SINGLE:
                if (mPlayingUrls != null) {
                    mPlayingUrls.clear();
                    mPlayingUrls.add(mPrimaryUrl);
                }
                break;
        }
    }

    /**
     * Walks from the end and never removes the primary URL. With a limit of 2 and [P, B, C, D]
     * playing, it removes D and then C. Dropping to one URL switches to single mode through
     * removePlayingUrl.
     */
    private void removeExtraPlayers(int diff) {
        int removedCount = 0;
        for (int index = mPlayingUrls.size() - 1; index >= 0; index--) {
            if (removedCount == diff) {
                return;
            }

            final UrlWrapper removeCandidate = mPlayingUrls.get(index);
            if (removeCandidate.equals(mPrimaryUrl)) {
                continue;
            }
            removePlayingUrl(removeCandidate, true);
            removedCount++;
        }
    }

    /**
     * The lists are created lazily. CopyOnWriteArrayList lets a listener unregister during a
     * notification loop, and adding the same listener twice means it is notified twice.
     */
    public void addOnRenderModeChangeListener(RenderModeChangeListener listener) {
        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<>();
        }
        mListeners.add(listener);
    }

    public void removeOnRenderModeChangeListener(RenderModeChangeListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    private void notifyRenderModeChanged() {
        if (mListeners != null) {
            for (RenderModeChangeListener listener : mListeners) {
                listener.onRenderModeChanged(mRenderMode);
            }
        }
    }

    public void addOnToggleFullScreenListener(ToggleFullScreenListener listener) {
        if (mToggleFullScreenListeners == null) {
            mToggleFullScreenListeners = new CopyOnWriteArrayList<>();
        }
        mToggleFullScreenListeners.add(listener);
    }

    public void removeOnToggleFullScreenListener(ToggleFullScreenListener listener) {
        if (mToggleFullScreenListeners != null) {
            mToggleFullScreenListeners.remove(listener);
        }
    }

    private void notifyFullScreenChanged(boolean isFullScreen) {
        if (mToggleFullScreenListeners != null) {
            for (ToggleFullScreenListener listener : mToggleFullScreenListeners) {
                listener.onFullScreenToggle(isFullScreen);
            }
        }
    }

    public void addOnUrlSelectedListener(OnPlayingUrlsChangedListener listener) {
        if (mUrlSelectedListeners == null) {
            mUrlSelectedListeners = new CopyOnWriteArrayList<>();
        }
        mUrlSelectedListeners.add(listener);
    }

    public void removeOnUrlSelectedListener(OnPlayingUrlsChangedListener listener) {
        if (mUrlSelectedListeners != null) {
            mUrlSelectedListeners.remove(listener);
        }
    }

    private void notifyUrlRemoved(UrlWrapper url) {
        if (mUrlSelectedListeners != null) {
            for (OnPlayingUrlsChangedListener listener : mUrlSelectedListeners) {
                listener.onUrlRemoved(url);
            }
        }
    }

    private void notifyUrlAdded(UrlWrapper url) {
        if (mUrlSelectedListeners != null) {
            for (OnPlayingUrlsChangedListener listener : mUrlSelectedListeners) {
                listener.onUrlAdded(url);
            }
        }
    }

    public int getUrlsCount() {
        return mUrls == null ? 0 : mUrls.size();
    }

    /**
     * Does nothing when a single mode is already set.
     */
    public void setSingleRenderMode() {
        if (RenderMode.MODE_GRID_MULTIPLE.equals(mRenderMode)) {
            setRenderMode(RenderMode.MODE_GRID_SINGLE);
        } else if (RenderMode.MODE_PIP_MULTIPLE.equals(mRenderMode)) {
            setRenderMode(RenderMode.MODE_PIP_SINGLE);
        }
    }

    public boolean isSingleRenderMode() {
        return mRenderMode.isSingleRenderMode();
    }

    /**
     * The dragging URL is set before the mode switch, so setupPlayingUrls does not fill the grid
     * from the pool; only the dropped URL is added to the primary.
     */
    public void startDraggingUrl(UrlWrapper draggingUrl) {
        mDraggingUrl = draggingUrl;
        if (isSingleRenderMode()) {
            setRenderMode(RenderMode.MODE_GRID_MULTIPLE);
        }
    }

    public UrlWrapper getDraggingUrl() {
        return mDraggingUrl;
    }

    /**
     * True only when the count equals the current limit exactly.
     */
    public boolean isMaxPlayersLimitReached() {
        return mPlayingUrls != null && mPlayingUrls.size() == getMaxPlayers();
    }

    public void setCurrentEvent(Event currentEvent) {
        mCurrentEvent = currentEvent;
    }

    public Event getCurrentEvent() {
        return mCurrentEvent;
    }

    /**
     * Read from preferences on every call, so a changed setting applies at the next call.
     */
    public int getMaxPlayers() {
        return NowlivePrefsManager.getMaxPlayers();
    }

    public void setPrimaryVideo(VideoViewWidget primaryVideo) {
        mPrimaryVideo = primaryVideo;
    }

    public VideoViewWidget getPrimaryVideo() {
        return mPrimaryVideo;
    }

    public boolean isPlayingAd() {
        return mPrimaryVideo != null && mPrimaryVideo.isPlayingAd();
    }
}
