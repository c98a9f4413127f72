/*
 * Shows an event's primary video in a preview box of featured-image size, or the event's featured
 * image when there is nothing to play. setupUi chooses the path: a non-upcoming event whose player
 * manager has a primary url is played, and when nothing has been played yet a pre-roll ad is tried
 * first. That ad is either already held by AdsManager, downloaded with this fragment as the
 * callback, or skipped. The video widget lives in the shared PlayerManager, so full screen
 * detaches it from this view for PlayerActivity and onActivityResult attaches it again. Event
 * updates that arrive while the fragment is not resumed are held in a flag until onResume.
 */
package wip.android.nowlive.ui.events;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.ui.videoplayer.AdsDownloader;
import wip.android.nowlive.ui.videoplayer.AdsManager;
import wip.android.nowlive.ui.videoplayer.BasePlayerFragment;
import wip.android.nowlive.ui.videoplayer.NowLiveMediaPlayerController;
import wip.android.nowlive.ui.videoplayer.PlayerActivity;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.ui.widget.VideoViewWidget;
import wip.android.nowlive.util.EventSizeComputer;
import wip.android.nowlive.util.PlaybackTracker;
import wip.android.nowlive.util.UrlUtils;
import wip.android.nowlive.xml.model.Ad;

public class EventDetailsPlayer extends BasePlayerFragment implements AdsDownloader.AdDownloadCallback {

	private static final String TAG = "EventDetailsPlayer";
	/**
	 * Child position at which the video view is inserted into the root layout, so children placed
	 * after it are drawn above the video.
	 */
	private static final int VIDEO_VIEW_INDEX = 1;
	/**
	 * Request code that onActivityResult uses to recognise the return from PlayerActivity.
	 */
	private static final int REQ_PLAYER = 2;

    /**
     * Set by onEventUpdated when the UI cannot be updated right away; onResume clears it and runs
     * setupUi once.
     */
    private boolean mShouldRefreshEvent = false;
	private ImageView mIcon;
	/**
	 * The url last passed to playUrl. removeVideo sets it back to null, and setupUi then goes
	 * through the ad check again.
	 */
	private UrlWrapper mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The tracker is only created when the event is already known here, so removeVideo checks
        // getInstance for null before using it.
        if (mEvent != null) {
            PlaybackTracker.newInstance(mEvent.getName());
        }
	}

	@Override
	public void onDestroy() {
		removeVideo();
		super.onDestroy();
	}

	/**
	 * Clears mUrl, asks the player manager to remove the primary video and reports stopped
	 * playback to the tracker if one exists.
	 */
	private void removeVideo() {
		mUrl = null;
		if (mPlayerManager != null) {
			mPlayerManager.removePrimaryVideo();
		}
        if (PlaybackTracker.getInstance() != null) {
		    PlaybackTracker.getInstance().onPlaybackStopped();
        }
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_details_player, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The root is sized before setupUi so that a video view added there lands in a container
		// that already has the featured-image size.
		setRootViewSize();
		setupUi();
	}


	private void playWithAds() {
		playUrl(AdsManager.getInstance().getPreRollUrl());
	}

	private void playWithoutAds() {
		playUrl(PlayerManager.getInstance().getPrimaryUrl());
	}

	private void setupUi() {
		// With no event, or while an ad is playing, the current video is left untouched so the ad
		// is not replaced.
		if (mEvent == null || (mPlayerManager != null && mPlayerManager.isPlayingAd())) {
			return;
		}

		if (hasPlayingUrl()) {
			// When nothing has been played yet the pre-roll ad comes first. Otherwise the primary
			// url is requested, and playUrl ignores it when it equals the current url.
			if (UrlUtils.isEmpty(mUrl)) {
				checkForAds();
			} else {
				playWithoutAds();
			}
		} else {
			// An upcoming event or a missing primary url drops any video and shows the featured
			// image instead.
			removeVideo();
			loadEventIcon();
		}
	}

	private void checkForAds() {
		// A download already in progress reports through its callback, so nothing is started here.
		if (AdsManager.getInstance().isDownloadInProgress()) {
			return;
		}

		// Order of choice: a pre-roll ad already held by AdsManager, then downloading the event's
		// pre-roll, then the primary url. For example, an event with an empty pre-roll and no held
		// ad goes straight to playWithoutAds.
		if (AdsManager.getInstance().hasPreRollAd()) {
			playWithAds();
		} else if (!TextUtils.isEmpty(mEvent.getPreRoll())) {
			// Playback continues in adDownloadSuccess or adDownloadFailure once the download
			// finishes.
			AdsManager.getInstance().downloadAd(mEvent.getPreRoll(), this);
		} else {
			playWithoutAds();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The widget does not exist until something has been played, hence the null check before
		// forwarding the lifecycle call.
		if (mPlayerManager.getPrimaryVideo() != null) {
			mPlayerManager.getPrimaryVideo().onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies an update deferred by onEventUpdated once the fragment is in the foreground
		// again.
		if (mShouldRefreshEvent) {
			mShouldRefreshEvent = false;
			setupUi();
		}
		if (mPlayerManager.getPrimaryVideo() != null) {
			mPlayerManager.getPrimaryVideo().onResume();
		}
	}

	@Override
	protected void notifyOnStart() {
		if (mPlayerManager.getPrimaryVideo() != null) {
			mPlayerManager.getPrimaryVideo().onStart();
		}
	}

	@Override
	protected void notifyOnStop() {
		if (mPlayerManager.getPrimaryVideo() != null) {
			mPlayerManager.getPrimaryVideo().onStop();
		}
	}

	/**
	 * Gives the root view the featured-image size. When the size computer returns null, the
	 * layout's own size is kept.
	 */
	private void setRootViewSize() {
		Point bounds = EventSizeComputer.getFeaturedEventImageSize();
		if (bounds != null) {
			View mainView = getView();
			if (mainView != null) {
				ViewGroup.LayoutParams params = mainView.getLayoutParams();
				params.width = bounds.x;
				params.height = bounds.y;
				mainView.setLayoutParams(params);
			}
		}
	}

    /**
     * Plays the given url in the primary video, unless it is already the current one.
     *
     * @param url The primary url to load.
     */
	public void playUrl(UrlWrapper url) {
		// A null url always goes through, and a url equal to the current one is skipped so that
		// repeated setupUi calls do not restart the stream. For example, onResume running setupUi
		// with the same primary url changes nothing.
		if (url == null || !url.equals(mUrl)) {
			if (mIcon != null) {
				// Hides the placeholder image that loadEventIcon may have shown.
				mIcon.setVisibility(View.GONE);
			}
			mUrl = url;
			// Must run before the calls below, because it guarantees that getPrimaryVideo returns
			// a widget.
			setupVideoView();
			mPlayerManager.getPrimaryVideo().playUrl(url);
			mPlayerManager.getPrimaryVideo().unmute();
		}
	}

	private void setupVideoView() {
		// Reuse the existing primary video if there is one, otherwise create it.
		VideoViewWidget video = mPlayerManager.getPrimaryVideo();
		if (video == null) {
			video = new VideoViewWidget(getActivity());
		}
		// onTouch in this fragment shows the media controller when the video is touched.
		video.setOnTouchListener(this);
		// Stores the widget in the player manager, so a newly created one becomes the shared
		// primary video.
		mPlayerManager.setPrimaryVideo(video);

		setVideoViewSize();
		addVideoView();
	}

	private void setVideoViewSize() {
		Point bounds = EventSizeComputer.getFeaturedEventImageSize();
		if (bounds != null) {
			mPlayerManager.getPrimaryVideo().setLayoutParams(new FrameLayout.LayoutParams(bounds.x, bounds.y));
		}
	}

	private void addVideoView() {
		ViewGroup rootView = (ViewGroup) getView();
		// Only a widget without a parent is added, since addView throws IllegalStateException for
		// a view that already has one. After releaseVideo it has no parent, which lets
		// onActivityResult attach it here again.
		if (rootView != null && mPlayerManager.getPrimaryVideo().getParent() == null) {
			rootView.addView(mPlayerManager.getPrimaryVideo(), VIDEO_VIEW_INDEX);
			// The controller is looked up in the layout only once and then reused for later
			// attachments.
			if (mMediaController == null) {
				attachMediaController((NowLiveMediaPlayerController) rootView.findViewById(R.id.media_controller));
			}
			mPlayerManager.getPrimaryVideo().setMediaController(mMediaController);
		}
	}

	private void loadEventIcon() {
		// The icon view is looked up lazily and kept for later calls.
		if (mIcon == null && getView() != null) {
			mIcon = (ImageView) getView().findViewById(R.id.event_icon);
		}

		if (mIcon != null) {
			mIcon.setVisibility(View.VISIBLE);
			String featured = mEvent.getImageFeatured();
			// Picasso rejects an empty path; null just leaves the icon empty.
			Picasso.with(getActivity()).load(TextUtils.isEmpty(featured) ? null : featured).into(mIcon);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed and the video widget still receives it.
		if (mMediaController != null) {
			mMediaController.show();
		}
		return false;
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	/**
	 * Switches to full screen mode if the given render mode is not a single render mode.
	 * @param mode The {@link wip.android.nowlive.ui.videoplayer.PlayerManager.RenderMode} to set.
	 */
	@Override
	protected void setRenderMode(PlayerManager.RenderMode mode) {
		// A single render mode does nothing here; any other mode toggles full screen through the
		// player manager.
		if (mode != null && !mode.isSingleRenderMode()) {
			mPlayerManager.toggleFullScreenMode();
		}
	}

	/**
	 * Since this fragment is used even as a preview for a {@link wip.android.nowlive.data.Event},
	 * we have to start a separate Activity for playing in full screen mode.
	 */
	@Override
	protected void toggleFullscreenMode() {
		// The activity is launched first, then the widget is detached from this view so
		// PlayerActivity can take it from the player manager.
		startPlayerActivity();
		releaseVideo();
	}

	@Override
	protected int getLockedOrientation() {
		// The preview stays in portrait; full-screen playback happens in PlayerActivity.
		return Configuration.ORIENTATION_PORTRAIT;
	}

	private void startPlayerActivity() {
		Activity activity = getActivity();
		if (activity != null) {
			Intent playerIntent = new Intent(activity, PlayerActivity.class);
			// Only the event id is carried in the intent.
			playerIntent.putExtra(PlayerActivity.EXTRA_KEY_EVENT_ID, mEvent.getId());
			startActivityForResult(playerIntent, REQ_PLAYER);
		}
	}

	/**
	 * When switching to a full screen mode, we need to remove the player from this View in order
	 * to be able to use it in the next Activity.
	 */
	private void releaseVideo() {
		if (mPlayerManager != null && mPlayerManager.getPrimaryVideo() != null && getView() != null) {
			((ViewGroup)getView()).removeView(mPlayerManager.getPrimaryVideo());
		}
	}

	/**
	 * Need to make sure we UI is updated if event details where updated from another holder,
	 * e.g. thumb view.
	 */
    @Override
    protected void onEventUpdated() {
        // Both conditions are required; otherwise the refresh is deferred to onResume through the
        // flag.
        if (safeToUpdateUi() && isResumed()) {
            setupUi();
        } else {
            mShouldRefreshEvent = true;
        }
    }

	/**
	 * Result from {@link wip.android.nowlive.ui.videoplayer.PlayerActivity}, used to set up
	 * the primary video in this view again after returning from full screen mode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_PLAYER) {
			// Reattaches the widget that PlayerActivity used. If there is no primary video any
			// more, nothing is attached until the next playUrl.
			if (mPlayerManager.getPrimaryVideo() != null) {
				setupVideoView();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*************************************** REGION OVERRIDE : AdsDownloadCallback *************************************/

	@Override
	public void adDownloadSuccess(Ad preRollAd) {
		// When the UI can no longer be updated, the downloaded ad is neither stored nor played.
		if (safeToUpdateUi()) {
			AdsManager.getInstance().setCurrentAd(preRollAd);
			playWithAds();
		}
	}

	@Override
	public void adDownloadFailure() {
		// Without an ad, playback falls back to the primary url.
		if (safeToUpdateUi()) {
			playWithoutAds();
		}
	}

	/*************************************** END REGION OVERRIDE : AdsDownloadCallback *************************************/
    @Override
    protected boolean hasPlayingUrl() {
        // Upcoming events never play, even when a primary url exists.
        return mEvent != null && !Event.Category.UPCOMING.equals(mEvent.getCategory()) &&
                mPlayerManager != null && mPlayerManager.hasPrimaryUrl();
    }
}
