/*
 * Base for player fragments that follow the shared PlayerManager's render-mode and fullscreen
 * changes and turn on orientation tracking while a URL is playing. Subclasses supply start and
 * stop notifications, rendering, fullscreen switching and the locked orientation. The base
 * registers itself, and any attached media controller, as PlayerManager listeners and removes both
 * in onStop.
 */
package wip.android.nowlive.ui.videoplayer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import wip.android.nowlive.data.Event;
import wip.android.nowlive.util.OrientationEventTracker;

public abstract class BasePlayerFragment extends Fragment implements View.OnTouchListener, PlayerManager
        .RenderModeChangeListener, PlayerManager.ToggleFullScreenListener {

    protected Event mEvent;
    protected NowLiveMediaPlayerController mMediaController;
    protected PlayerManager mPlayerManager;
    protected boolean mChangingOrientation = false;
    private OrientationEventTracker mOrientationTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlayerManager = PlayerManager.getInstance();
        // getLockedOrientation runs here, before any view exists, so subclasses must answer it
        // from state available in onCreate.
        mOrientationTracker = new OrientationEventTracker(getActivity(), getLockedOrientation());
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart re-registers only this fragment. The media controller is registered only by
        // attachMediaController, so after a stop it stays unregistered until that method is called
        // again.
        notifyOnStart();
        if (mPlayerManager != null) {
            mPlayerManager.addOnRenderModeChangeListener(this);
            mPlayerManager.addOnToggleFullScreenListener(this);
            enableOrientationTracker();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop that follows onFullScreenToggle is not reported to the subclass. The flag is
        // cleared here, so only that one stop is skipped.
        if (!mChangingOrientation) {
            notifyOnStop();
        } else {
            mChangingOrientation = false;
        }
        if (mPlayerManager != null) {
            mPlayerManager.removeOnRenderModeChangeListener(this);
            mPlayerManager.removeOnRenderModeChangeListener(mMediaController);
            mPlayerManager.removeOnToggleFullScreenListener(this);
            mPlayerManager.removeOnToggleFullScreenListener(mMediaController);
        }
        mOrientationTracker.disable();
    }

    protected abstract void notifyOnStart();

    protected abstract void notifyOnStop();

    protected abstract String getLogTag();

    protected abstract void setRenderMode(PlayerManager.RenderMode mode);

    protected abstract boolean hasPlayingUrl();

    protected abstract void toggleFullscreenMode();

    protected abstract int getLockedOrientation();

    protected void onEventUpdated() {
    }

    public void attachMediaController(NowLiveMediaPlayerController mediaController) {
        mMediaController = mediaController;
        if (mPlayerManager != null) {
            mPlayerManager.addOnRenderModeChangeListener(mMediaController);
            mPlayerManager.addOnToggleFullScreenListener(mMediaController);
        }
    }

    public void updateEvent(Event event) {
        mEvent = event;
        // A new event may bring a playing URL, so the tracker is checked again. It is never
        // disabled here, only in onStop.
        enableOrientationTracker();
        onEventUpdated();
    }

    private void enableOrientationTracker() {
        if (hasPlayingUrl() && mOrientationTracker.canDetectOrientation()) {
            mOrientationTracker.enable();
        }
    }

    @Override
    public void onRenderModeChanged(PlayerManager.RenderMode mode) {
        setRenderMode(mode);
    }

    @Override
    public void onFullScreenToggle(boolean isFullScreen) {
        mChangingOrientation = true;
        toggleFullscreenMode();
    }

    protected boolean safeToUpdateUi() {
        return isAdded() && !isDetached() && !isRemoving();
    }

}
