/*
 * Keeps one MediaPlayer per url and starts it through a single gate, startIfReady, which needs
 * both a prepared player and a wish to play. start, pause, onStop and onCompletion set or clear
 * that wish, while onPrepared and onSurfaceTextureAvailable retry the gate. setVideoUrl tears down
 * the previous player and prepares a new one asynchronously, so callbacks set before it also see
 * openingVideo. Failures from setup or from MediaPlayer go through reportError, which frees the
 * player before telling the callbacks. Progress is reported by a runnable that reposts itself once
 * a second on the view's queue until it is removed.
 */
package wip.android.nowlive.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer.MediaCodecTrackRenderer;

import java.io.IOException;

import wip.android.nowlive.player.NowliveVideo;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.ui.videoplayer.AdsManager;
import wip.android.nowlive.ui.videoplayer.NowLiveMediaPlayerController;
import wip.android.nowlive.ui.videoplayer.PlaybackCallbacks;
import wip.android.nowlive.util.UrlUtils;

/**
 * Plays a UrlWrapper with the platform MediaPlayer on this view's SurfaceTexture. Playback starts
 * once the player is prepared; the surface is handed to the player whenever it is ready. The
 * SurfaceTexture is kept while the view moves to another parent, so playback goes on, and is let
 * go in onDestroy.
 */
public class TextureVideoView extends TextureView implements NowliveVideo, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final int PROGRESS_INTERVAL_MS = 1000;
    /**
     * Integer division truncates milliseconds to whole seconds, e.g. 90500 ms becomes 90.
     */
    private static final int MS_PER_SECOND = 1000;

    private MediaPlayer mMediaPlayer;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private UrlWrapper mUrl;
    private PlaybackCallbacks mCallbacks;
    private NowLiveMediaPlayerController mMediaController;
    /**
     * True from onPrepared until release; it guards every MediaPlayer query, because those are
     * only valid on a prepared player and mMediaPlayer is null after release.
     */
    private boolean mPrepared;
    /** onStartPlayback was reported for the current url; later starts are resumes. */
    private boolean mStarted;
    /** Playback is wanted; it starts once the player is prepared. */
    private boolean mTargetPlaying;
    /**
     * Set by onStop to whether playback was wanted, and consumed by the next onStart.
     */
    private boolean mResumeOnStart;
    private boolean mBuffering;
    private boolean mMute;
    /**
     * Decides whether pause and resume also send events to AdsManager.
     */
    private boolean mIsPlayingAd;
    /**
     * Set through setDimensions and only returned again; the layout does not use them.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Stream size from onVideoSizeChanged, used by fitVideo; release does not reset it.
     */
    private int mStreamWidth;
    private int mStreamHeight;

    private final Runnable mProgressReporter = new Runnable() {
        @Override
        public void run() {
            int duration = getDuration();
            // Nothing is reported while the duration is 0, e.g. before prepare; the loop keeps
            // running regardless.
            if (mCallbacks != null && duration > 0) {
                // E.g. a position of 90500 ms and a duration of 300000 ms are reported as (90,
                // 300).
                mCallbacks.onPlaybackProgress(getCurrentPosition() / MS_PER_SECOND, duration / MS_PER_SECOND);
            }
            // Reposts unconditionally, so the loop only ends when stopTrackingProgress removes it.
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered in the constructor so the texture's arrival is never missed.
        setSurfaceTextureListener(this);
    }

    @Override
    public void setVideoUrl(UrlWrapper url) {
        // Stops the old player and its progress loop and resets mStarted, so the new url reports
        // onStartPlayback again.
        release();
        mUrl = url;
        // An empty url leaves the view without a player and keeps mTargetPlaying unchanged.
        if (UrlUtils.isEmpty(url)) {
            return;
        }
        mTargetPlaying = true;
        if (mCallbacks != null) {
            mCallbacks.openingVideo();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        applyVolume();
        try {
            // Without a surface yet, onSurfaceTextureAvailable attaches it later.
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.setDataSource(getContext(), Uri.parse(url.getUrl()));
            // Returns at once; onPrepared follows and runs the start gate.
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            reportError(new Exception(e.getMessage(), e));
        }
    }

    /**
     * Leaves mTargetPlaying, mUrl, the surface and the stream size as they are; only the player
     * and its flags go.
     */
    private void release() {
        stopTrackingProgress();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStarted = false;
        mBuffering = false;
    }

    /**
     * mMediaPlayer is non-null here whenever mPrepared is true, since release clears both
     * together.
     */
    private void startIfReady() {
        if (mPrepared && mTargetPlaying && !mMediaPlayer.isPlaying()) {
            // The first start for a url reports onStartPlayback; any later one counts as a resume.
            boolean resumed = mStarted;
            mStarted = true;
            mMediaPlayer.start();
            if (resumed && mIsPlayingAd) {
                AdsManager.getInstance().sendResumeEvent();
            }
            if (mCallbacks != null) {
                if (resumed) {
                    mCallbacks.onResumePlayback();
                } else {
                    mCallbacks.onStartPlayback();
                }
            }
        }
    }

    private void reportError(Exception ex) {
        // Released first, because the callback may open the url again.
        release();
        if (mCallbacks != null) {
            mCallbacks.onPlaybackError(ex);
        }
    }

    private void applyVolume() {
        if (mMediaPlayer != null) {
            // Muted gives 0 on both channels, otherwise full volume.
            float volume = mMute ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Letterboxes the video inside the view instead of stretching it.
     */
    private void fitVideo() {
        // TextureView stretches the frame over the whole view, so the matrix shrinks one axis
        // back: view 1080x1920 and stream 1280x720 give scale min(0.84375, 2.667) = 0.84375, so x
        // stays 1 and y becomes 607.5/1920, centred.
        int width = getWidth();
        int height = getHeight();
        // Skipped until both the stream and the layout have a size; the size callbacks call it
        // again.
        if (mStreamWidth > 0 && mStreamHeight > 0 && width > 0 && height > 0) {
            float scale = Math.min((float) width / mStreamWidth, (float) height / mStreamHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(mStreamWidth * scale / width, mStreamHeight * scale / height, width / 2f, height / 2f);
            setTransform(matrix);
        }
    }

    @Override
    public void start() {
        mTargetPlaying = true;
        startIfReady();
    }

    @Override
    public void pause() {
        mTargetPlaying = false;
        // Before prepare only the wish is cleared, so a later onPrepared does not start.
        if (isPlaying()) {
            mMediaPlayer.pause();
            // The progress loop stops with playback; it is restarted only through
            // startTrackingProgress.
            stopTrackingProgress();
            if (mIsPlayingAd) {
                AdsManager.getInstance().sendPauseEvent();
            }
            if (mCallbacks != null) {
                mCallbacks.onPausePlayback();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // The short-circuit keeps a null player after release from being touched.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isBuffering() {
        return mBuffering;
    }

    @Override
    public boolean canPause() {
        return mPrepared;
    }

    @Override
    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (mPrepared) {
            // Ignored before prepare.
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public int getVideoWidth() {
        return mWidth;
    }

    @Override
    public int getVideoHeight() {
        return mHeight;
    }

    @Override
    public int getVideoStreamWidth() {
        return mStreamWidth;
    }

    @Override
    public int getVideoStreamHeight() {
        return mStreamHeight;
    }

    /**
     * MediaPlayer does not report the bitrate, frame rate, bytes loaded or dropped frames, so these
     * stay 0.
     */
    @Override
    public float getBitrate() {
        return 0;
    }

    @Override
    public float getFps() {
        return 0;
    }

    @Override
    public long getBytesLoaded() {
        return 0;
    }

    @Override
    public int getDroppedFrames() {
        return 0;
    }

    /**
     * A live stream reports no duration.
     */
    @Override
    public boolean isVod() {
        return getDuration() > 0;
    }

    @Override
    public UrlWrapper getUrl() {
        return mUrl;
    }

    @Override
    public void setMute(boolean mute) {
        mMute = mute;
        // With no player yet, the mute state is applied by the next setVideoUrl.
        applyVolume();
    }

    @Override
    public void startPlayingAd() {
        mIsPlayingAd = true;
        if (mMediaController != null) {
            mMediaController.toggleAdMode(true);
        }
    }

    @Override
    public void stopPlayingAd() {
        mIsPlayingAd = false;
        if (mMediaController != null) {
            mMediaController.toggleAdMode(false);
        }
    }

    @Override
    public void startTrackingProgress() {
        // Removing first means repeated calls never run two loops at once.
        removeCallbacks(mProgressReporter);
        post(mProgressReporter);
    }

    @Override
    public void stopTrackingProgress() {
        removeCallbacks(mProgressReporter);
    }

    @Override
    public void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void setPlaybackCallbacks(PlaybackCallbacks playbackCallbacks) {
        mCallbacks = playbackCallbacks;
    }

    @Override
    public void setMediaController(NowLiveMediaPlayerController mediaController) {
        mMediaController = mediaController;
        if (mediaController != null) {
            // Gives the controller a reference back to this view.
            mediaController.setMediaPlayer(this);
        }
    }

    /**
     * Playback follows onStart and onStop instead, because the player fragments skip onStop while
     * the video moves to or from full screen, but not onPause.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
        if (mResumeOnStart) {
            mResumeOnStart = false;
            start();
        }
    }

    @Override
    public void onStop() {
        // The wish is saved before pause clears it.
        mResumeOnStart = mTargetPlaying;
        pause();
    }

    @Override
    public void onDestroy() {
        // onClose is only reported when a player existed.
        boolean opened = mMediaPlayer != null;
        release();
        // Cleared so a later texture arrival cannot start playback again.
        mTargetPlaying = false;
        if (opened && mCallbacks != null) {
            mCallbacks.onClose();
        }
        // Without the kept texture, the view releases it when it is detached.
        mSurfaceTexture = null;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hands the kept texture back after the view moved to another parent.
        if (mSurfaceTexture != null && getSurfaceTexture() != mSurfaceTexture) {
            setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The old Surface wrapper is freed before a new one replaces it.
        if (mSurface != null) {
            mSurface.release();
        }
        mSurfaceTexture = surfaceTexture;
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        fitVideo();
        // Playback can already have started without a surface; it then gains its picture here.
        startIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        fitVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // While a texture is kept, false makes the view keep it on detach so onAttachedToWindow
        // can hand it back.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts even when no surface has arrived yet.
        mPrepared = true;
        startIfReady();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mStreamWidth = width;
        mStreamHeight = height;
        fitVideo();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the buffering start and end codes are used; every other info code is ignored.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mBuffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
            if (mCallbacks != null) {
                if (mBuffering) {
                    mCallbacks.onBufferingStart();
                } else {
                    mCallbacks.onBufferingEnd();
                }
            }
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing the wish stops later callbacks from restarting; mStarted stays, so a later
        // start reports a resume.
        mTargetPlaying = false;
        if (mCallbacks != null) {
            mCallbacks.onPlaybackComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A system error is what MediaPlayer reports when no decoder can be created, e.g. with
        // too many players running.
        Exception cause = extra == MediaPlayer.MEDIA_ERROR_SYSTEM
                ? new MediaCodecTrackRenderer.DecoderInitializationException() : null;
        reportError(new Exception("MediaPlayer error " + what + " (" + extra + ")", cause));
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
