package wip.android.nowlive.player;

import wip.android.nowlive.ui.videoplayer.NowLiveMediaPlayerController;
import wip.android.nowlive.ui.videoplayer.PlaybackCallbacks;

/**
 * Player contract layered on NowlivePlayerControl. The owning Activity or Fragment must forward
 * its lifecycle callbacks through onResume, onPause, onStart, onStop and onDestroy.
 */
public interface NowliveVideo extends NowlivePlayerControl {

    /**
     * Base video dimensions
     */
    int getVideoWidth();
    int getVideoHeight();

    /**
     * Stream video dimensions
     */

    int getVideoStreamWidth();
    /**
     * These are reported apart from getVideoWidth and getVideoHeight, so callers choose the pair
     * they need.
     */
    int getVideoStreamHeight();

    /**
     * Get bitrate
     *
     * @return video bitrate
     */

    float getBitrate();

    /**
     * Get frames per second
     *
     * @return frames per second
     */
    float getFps();

    /**
     * Check if we are playing VOD
     * @return true for VOD, false for Live
     */
    boolean isVod();

    /**
     * Bytes loaded
     * @return total bytes loaded so far
     */
    public long getBytesLoaded();

    /**
     * Dropped frames
     * @return dropped frames so far
     */
    public int getDroppedFrames();

    /**
     * Stream url
     * @return Stream url
     */
    public UrlWrapper getUrl();

    /**
     * Set mute
     * @param mute Mute state
     */
    public void setMute(boolean mute);

    /**
     * Start playing ad
     */
    public void startPlayingAd();

    /**
     * Stop playing ad
     */
    public void stopPlayingAd();

    /**
     * Start tracking progress
     */
    public void startTrackingProgress();

    /**
     * Stop tracking progress
     */
    public void stopTrackingProgress();

    /**
     * Set video dimensions
     */
    public void setDimensions(int width, int height);

    /**
     * Add playback callbacks
     */
    void setPlaybackCallbacks(PlaybackCallbacks playbackCallbacks);

    /**
     * Set media controller
     */
    void setMediaController(NowLiveMediaPlayerController mediaController);

    /**
     * onResume callback. Called from Activity, Fragment etc
     */
    void onResume();

    /**
     * onPause callback. Called from Activity, Fragment etc
     */
    void onPause();

    /**
     * onStart callback. Called from Activity, Fragment etc
     */
    void onStart();

    /**
     * onStop callback. Called from Activity, Fragment etc
     */
    void onStop();

    /**
     * onDestroy callback. Called from Activity, Fragment etc
     */
    void onDestroy();

    /**
     * Re-set video url.
     */
    void setVideoUrl(UrlWrapper url);
}
