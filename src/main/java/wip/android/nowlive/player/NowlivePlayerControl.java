package wip.android.nowlive.player;

/**
 * Playback controls used by the media controller and the video widget. Times are in milliseconds.
 */
public interface NowlivePlayerControl {
    void start();

    void pause();

    boolean isPlaying();

    boolean isBuffering();

    boolean canPause();

    /**
     * @return duration, or 0 or less while unknown or for a live stream
     */
    int getDuration();

    int getCurrentPosition();

    void seekTo(int position);
}
