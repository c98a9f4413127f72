/*
 * Lists Vod entries in the player drawer on top of BasePlayerDrawerAdapter. This class supplies
 * the layout, the holder, and the mapping between positions and URLs in both directions. It copies
 * the given collection at construction. Binding sets the icon and the name, and a tap sends a
 * tracking event before the base handling.
 */
package wip.android.nowlive.adapters;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Vod;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;

public class VodDrawerListAdapter extends BasePlayerDrawerAdapter<MultiChannelItemViewHolder> {

    /**
     * A private copy, so edits to the source collection do not change the drawer.
     */
    private List<Vod> mVodList;

    public VodDrawerListAdapter(Collection<Vod> vodList) {
        // Sized to the source before copying; the collection must be non-null.
        mVodList = new ArrayList<>(vodList.size());
        mVodList.addAll(vodList);
    }

    @Override
    public UrlWrapper getUrlAtPosition(int position) {
        Vod vod = mVodList.get(position);
        // Positions come from the base class and index straight into the copied list.
        return vod.getUrl();
    }

    @Override
    public int getIndexForUrl(UrlWrapper url) {
        int vodSize = mVodList.size();
        for (int i = 0; i < vodSize; i++) {
            Vod vod = mVodList.get(i);
            // Calls equals on the argument, so the URL passed in must not be null. The result is
            // the first matching index, or -1 when none matches.
            if (url.equals(vod.getUrl())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void doOnBindViewHolder(MultiChannelItemViewHolder holder, int position) {
        Vod vod = mVodList.get(position);
        holder.setVideoIcon(vod.getImageUrl());
        // Sets the holder's name view directly; the icon goes through setVideoIcon.
        holder.mVideoName.setText(vod.getName());
    }

    @Override
    protected int getVideoItemLayoutResId() {
        return R.layout.multi_channel_video_item;
    }

    @Override
    protected MultiChannelItemViewHolder getVideoItemViewHolder(View itemView) {
        return new MultiChannelItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return mVodList == null ? 0 : mVodList.size();
    }

    @Override
    protected void onViewClicked(int position) {
        // The event goes out before the base class reacts to the tap.
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_prev_days_feed");
        super.onViewClicked(position);
    }
}
