/*
 * Chooses the left drawer fragment for an event, or returns null when exactly one URL is playing
 * or the event is neither multi-channel, VOD, nor multi-feed.
 */
package wip.android.nowlive.ui.videoplayer;

import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Event;

public class PlayerDrawerFactory {

  public static PlayerDrawerFragment createPlayerDrawerFragment(Event event) {
    PlayerDrawerFragment fragment = null;
    if(PlayerManager.getInstance().getUrlsCount() != 1) {
      if(event.isMultiChannel() || event.isPlayVods()) {
        fragment = MultiChannelDrawerFragment.newInstance(event.getId());
      } else if (event.hasMultipleFeeds()) {
        // A multi-feed event with one channel gets a drawer keyed by the first channel in sorted
        // order.
        Channel singleChannel = event.getSortedChannelList().get(0);
        fragment = SingleChannelDrawerFragment.newInstance(singleChannel.getId());
      }
    }
    return fragment;
  }
}
