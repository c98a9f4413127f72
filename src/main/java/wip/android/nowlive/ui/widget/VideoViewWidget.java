/*
 * Hosts one video stream in a FrameLayout: it builds the child views from a layout, passes URLs to
 * the video view and turns the video view's playback callbacks into spinner, error, replay and
 * ad-click UI. playUrl stores the URL, and startPlaying reports the start to PlaybackTracker,
 * clears the error, shows the spinner and hands the URL to the video view. Whether the current URL
 * is an ad, as AdsManager decides, chooses the branch in each callback. When an ad ends or fails,
 * the widget switches to the primary URL from PlayerManager. Content errors get one retry, or give
 * up a player slot when the decoder cannot start. The lifecycle methods forward to the video view.
 */
package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.google.android.exoplayer.MediaCodecTrackRenderer;

import wip.android.nowlive.R;
import wip.android.nowlive.player.NowliveVideo;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.videoplayer.AdsManager;
import wip.android.nowlive.ui.videoplayer.NowLiveMediaPlayerController;
import wip.android.nowlive.ui.videoplayer.PlaybackCallbacks;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.PlaybackTracker;
import wip.android.nowlive.util.UrlUtils;

public class VideoViewWidget extends FrameLayout implements View.OnClickListener, PlaybackCallbacks {
	private static final String TAG = "VideoViewWidget";

	/**
	 * Compared after incrementing mNumRetries, so with 2 the first failure retries once and a
	 * second failure in a row shows the error view.
	 */
	private static final int MAX_NUM_RETRIES = 2;

	private NowliveVideo mVideoView;
	private ProgressBar mProgress;
	private TextView mTvError;
	private View mBtnReplay;
	private TextView mTvAdClick;
	private View mDragEnterView;

	/**
	 * Read once from a dimension resource and added to both width and height when setLayoutParams
	 * is called with overlap set.
	 */
	private float mOverlapAmount;

	/**
	 * Changed only by mute and unmute. It starts false, so a new widget mutes itself on its first
	 * onStartPlayback until unmute is called.
	 */
	private boolean mIsPrimary;
	private UrlWrapper mUrl;
	/**
	 * Cleared to 0 in onStartPlayback, so a stream that starts again gets a fresh retry after its
	 * next failure.
	 */
	private int mNumRetries;

	private AnalyticsPlugin mAkaPlugin;

	/**
	 * Ignores attrs and defers to the one-argument constructor, so inflating from XML still builds
	 * the child views and registers the callbacks.
	 */
	public VideoViewWidget(Context context, AttributeSet attrs) {
		this(context);
	}

	public VideoViewWidget(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.video_view, this, true);

		mVideoView = (TextureVideoView) findViewById(R.id.video_view);
		mVideoView.setPlaybackCallbacks(this);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mTvError = (TextView) findViewById(R.id.tv_error);
		mDragEnterView = findViewById(R.id.drag_enter);

		mBtnReplay = findViewById(R.id.btn_replay);
		mBtnReplay.setOnClickListener(this);

		mTvAdClick = (TextView) findViewById(R.id.tv_ad_click);

		mOverlapAmount = getResources().getDimension(R.dimen.video_overlap_amount);
	}

	public VideoViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void mute() {
		mIsPrimary = false;
		mVideoView.setMute(true);
	}

	public void unmute() {
		mIsPrimary = true;
		mVideoView.setMute(false);
	}

	public void playUrl(UrlWrapper url)
	{
		mUrl = url;

		startPlaying(mUrl);
	}

	/**
	 * Shared by first play, replay and retries. The spinner shown here stays until
	 * onStartPlayback, pause, buffering end or the error view hides it.
	 */
	private void startPlaying(UrlWrapper url) {
		if (PlaybackTracker.getInstance() != null) {
			PlaybackTracker.getInstance().onVideoStarted(url);
		}

		initAkamaiPlugin();
		hideErrorView();
		mProgress.setVisibility(VISIBLE);
		mVideoView.setVideoUrl(url);
	}

	private void initAkamaiPlugin() {
	}

	public UrlWrapper getUrl() {
		return mUrl;
	}

	public boolean isPrimary() {
		return mIsPrimary;
	}

	private void showErrorView(String errorMessage) {
		mTvError.setText(errorMessage);
		mTvError.setVisibility(VISIBLE);
		mBtnReplay.setVisibility(VISIBLE);
		mProgress.setVisibility(GONE);
	}

	private void hideErrorView() {
		if (mTvError.isShown())
			mTvError.setVisibility(GONE);

		if (mBtnReplay.isShown())
			mBtnReplay.setVisibility(GONE);
	}

	public void setMediaController(NowLiveMediaPlayerController mediaController) {
		mediaController.toggleAdMode(isPlayingAd());
		mVideoView.setMediaController(mediaController);
	}

	/**
	 * Changes the caller's params object. The float overlap is narrowed back to int by the
	 * compound assignment, so a width of 400 with an overlap of 12.5 becomes 412. Nothing is
	 * applied when there is no video view.
	 */
	public void setLayoutParams(LayoutParams params, boolean isOverlap) {
		if (mVideoView != null) {
			if (isOverlap) {
				params.width += mOverlapAmount;
				params.height += mOverlapAmount;
			}

			mVideoView.setDimensions(params.width, params.height);
			super.setLayoutParams(params);
		}
	}

	/**
	 * Here LayoutParams resolves to FrameLayout.LayoutParams, so this overloads rather than
	 * overrides View.setLayoutParams. A caller passing a plain ViewGroup.LayoutParams reaches
	 * View's method and skips the video view resizing.
	 */
	public void setLayoutParams(LayoutParams params) {
		setLayoutParams(params, false);
	}

	@Override
	public String toString() {
		return "[" + PlayerManager.getInstance().getIndexForUrl(mUrl) + ": " + mUrl + "]";
	}

	public void destroyView() {
		if (mVideoView != null) {
			mVideoView.onDestroy();
		}
	}

	@Override
	public void onClick(View v) {
		// The ad-click label only gets this listener in onStartPlayback, and only when a
		// click-through URL exists.
		switch (v.getId()) {
			case R.id.btn_replay:
				WoopraTrackerUtils.trackEventScreenEvent("mobile_event_replay");
				mBtnReplay.setVisibility(GONE);
				startPlaying(mUrl);

				break;
			case R.id.tv_ad_click:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(AdsManager.getInstance().getClickThroughUrl()));
				getContext().startActivity(intent);

				break;
		}
	}

	/**
	 * The result is reported before tracking and ad mode are stopped. The final playUrl replaces
	 * mUrl, so later isPlayingAd checks, including the rest of the calling callback, see the
	 * primary URL.
	 */
	private void onAdPlaybackComplete(boolean isError) {
		if (isError) {
			AdsManager.getInstance().sendErrorEvent();
		}
		else {
			AdsManager.getInstance().sendCompleteEvent();
		}

		AdsManager.getInstance().notifyAdPlaybackComplete();
		mVideoView.stopTrackingProgress();
		mVideoView.stopPlayingAd();
		mTvAdClick.setVisibility(View.GONE);
		playUrl(PlayerManager.getInstance().getPrimaryUrl());
	}

	/**
	 * Decided from the current mUrl, so every ad branch follows the URL last given to playUrl.
	 */
	public boolean isPlayingAd() {
		return AdsManager.getInstance().isAdUrl(mUrl);
	}

	@Override
	public void onStartPlayback() {
		// The label stays hidden when AdsManager has no click-through URL, so there is nothing to
		// open.
		if (isPlayingAd()) {
			if (!TextUtils.isEmpty(AdsManager.getInstance().getClickThroughUrl())) {
				mTvAdClick.setVisibility(View.VISIBLE);
				mTvAdClick.setOnClickListener(this);
			}

			mVideoView.startTrackingProgress();
			mVideoView.startPlayingAd();
			AdsManager.getInstance().sendImpressionEvent();
			AdsManager.getInstance().resetTrackingProgress();
		}

		if (mAkaPlugin != null)
			mAkaPlugin.handlePlay();

		mProgress.setVisibility(GONE);
		// A successful start resets the failure count, so a later error is retried again instead
		// of going straight to the error view.
		mNumRetries = 0;
		hideErrorView();

		// Applies the mute to the video view again for any widget that unmute has not made
		// primary.
		if (!mIsPrimary)
			mute();
	}

	@Override
	public void onPausePlayback() {
		WoopraTrackerUtils.trackEventScreenEvent("mobile_event_pause");
		PlaybackTracker.getInstance().onVideoStopped(mUrl);

		if (mAkaPlugin != null)
			mAkaPlugin.handlePause();

		mProgress.setVisibility(GONE);
	}

	@Override
	public void onResumePlayback() {
		if (isPlayingAd()) {
			mVideoView.startTrackingProgress();
		}

		WoopraTrackerUtils.trackEventScreenEvent("mobile_event_play");
		PlaybackTracker.getInstance().onVideoStarted(mUrl);

		if (mVideoView.isBuffering())
			mProgress.setVisibility(VISIBLE);

		if (mAkaPlugin != null)
			mAkaPlugin.handleResume(mVideoView.isBuffering());
	}

	@Override
	public void onClose() {
		if (isPlayingAd()) {
			AdsManager.getInstance().sendCloseEvent();
			mVideoView.stopTrackingProgress();
		}

		if (mAkaPlugin != null)
			mAkaPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
	}

	@Override
	public void onPlaybackComplete() {
		mProgress.setVisibility(GONE);

		// An ad that ends hands over to the primary stream, whose playback goes on being counted.
		// Only regular content offers replay and ends the playback.
		if (isPlayingAd()) {
			onAdPlaybackComplete(false);
		}
		else {
			mBtnReplay.setVisibility(VISIBLE);
			PlaybackTracker.getInstance().onVideoStopped(mUrl);
		}

		if (mAkaPlugin != null)
			mAkaPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
	}

	@Override
	public void onPlaybackProgress(int playedSeconds, int durationSeconds) {
		if (isPlayingAd()) {
			AdsManager.getInstance().onAdProgress(playedSeconds, durationSeconds);
		}
	}

	@Override
	public void onBufferingStart() {
		if (mAkaPlugin != null)
			mAkaPlugin.handleBufferStart();

		mProgress.setVisibility(VISIBLE);
	}

	@Override
	public void onBufferingEnd() {
		if (mAkaPlugin != null)
			mAkaPlugin.handleBufferEnd();

		mProgress.setVisibility(GONE);
	}

	@Override
	public void openingVideo() {
		if (mProgress != null)
			mProgress.setVisibility(VISIBLE);
	}

	@Override
	public void onPlaybackError(Exception ex) {
		String errorMessage = ex.getMessage();

		if (mAkaPlugin != null)
			mAkaPlugin.handleError(errorMessage);

		if (isPlayingAd()) {
			onAdPlaybackComplete(true);
		}
		else {
			// When several players are allowed, a decoder that cannot start makes the widget give
			// up its slot instead of retrying. With a stored maximum of 1 it falls through to the
			// normal retry.
			if (ex.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
				int maxPlayers = NowlivePrefsManager.getMaxPlayers();
				if (maxPlayers > 1) {
					onDecoderFailed(maxPlayers);

					return;
				}
			}

			// Trace: the first failure makes the count 1, which is below 2, so the URL is
			// replayed. The second makes it 2 and shows the error. An empty URL skips the retry
			// entirely.
			mNumRetries++;
			if (mNumRetries < MAX_NUM_RETRIES && !UrlUtils.isEmpty(mUrl))
				startPlaying(mUrl);
			else {
				PlaybackTracker.getInstance().onVideoStopped(mUrl);
				showErrorView(getContext().getString(R.string.playback_error));
			}
		}
	}

	/**
	 * Example: with maxPlayers 3 and 3 URLs playing, this removes its URL, saves 2, and formats
	 * the message with 3 and 2, where the plural form is chosen by 2.
	 */
	private void onDecoderFailed(int maxPlayers) {
		PlaybackTracker.getInstance().onVideoStopped(mUrl);
		int size = PlayerManager.getInstance().getPlayingUrls().size();
		// Taken before the removal, which detaches this widget from the player's container.
		View parent = (View) getParent();
		PlayerManager.getInstance().removePlayingUrl(mUrl, true);

		--maxPlayers;

		NowlivePrefsManager.saveMaxPlayers(maxPlayers);

		String snackBarMessage = getContext().getResources().getQuantityString(R.plurals.err_max_players_reached, maxPlayers, size, maxPlayers);
		Snackbar.make(parent, snackBarMessage, Snackbar.LENGTH_LONG).show();
	}

	public void onPause() {
		if (mAkaPlugin != null)
			mAkaPlugin.handleEnterBackground();

		if (mVideoView != null) {
			mVideoView.onPause();
		}
	}

	public void onResume() {
		if (mAkaPlugin != null)
			initAkamaiPlugin();

		if (mVideoView != null) {
			mVideoView.onResume();
		}
	}

	public void onStart() {
		if (mVideoView != null) {
			mVideoView.onStart();
		}
	}

	public void onStop() {
		if (mVideoView != null) {
			mVideoView.onStop();
		}
	}

	public void startDragging() {
		mDragEnterView.setVisibility(VISIBLE);
	}

	public void stopDragging() {
		mDragEnterView.setVisibility(GONE);
	}

	/**
	 * isShown is also false when this widget or any ancestor is hidden, not only when the overlay
	 * is GONE.
	 */
	public boolean isDragging() {
		return mDragEnterView.isShown();
	}

	@Override
	public LayoutParams getLayoutParams() {
		// Narrows the return type so callers can use FrameLayout fields without a cast. It throws
		// ClassCastException if another LayoutParams type was set.
		return (LayoutParams) super.getLayoutParams();
	}

	private final String getLogTag() {
		return UrlUtils.isEmpty(mUrl) ? TAG : TAG + " :: " + PlayerManager.getInstance().getIndexForUrl(mUrl);
	}

	/**
	 * Parcel layout is the URL string, then one byte that is 1 for primary and 0 otherwise. The
	 * Parcel constructor reads in the same order, so a new field must go at the same position in
	 * both places.
	 */
	static class SavedState extends BaseSavedState {
		private String mUrl;
		private boolean mIsPrimary;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel source) {
			super(source);
			mUrl = source.readString();
			mIsPrimary = source.readByte() == 1;
		}

		@Override
		public void writeToParcel(@NonNull Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(mUrl);
			dest.writeByte(mIsPrimary ? (byte) 1 : 0);
		}
	}

	public long getCurrentPosition() {
		// Returns 0 when there is no video view instead of failing.
		return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
	}
}
