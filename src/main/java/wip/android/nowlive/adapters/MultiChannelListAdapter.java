/*
 * Flattens a list of channels into one drawer list. Each channel that has feeds adds a title row
 * followed by its sorted feeds. Title rows are SectionMarkerFeed entries in the same list as the
 * feeds, so an adapter position is directly an index into mFeedList. View type, binding and URL
 * lookup all separate titles from videos by that class. Holder creation, click handling and
 * selection come from BasePlayerDrawerAdapter through the hooks overridden here.
 */
package wip.android.nowlive.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Feed;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;

public class MultiChannelListAdapter extends BasePlayerDrawerAdapter {

    private static final int VIEW_TYPE_CHANNEL_TITLE = 1;

    /**
     * For channels A with 2 feeds, B with none and C with 1, the list is [A title, a1, a2, C
     * title, c1].
     */
    private List<Feed> mFeedList = new ArrayList<>();

    public MultiChannelListAdapter(List<Channel> channelList) {
        for (Channel channel : channelList) {
            // The marker is inserted into the very list that getSortedFeeds returns.
            List<Feed> feeds = channel.getSortedFeeds();
            // Channels with no feeds get no title row at all.
            if (!feeds.isEmpty()) {
                // Add the channel marker
                feeds.add(0, new SectionMarkerFeed(channel.getName(), channel.getImageUrl()));
                mFeedList.addAll(feeds);
            }
        }
    }

    @Override
    public UrlWrapper getUrlAtPosition(int position) {
        Feed feed = mFeedList.get(position);
        // Title rows have no stream, so they give null.
        return !(feed instanceof SectionMarkerFeed) ? feed.getUrl() : null;
    }

    @Override
    public int getIndexForUrl(UrlWrapper url) {
        // This is a linear scan comparing with url.equals, so url must be non-null; the first
        // match wins, and -1 means the URL is in no row.
        int feedSize = mFeedList.size();
        for (int index = 0; index < feedSize; index++) {
            final Feed feed = mFeedList.get(index);
            if (url.equals(feed.getUrl())) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void doOnBindViewHolder(final BasePlayerDrawerViewHolder holder, int position) {
        // The type comes from getItemViewType below, so it follows the class of the entry at this
        // position.
        final int viewType = getItemViewType(position);
        switch (viewType) {
            // Only the video item type is bound as a video row. Any other type besides the title
            // type is left unbound.
            case VIEW_TYPE_VIDEO_ITEM:
                final Feed feed = mFeedList.get(position);
                final MultiChannelItemViewHolder vh = (MultiChannelItemViewHolder) holder;
                vh.setVideoIcon(feed.getImageUrl());
                vh.mVideoName.setText(feed.getName());
                break;
            case VIEW_TYPE_CHANNEL_TITLE:
                // The cast holds, because the title type is returned only for SectionMarkerFeed
                // entries.
                final SectionMarkerFeed markerFeed = (SectionMarkerFeed) mFeedList.get(position);
                ((ChannelTitleViewHolder) holder).mNameView.setText(markerFeed.mChannelName);
                ((ChannelTitleViewHolder) holder).setChannelIcon(markerFeed.mChannelIcon);
                break;
        }
    }

    @Override
    protected BasePlayerDrawerViewHolder onCreateNonVideoViewHolder(ViewGroup parent, int viewType) {
        // The title type is the only non-video type here, so every holder built here is a channel
        // title row.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_title_with_image, parent, false);
        return new ChannelTitleViewHolder(view);
    }

    @Override
    protected int getVideoItemLayoutResId() {
        return R.layout.multi_channel_video_item;
    }

    @Override
    protected BasePlayerDrawerViewHolder getVideoItemViewHolder(View itemView) {
        return new MultiChannelItemViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        final Feed feed = mFeedList.get(position);
        // Feeds fall back to the base class's type, which doBindViewHolder treats as a video row.
        return feed instanceof SectionMarkerFeed ? VIEW_TYPE_CHANNEL_TITLE : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mFeedList.size();
    }

    @Override
    protected void onViewClicked(int position) {
        // Tracking happens first, then the base class handles the click itself.
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_camera_feed");
        super.onViewClicked(position);
    }

    static class ChannelTitleViewHolder extends BasePlayerDrawerViewHolder {

        ImageView mChannelIcon;
        TextView mNameView;

        public ChannelTitleViewHolder(View itemView) {
            super(itemView);
            // Title rows are not clickable, so only video rows react to taps.
            itemView.setClickable(false);
            mChannelIcon = (ImageView) itemView.findViewById(R.id.channel_icon);
            mNameView = (TextView) itemView.findViewById(R.id.name_view);
        }

        @Override
        public void setSelected(boolean isSelected) {
        }

        public void setChannelIcon(String url) {
            Picasso.with(itemView.getContext()).load(url).into(mChannelIcon);
        }
    }

    /**
     * Marks the start of a channel's feeds in the list and carries the channel name and icon.
     */
    private static class SectionMarkerFeed extends Feed {
        String mChannelName;
        String mChannelIcon;

        public SectionMarkerFeed(String channelName, String channelIcon) {
            // Feed's no-arg constructor leaves its own data at defaults; only the two channel
            // fields carry values.
            super();
            mChannelName = channelName;
            mChannelIcon = channelIcon;
        }
    }
}
