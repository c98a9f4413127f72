/*
 * Builds a bottom control bar in code and keeps it in step with the player and PlayerManager.
 * Every button and the seek bar report back to this view: clicks act on the player or on
 * PlayerManager, then call show(). show() sets an uptime deadline and runs run() at once; run()
 * reposts itself every second to refresh the controls until the deadline has passed and no seek
 * drag is in progress, then hides the bar. Until setMediaPlayer is called, play/pause does nothing
 * and the seek bar is hidden.
 */
package wip.android.nowlive.ui.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import wip.android.nowlive.player.NowlivePlayerControl;
import wip.android.nowlive.ui.widget.MediaControllerSeekBar;

/**
 * Bar of playback controls at the bottom of the video: play/pause, seek bar, the grid and
 * picture-in-picture switches and full screen. Buttons are found by their content descriptions.
 * The bar hides itself a few seconds after the last show().
 */
public class NowLiveMediaPlayerController extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlayerManager.RenderModeChangeListener,
        PlayerManager.ToggleFullScreenListener, Runnable {

    public interface PlayerControllerVisibilityListener {
        void onControlsVisibilityChange(boolean visible);
    }

    /**
     * Example: show() at uptime 10000 sets the deadline to 13000; run() refreshes at about 10000,
     * 11000 and 12000, and the run at or after 13000 hides the bar.
     */
    private static final int SHOW_TIMEOUT_MS = 3000;
    private static final int REFRESH_INTERVAL_MS = 1000;
    private static final float INACTIVE_ALPHA = 0.5f;
    private static final int BUTTON_PADDING_DP = 12;

    private final ImageButton mPlayPauseButton;
    private final MediaControllerSeekBar mSeekBar;
    private final TextView mGridButton;
    private final TextView mPipButton;
    private final TextView mFullScreenButton;
    private NowlivePlayerControl mPlayer;
    private PlayerControllerVisibilityListener mVisibilityListener;
    private boolean mAdMode;
    private boolean mRenderModeSwitchesEnabled = true;
    private boolean mSeeking;
    /**
     * Compared with SystemClock.uptimeMillis, so changes to the wall clock don't move the
     * deadline.
     */
    private long mHideTime;

    public NowLiveMediaPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0x99000000);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Each control gets a content description, a transparent background and this view as its
        // click listener; onClick tells them apart by reference.
        mPlayPauseButton = addControl(bar, new ImageButton(context), "Play");
        mSeekBar = new MediaControllerSeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(this);
        // Zero width with weight 1 lets the seek bar take whatever width the buttons leave.
        bar.addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mGridButton = addControl(bar, textButton("Grid"), "Grid");
        mPipButton = addControl(bar, textButton("PiP"), "Picture in picture");
        mFullScreenButton = addControl(bar, textButton("Full"), "Full screen");

        // Starts hidden; updateControls runs now so the switches match PlayerManager even before a
        // player is set.
        setVisibility(GONE);
        updateControls();
    }

    private TextView textButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        // Example: 12 dp at density 2.0 gives 24 px on each side; the cast drops any fraction.
        int padding = (int) (BUTTON_PADDING_DP * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private <T extends View> T addControl(LinearLayout bar, T control, String description) {
        control.setContentDescription(description);
        control.setBackgroundColor(Color.TRANSPARENT);
        control.setOnClickListener(this);
        bar.addView(control);
        return control;
    }

    public void setMediaPlayer(NowlivePlayerControl player) {
        mPlayer = player;
        updateControls();
    }

    public void setVisibilityListener(PlayerControllerVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    /**
     * While an ad plays there is no seeking and no render mode switch.
     */
    public void toggleAdMode(boolean isAdMode) {
        // While set, updateControls hides the grid and PiP switches and turns seeking off.
        mAdMode = isAdMode;
        updateControls();
    }

    public void toggleRenderModeSwitchButtons(boolean show) {
        // Grid and PiP show only when this is true and no ad is playing; the two flags are
        // combined in updateControls.
        mRenderModeSwitchesEnabled = show;
        updateControls();
    }

    /**
     * Shows the controls and restarts the hide timeout.
     */
    public void show() {
        mHideTime = SystemClock.uptimeMillis() + SHOW_TIMEOUT_MS;
        setVisibility(VISIBLE);
        notifyVisibility(true);
        // Removing the pending run first keeps a single refresh loop; otherwise each show() would
        // post its own and the bar would refresh several times a second.
        removeCallbacks(this);
        run();
    }

    public void hide() {
        // Stops the refresh loop so it doesn't keep reposting while the bar is gone.
        removeCallbacks(this);
        setVisibility(GONE);
        notifyVisibility(false);
    }

    private void notifyVisibility(boolean visible) {
        if (mVisibilityListener != null) {
            mVisibilityListener.onControlsVisibilityChange(visible);
        }
    }

    /**
     * Refreshes the shown controls every second, and hides them once the timeout has passed while
     * the user is not seeking.
     */
    @Override
    public void run() {
        // During a seek drag the deadline is ignored and the bar stays up; onStopTrackingTouch
        // then calls show() for a fresh timeout.
        if (!mSeeking && SystemClock.uptimeMillis() >= mHideTime) {
            hide();
        } else {
            updateControls();
            postDelayed(this, REFRESH_INTERVAL_MS);
        }
    }

    private void updateControls() {
        PlayerManager manager = PlayerManager.getInstance();
        PlayerManager.RenderMode mode = manager.getRenderMode();
        // The switch for the current render mode and, when full screen, the full screen button
        // show at full opacity, the rest at half.
        mGridButton.setAlpha(mode == PlayerManager.RenderMode.MODE_GRID_MULTIPLE ? 1f : INACTIVE_ALPHA);
        mPipButton.setAlpha(mode == PlayerManager.RenderMode.MODE_PIP_MULTIPLE ? 1f : INACTIVE_ALPHA);
        mFullScreenButton.setAlpha(manager.isFullScreen() ? 1f : INACTIVE_ALPHA);
        int switchVisibility = mRenderModeSwitchesEnabled && !mAdMode ? VISIBLE : GONE;
        mGridButton.setVisibility(switchVisibility);
        mPipButton.setVisibility(switchVisibility);
        mSeekBar.setSeekEnabled(!mAdMode);

        // Without a player the button shows Play and is disabled, and the duration counts as 0,
        // which hides the seek bar.
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPlayPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayPauseButton.setContentDescription(playing ? "Pause" : "Play");
        mPlayPauseButton.setEnabled(mPlayer != null && mPlayer.canPause());
        int duration = mPlayer != null ? mPlayer.getDuration() : 0;
        // A live stream has no duration, so there is nothing to seek in.
        mSeekBar.setVisibility(duration > 0 ? VISIBLE : INVISIBLE);
        // Skipped during a drag so the player's position doesn't pull the thumb from under the
        // finger.
        if (duration > 0 && !mSeeking) {
            mSeekBar.setMax(duration);
            // mPlayer is not null here, since a duration above 0 only comes from a player.
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onClick(View v) {
        PlayerManager manager = PlayerManager.getInstance();
        if (v == mPlayPauseButton) {
            // Decides from isPlaying at click time; with no player neither call is made, but the
            // bar is still shown below.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            } else if (mPlayer != null) {
                mPlayer.start();
            }
        } else if (v == mFullScreenButton) {
            manager.toggleFullScreenMode();
        } else {
            // Any other clicked view is the grid or PiP switch, since only the four controls have
            // this listener.
            PlayerManager.RenderMode mode = v == mGridButton
                    ? PlayerManager.RenderMode.MODE_GRID_MULTIPLE : PlayerManager.RenderMode.MODE_PIP_MULTIPLE;
            // Pressing the switch of the current mode goes back to a single video.
            if (mode == manager.getRenderMode()) {
                manager.setSingleRenderMode();
            } else {
                manager.setRenderMode(mode);
            }
        }
        // Every click restarts the hide timeout and refreshes icons and opacity at once.
        show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from updateControls also lands here with fromUser false, and must not seek
        // the player back to where it already is.
        if (fromUser && mPlayer != null) {
            mPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mSeeking = false;
        show();
    }

    @Override
    public void onRenderModeChanged(PlayerManager.RenderMode renderMode) {
        // Refreshes the switches' opacity when the render mode or full screen state changes,
        // whoever changed it.
        updateControls();
    }

    @Override
    public void onFullScreenToggle(boolean isFullScreen) {
        updateControls();
    }
}
