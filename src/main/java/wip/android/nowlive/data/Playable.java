package wip.android.nowlive.data;

import wip.android.nowlive.player.UrlWrapper;

/**
 * All objects that can be played in player backed with DB should implement this interface
 */
public interface Playable {
    /**
     * Implementations here return null when neither stream url is valid.
     */
    UrlWrapper getUrl();

    boolean isDvr();
}
