/*
 * Lists a channel's feeds in the player drawer. It builds on BasePlayerDrawerAdapter and supplies
 * the row layout, the holder, and the mapping between positions and feed URLs in both directions.
 * The constructor hands one starting URL to the base class through addUrl. Binding loads only the
 * feed icon, and a tap sends a tracking event before the base handling runs.
 */
package wip.android.nowlive.adapters;

import android.view.View;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Feed;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.util.UrlUtils;

public class SingleChannelListAdapter extends BasePlayerDrawerAdapter<SingleChannelViewHolder> {

    /**
     * Kept by reference. Positions from the base class index straight into it.
     */
    private List<Feed> mFeedList;

    public SingleChannelListAdapter(List<Feed> feedList) {
        mFeedList = feedList;
        // The player manager's primary URL comes first. The first feed is used only when that URL
        // is empty, and nothing is added when both are missing.
        if (!UrlUtils.isEmpty(PlayerManager.getInstance().getPrimaryUrl())) {
            addUrl(PlayerManager.getInstance().getPrimaryUrl());
        } else if (!mFeedList.isEmpty()) {
            addUrl(mFeedList.get(0).getUrl());
        }
    }

    @Override
    protected int getVideoItemLayoutResId() {
        return R.layout.single_channel_item;
    }

    @Override
    protected SingleChannelViewHolder getVideoItemViewHolder(View itemView) {
        return new SingleChannelViewHolder(itemView);
    }

    @Override
    public int getIndexForUrl(UrlWrapper url) {
        // A linear scan that returns the first matching position, or -1 when no feed has this URL.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Feed feed = mFeedList.get(i);
            // Calls equals on the feed's URL, so every feed must have a non-null URL.
            if (feed.getUrl().equals(url)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public UrlWrapper getUrlAtPosition(int position) {
        Feed feed = mFeedList.get(position);
        // A null feed at a valid position yields a null URL instead of throwing.
        return feed != null ? feed.getUrl() : null;
    }

    @Override
    public void doOnBindViewHolder(SingleChannelViewHolder holder, int position) {
        Feed feed = mFeedList.get(position);
        holder.setFeedIcon(feed.getImageUrl());
    }

    @Override
    public int getItemCount() {
        return mFeedList == null ? 0 : mFeedList.size();
    }

    @Override
    protected void onViewClicked(int position) {
        // The event is sent before super, so it is recorded even if the base handling ignores the
        // tap.
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_camera_feed");
        super.onViewClicked(position);
    }
}
