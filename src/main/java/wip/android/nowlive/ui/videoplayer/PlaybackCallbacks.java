package wip.android.nowlive.ui.videoplayer;

/**
 * Playback events a NowliveVideo reports to its owner. Progress is reported only while the video
 * tracks progress, in whole seconds.
 */
public interface PlaybackCallbacks {
    void openingVideo();

    void onStartPlayback();

    void onPausePlayback();

    void onResumePlayback();

    void onBufferingStart();

    void onBufferingEnd();

    void onPlaybackProgress(int playedSeconds, int durationSeconds);

    void onPlaybackComplete();

    /**
     * The exception's cause tells the failure apart, e.g. a decoder that could not be created.
     */
    void onPlaybackError(Exception ex);

    void onClose();
}
