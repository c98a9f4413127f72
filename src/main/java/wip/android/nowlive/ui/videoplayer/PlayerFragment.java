/*
 * Hosts the video views for one or more streams and keeps the on-screen views in step with the
 * shared PlayerManager singleton, which holds the render mode, the playing URLs and the primary
 * video. Selections and removals arrive through onUrlSelected and the PlayerManager listener
 * callbacks; setRenderMode switches between single and multiple modes; VideosLayoutManager sizes
 * and places the views from mPlayingVideos. Touches on videos go to VideoGestureDetector, whose
 * taps and drags come back as the listener methods below. A new URL is dropped in by first adding
 * an empty placeholder view in onDragStarted, moving it through DragEvents and then playing the
 * dropped URL in it. The primary video outlives this view hierarchy: it is detached on destroy and
 * re-attached by addPrimaryVideo.
 */
package wip.android.nowlive.ui.videoplayer;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.transition.TransitionManager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.videoplayer.renderers.VideosLayoutManager;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.UrlUtils;
import wip.android.nowlive.util.VideoGestureDetector;

public class PlayerFragment extends BasePlayerFragment implements VideoGestureDetector.VideoGestureListener,
        PlayerManager.OnPlayingUrlsChangedListener, View.OnDragListener {

    private static final int VIEW_MODE_INVALID = -1;
    private static final int VIEW_MODE_SINGLE = 0;
    private static final int VIEW_MODE_MULTIPLE = 1;

    private static final String TAG = PlayerFragment.class.getSimpleName();

    /**
     * Starts as invalid so that the first switchToSingleMode call always runs its body.
     */
    private int mViewMode = VIEW_MODE_INVALID;

    private FrameLayout mVideosContainer;
    private FrameLayout mRootLayout;
    /**
     * Order here is the order handed to the layout manager; swapVideos reorders it so the next
     * render keeps the swap.
     */
    private List<VideoViewWidget> mPlayingVideos = new ArrayList<>();
    private VideoGestureDetector mVideoGestureDetector;
    /**
     * Empty placeholder view created in onDragStarted; cleared once a drop has played a URL in it.
     */
    private VideoViewWidget mDraggingView;
    private VideosLayoutManager mVideosLayoutManager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onDestroyView drops the list, so a view made anew for this fragment gets a new one.
        mPlayingVideos = new ArrayList<>();
        mVideosContainer = (FrameLayout) view.findViewById(R.id.videos_container);
        mVideosContainer.setOnTouchListener(this);
        mRootLayout = (FrameLayout) view.findViewById(R.id.root_layout);
        mVideoGestureDetector = new VideoGestureDetector(this);
        mVideosLayoutManager = VideosLayoutManager.getLayoutManager(mRootLayout, mVideosContainer);

        // Posted rather than called here so the mode is applied on a later pass of the UI queue;
        // setRenderMode checks that the fragment is still attached by then.
        mVideosContainer.post(new Runnable() {
            @Override
            public void run() {
                setRenderMode(PlayerManager.getInstance().getRenderMode());
            }
        });

    }

    /**
     * A null or empty URL gives an empty view, as onDragStarted needs; the view is attached and
     * listed before playback starts.
     */
    private VideoViewWidget addVideoViewForUrl(UrlWrapper url) {
        VideoViewWidget videoView = new VideoViewWidget(getActivity());
        addVideoView(videoView);
        if (!UrlUtils.isEmpty(url)) {
            videoView.playUrl(url);
        }
        return videoView;
    }

    private void addVideoView(VideoViewWidget videoView) {
        videoView.setOnTouchListener(this);
        videoView.setOnDragListener(this);
        mVideosContainer.addView(videoView);
        mPlayingVideos.add(videoView);
    }

    /**
     * Reuses the first child instead of creating a view, and sets the primary URL from the widget
     * after playUrl, then leaves that widget as the only listed video.
     */
    private void playOneUrl(UrlWrapper url) {
        VideoViewWidget video = (VideoViewWidget) mVideosContainer.getChildAt(0);
        video.unmute();
        video.playUrl(url);
        PlayerManager.getInstance().setPrimaryUrl(video.getUrl());
        mPlayingVideos.clear();
        mPlayingVideos.add(video);
        PlayerManager.getInstance().setPrimaryVideo(video); }

    /**
     * Has three outcomes: in single mode with a view present the URL replaces what that view
     * plays; otherwise an already-playing URL is toggled off; otherwise a new view is added if
     * below the player limit. For example, with a limit of 4 and 2 playing, a third view is added
     * muted; with 4 playing the URL is ignored.
     */
    public void onUrlSelected(UrlWrapper url) {
        // In single video mode & one video active.
        // TODO: create an enum for video modes
        if (mViewMode == VIEW_MODE_SINGLE && mVideosContainer.getChildCount() > 0) { // TODO: again, what if the url here is null or wrong in some way...
            playOneUrl(url);
        }
        // Not in single mode, check if url is playing and remove from grid if so.
        else if (removeUrl(url)) {
            renderViews();
                            // MODE_MULTIPLE
        } else {
            int nowPlaying = mVideosContainer.getChildCount();
            // If we have room
            if (nowPlaying < PlayerManager.getInstance().getMaxPlayers()) {
                VideoViewWidget videoView = addVideoViewForUrl(url);
                if (nowPlaying > 0) {
                    videoView.mute();
                } else {
                    mMediaController.hide();
                    markAsPrimary(videoView);
                }
                // Will resize videos
                renderViews();
            }
        }
    }

    /**
     * Returns false when no listed widget plays the URL, which lets onUrlSelected fall through to
     * adding it.
     */
    private boolean removeUrl(UrlWrapper url) {

        boolean removed = true;
        VideoViewWidget videoView = getVideoPlayingUrl(url);
        if (videoView != null) {
            int nowPlaying = mVideosContainer.getChildCount();
            mVideosContainer.removeView(videoView);
            videoView.destroyView();
            mPlayingVideos.remove(videoView);
            // nowPlaying is the count before removal, so nowPlaying - 2 is the last remaining
            // child. For example, removing the primary from 3 videos leaves 2, and the one at
            // index 1 becomes primary.
            if (videoView.isPrimary() && nowPlaying > 1) {
                int index = nowPlaying - 2;
                setFocusForIndex(index);
            }
        } else {
            removed = false;
        }
        return removed;
    }

    /**
     * Matches by calling equals on the given URL, so url must not be null.
     */
    private VideoViewWidget getVideoPlayingUrl(UrlWrapper url) {
        if (mPlayingVideos != null) {
            for (VideoViewWidget widget : mPlayingVideos) {
                if (url.equals(widget.getUrl())) {
                    return widget;
                }
            }
        }
        return null;
    }

    /**
     * The container touch shows the controls; a touch near the left or right edge returns false
     * (unless a drag is under way) so it is not consumed here; other video touches go to the
     * gesture detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean consumed = true;
        if (v == mVideosContainer) {
            mMediaController.show();
        } else if (isTouchingViewEdge(v, event) && !mVideoGestureDetector.isDrag()) {
            consumed = false;
        } else if (v instanceof VideoViewWidget) {
            consumed = mVideoGestureDetector.onTouch((VideoViewWidget)v, event);
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Exactly one child becomes primary and unmuted; every other child is muted, so at most one
     * video plays sound.
     */
    private void setFocusForIndex(int index) {
        int childCount = mVideosContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            VideoViewWidget video = (VideoViewWidget) mVideosContainer.getChildAt(i);
            if (i == index) {
                markAsPrimary(video);
                PlayerManager.getInstance().setPrimaryUrl(video.getUrl());
            } else {
                video.mute();
            }
        }
    }

    private void renderViews() {
        mVideosLayoutManager.renderViews(mPlayingVideos);
    }

    /**
     * The old layout manager is cleaned up and a new one fetched after the mode switch, then the
     * listed videos are rendered with it.
     */
    @Override
    protected void setRenderMode(PlayerManager.RenderMode renderMode) {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }
        if (renderMode.isSingleRenderMode()) {
            switchToSingleMode();
        } else {
            switchToMultipleMode();
        }
        if (mVideosLayoutManager != null) {
            mVideosLayoutManager.cleanUp();
        }
        mVideosLayoutManager = VideosLayoutManager.getLayoutManager(mRootLayout, mVideosContainer);
        renderViews();
    }

    /**
     * Keeps only the video whose URL PlayerManager reports as primary and destroys the rest. The
     * loop stops at the first view playing an ad, leaving that view and those after it in place.
     */
    private void switchToSingleMode() {
        if (mViewMode != VIEW_MODE_SINGLE) {
            mViewMode = VIEW_MODE_SINGLE;
            // If we don't have a primary video, or there is only one video
            // Then it doesn't matter which video is primary
            addPrimaryVideo();
            // Get rid of all other videos, but if one is an ad then we should quit (Don't know which is primary)
            // If we're already in MODE_SINGLE that's ok
            Iterator<VideoViewWidget> it = mPlayingVideos.listIterator();
            while (it.hasNext()) {
                VideoViewWidget videoView = it.next();
                if (videoView.isPlayingAd()) {
                    return;
                }
                UrlWrapper url = videoView.getUrl();
                if (PlayerManager.getInstance().isPrimaryUrl(url)) {
                    markAsPrimary(videoView);
                } else {
                    mVideosContainer.removeView(videoView);
                    videoView.destroyView();
                    it.remove();
                }
            }
        }
    }

    /**
     * Only attaches the primary when it has no parent, e.g. after removePrimaryVideo detached it
     * from a previous view.
     */
    private void addPrimaryVideo() {
        if (PlayerManager.getInstance().getPrimaryVideo() != null &&
                PlayerManager.getInstance().getPrimaryVideo().getParent() == null  ) {
            addVideoView(PlayerManager.getInstance().getPrimaryVideo());
            PlayerManager.getInstance().getPrimaryVideo().setMediaController(mMediaController);
        }
    }

    /**
     * Creates a muted view for each playing URL that has none yet; views already present keep
     * their state, and the primary among them is marked again.
     */
    private void switchToMultipleMode() {
        mViewMode = VIEW_MODE_MULTIPLE;
        addPrimaryVideo();
        List<UrlWrapper> urls = PlayerManager.getInstance().getPlayingUrls();
        for (UrlWrapper url : urls) {
            VideoViewWidget videoView = getVideoPlayingUrl(url);
            if (videoView == null) {
                addVideoViewForUrl(url).mute();
            } else {
                if (PlayerManager.getInstance().isPrimaryUrl(url)) {
                    markAsPrimary(videoView);
                }
            }
        }

    }


    public void setUrl(UrlWrapper url) {
        Log.d("PlayerFragment", "setUrl : " + url);
        onUrlSelected(url);
    }

    /**
     * moveRight and moveLeft only relayout when the margin actually changes.
     */
    public void moveRight(int pixels) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
        if (params.leftMargin != pixels) {
            params.leftMargin = pixels;
            slideLayout(params);
        }
    }

    public void moveLeft(int pixels) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
        if (params.rightMargin != pixels) {
            params.rightMargin = pixels;
            slideLayout(params);
        }
    }

    /**
     * A left margin of 0 waits for the next global layout before resizing, using a listener that
     * removes itself after one call; any other margin resizes at once.
     */
    private void slideLayout(FrameLayout.LayoutParams params) {
        mRootLayout.setLayoutParams(params);
        if (params.leftMargin == 0) {
            mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mRootLayoutListener);
        } else {
            resizeViews();
        }
    }

    private void resizeViews() {
        mVideosLayoutManager.resizeViews(mRootLayout, mPlayingVideos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy so PlayerManager does not keep calling a destroyed
        // fragment.
        PlayerManager.getInstance().addOnUrlSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        // Every destroy stores the default max player count, whatever it was before.
        NowlivePrefsManager.saveMaxPlayers(PlayerManager.MAX_PLAYERS_DEFAULT);
        PlayerManager.getInstance().removeOnUrlSelectedListener(this);
        super.onDestroy();
    }

    @Override
    public void onSingleTap(VideoViewWidget view) {
        // A tap on the primary shows the controls; a tap on another video makes it primary and
        // mutes the rest.
        if (view.isPrimary()) {
            mMediaController.show();
        } else {

            if ( PlayerManager.RenderMode.MODE_GRID_MULTIPLE == PlayerManager.getInstance().getRenderMode()) {
                WoopraTrackerUtils.trackEventScreenEvent("mobile_event_grid_tap");
            } else if ( PlayerManager.RenderMode.MODE_PIP_MULTIPLE == PlayerManager.getInstance().getRenderMode()) {
                WoopraTrackerUtils.trackEventScreenEvent("mobile_event_pip_tap");
            }


            int index = mVideosContainer.indexOfChild(view);
            if (index >= 0) {
                setFocusForIndex(index);
            }
        }
    }

    @Override
    public void onDoubleTap(VideoViewWidget videoView) {
        if (mPlayingVideos.size() != 1) {

            if ( PlayerManager.RenderMode.MODE_GRID_MULTIPLE == PlayerManager.getInstance().getRenderMode()) {
                WoopraTrackerUtils.trackEventScreenEvent("mobile_event_grid_feed");
            } else if ( PlayerManager.RenderMode.MODE_PIP_MULTIPLE == PlayerManager.getInstance().getRenderMode()) {
                WoopraTrackerUtils.trackEventScreenEvent("mobile_event_pip_feed");
            }
            videoView.unmute();
            PlayerManager.getInstance().setPrimaryUrl(videoView.getUrl());
            PlayerManager.getInstance().setSingleRenderMode();
        }
    }

    @Override
    public void onTripleTap(VideoViewWidget view) {
        // Removal goes through PlayerManager; this fragment removes the view in onUrlRemoved. A
        // lone video cannot be removed this way.
        if (mPlayingVideos.size() != 1) {
            PlayerManager.getInstance().removePlayingUrl(view.getUrl(), true);
        }
    }

    /**
     * Dragging behaviour, including whether a drag may start, is left to the current layout
     * manager.
     */
    @Override
    public void onDragVideo(VideoViewWidget video) {
        mVideosLayoutManager.onDrag(video, mPlayingVideos);
    }

    @Override
    public boolean onStartVideoDrag(VideoViewWidget video) {
        return mVideosLayoutManager.onStartDragging(video, mPlayingVideos);
    }

    @Override
    public void onStopVideoDrag(VideoViewWidget video) {
        mVideosLayoutManager.onStopDragging(video, mPlayingVideos);
    }

    @Override
    public void onUrlRemoved(UrlWrapper url) {
        removeUrl(url);
        renderViews();
    }

    @Override
    public void onUrlAdded(UrlWrapper url) {
    }

    /**
     * Keeps the widget, the layout manager and PlayerManager agreeing on which video is primary.
     */
    private void markAsPrimary(VideoViewWidget video) {
        video.unmute();
        video.setMediaController(mMediaController);
        mVideosLayoutManager.markVideoAsPrimary(video);
        PlayerManager.getInstance().setPrimaryVideo(video);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Non-primary videos are destroyed; the primary is kept for PlayerManager. mPlayingVideos
        // stays null until onViewCreated makes a new list, and only getVideoPlayingUrl checks for
        // null.
        for (VideoViewWidget video : mPlayingVideos) {
            if (!video.isPrimary()) {
                video.destroyView();
            }
        }
        // The kept primary leaves this view too, so that a view made anew (e.g. after rotation)
        // can add it again.
        removePrimaryVideo();
        mPlayingVideos.clear();
        mPlayingVideos = null;
    }

    /**
     * Adds the empty placeholder muted and renders it so the layout has a slot where the dropped
     * URL will play.
     */
    public void onDragStarted() {
        if ( PlayerManager.RenderMode.MODE_GRID_MULTIPLE == PlayerManager.getInstance().getRenderMode()) {
            WoopraTrackerUtils.trackEventScreenEvent("mobile_event_grid_drag");
        } else if ( PlayerManager.RenderMode.MODE_PIP_MULTIPLE == PlayerManager.getInstance().getRenderMode()) {
            WoopraTrackerUtils.trackEventScreenEvent("mobile_event_pip_drag");
        }
        mDraggingView = addVideoViewForUrl(null);
        mDraggingView.startDragging();
        mDraggingView.mute();
        renderViews();
    }

    /**
     * Returns true for every event so each view keeps receiving the rest of the drag.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        VideoViewWidget video = null;
        if (v instanceof VideoViewWidget) {
            video = (VideoViewWidget) v;
        }
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // Entering another video moves the placeholder into that video's slot.
                if (video != null && video != mDraggingView) {
                    swapVideos(video, mDraggingView);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Use the video url the PlayerManager if drop didn't work
                UrlWrapper dragUrl = PlayerManager.getInstance().getDraggingUrl();
                // Only a drag ending on the placeholder with a non-empty URL plays it; the URL is
                // replayed only when the placeholder is not already playing it.
                if (video != null && video == mDraggingView && !UrlUtils.isEmpty(dragUrl)) {

                    if (!dragUrl.equals(video.getUrl())) {
                        video.playUrl(dragUrl);
                    }
                    PlayerManager.getInstance().onUrlDropped();
                    video.stopDragging();
                    mDraggingView.stopDragging();
                    mDraggingView = null;
                }
                break;
        }
        return true;
    }

    /**
     * Swapping layout params trades the two on-screen slots; swapping list positions keeps later
     * renders in that order. For example, a placeholder at index 3 entering the video at index 0
     * ends at index 0 and that video at index 3.
     */
    private void swapVideos(VideoViewWidget first, VideoViewWidget second) {

        // Animated transitions are only started on KitKat and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mVideosContainer);
        }

        ViewGroup.LayoutParams firstParams = first.getLayoutParams();
        ViewGroup.LayoutParams secondParams = second.getLayoutParams();

        first.setLayoutParams(secondParams);
        second.setLayoutParams(firstParams);

        mVideosLayoutManager.onVideosSwapped(first, second);

        int firstIndex = mPlayingVideos.indexOf(first);
        int secondIndex = mPlayingVideos.indexOf(second);

        mPlayingVideos.set(firstIndex, second);
        mPlayingVideos.set(secondIndex, first);

        mVideosContainer.invalidate();
    }

    /**
     * Resizes after the layout pass that follows slideLayout, then unregisters itself with the
     * call that matches the API level.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mRootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            resizeViews();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mRootLayoutListener);
            } else {
                mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mRootLayoutListener);
            }
        }
    };

    private boolean isTouchingViewEdge(View v, MotionEvent event) {
        // The touch is local to the video, which sits in the container; the thresholds are in the
        // container's parent.
        float touchX = mVideosContainer.getLeft() + v.getLeft() + event.getX();
        // Thresholds are in pixels: with a container spanning 0 to 1080 and a threshold of 40, x ≤
        // 40 or x ≥ 1040 counts as an edge touch.
        float touchThresh = getResources().getDimension(R.dimen.drawer_edge_toggle);
        float leftThreshold = mVideosContainer.getLeft() + touchThresh;
        float rightThreshold = mVideosContainer.getRight() - touchThresh;
        return (touchX <= leftThreshold || touchX >= rightThreshold);
    }

    /**
     * Pause, resume, start and stop are forwarded to each listed video.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (VideoViewWidget video : mPlayingVideos) {
            video.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (VideoViewWidget video : mPlayingVideos) {
            video.onResume();
        }
    }

    @Override
    protected void notifyOnStart() {
        for (VideoViewWidget video : mPlayingVideos) {
            video.onStart();
        }
    }

    @Override
    protected void notifyOnStop() {
        for (VideoViewWidget video : mPlayingVideos) {
            video.onStop();
        }
    }

    @Override
    protected void toggleFullscreenMode() {
        // The primary is detached first so it has no parent, which addPrimaryVideo needs before
        // attaching it elsewhere.
        if (getActivity() != null) {
            removePrimaryVideo();
            getActivity().finish();
        }
    }
    
    /**
     * Clearing the layout transition makes the removal happen without an animated transition.
     */
    private void removePrimaryVideo() {
        mVideosContainer.setLayoutTransition(null);
        // Just to be safe remove the primary video if it is still in the grid
        mVideosContainer.removeView(PlayerManager.getInstance().getPrimaryVideo());
    }

    @Override
    protected int getLockedOrientation() {
        return Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected boolean hasPlayingUrl() {
        return true;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
