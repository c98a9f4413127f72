package wip.android.nowlive.ui.videoplayer;

import wip.android.nowlive.player.UrlWrapper;

/**
 * Drawer fragments report video picks and drag starts to the activity.
 */
public interface PlayerDrawerCallbacks {
  public void onVideoSelected(UrlWrapper url);
  // This is to prevent the click event from side drawer from being
  // registered by the tap detection on player controllers.
  public void onDragStarted();
}
