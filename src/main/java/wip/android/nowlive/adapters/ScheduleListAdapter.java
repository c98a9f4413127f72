/*
 * Shows channels as groups of an expandable list, and each channel's schedule list as that group's
 * children. Group rows are title text views whose right-hand arrow flips with the expansion state,
 * and child rows are ScheduleTable views filled through setup. Opening or closing a group sends a
 * tracking event. Rows are reused through the convertView and tag holder pattern, and the channel
 * list is read on every call, not copied.
 */
package wip.android.nowlive.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Schedule;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.widget.ScheduleTable;
import wip.android.nowlive.util.FindBugsSuppressWarnings;

public class ScheduleListAdapter extends BaseExpandableListAdapter {

    /**
     * Held by reference and never null-checked, so a null list fails at getGroupCount.
     */
    private List<Channel> mChannelList;

    public ScheduleListAdapter(List<Channel> channelList) {
        mChannelList = channelList;
    }

    @Override
    public int getGroupCount() {
        return mChannelList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Channel channel = getGroup(groupPosition);
        // Each channel must return a non-null schedule list, or counting its children throws.
        return channel.getScheduleList().size();
    }

    @Override
    public Channel getGroup(int groupPosition) {
        return mChannelList.get(groupPosition);
    }

    @Override
    public Schedule getChild(int groupPosition, int childPosition) {
        Channel channel = getGroup(groupPosition);
        return channel.getScheduleList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions. This is consistent with hasStableIds returning false, so the
        // list does not count on them staying the same across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within one group; two groups both have a child with id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TitleViewHolder vh;
        // A new row is inflated only when no view is offered for reuse. Its holder rides in the
        // tag so that later calls can skip the cast.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_title_item, parent, false);
            vh = new TitleViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (TitleViewHolder) convertView.getTag();
        }
        int arrowRes;
        // The arrow points up while the group is open and down while it is closed.
        if (isExpanded) {
            arrowRes = R.drawable.ic_arrow_drop_up_grey600_36dp;
        } else {
            arrowRes = R.drawable.ic_arrow_drop_down_grey600_36dp;
        }
        Channel channel = getGroup(groupPosition);
        // A null channel leaves the recycled title text as it was, though the arrow below is still
        // updated.
        if (channel != null) {
            vh.mTitleView.setText(channel.getName());
        }
        // The zeros clear the left, top and bottom drawables; only the right side carries the
        // arrow.
        vh.mTitleView.setCompoundDrawablesWithIntrinsicBounds(0,0,arrowRes,0);
        return convertView;
    }

    // The enter and leave events are sent when a group is opened or closed, not on each redraw.
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_stage_enter");
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_stage_leave");
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ScheduleTableViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_table, parent, false);
            vh = new ScheduleTableViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ScheduleTableViewHolder) convertView.getTag();
        }
        Schedule schedule = getChild(groupPosition, childPosition);
        // A null schedule leaves the reused table showing its previous content.
        if (schedule != null) {
            vh.mTable.setup(schedule);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Schedule rows are display only and cannot be selected.
        return false;
    }

    /**
     * The inflated root view is itself the TextView, and the annotation silences the
     * static-analysis warning about that cast.
     */
    static class TitleViewHolder {
        private TextView mTitleView;

        @FindBugsSuppressWarnings("BC_UNCONFIRMED_CAST")
        public TitleViewHolder(View itemView) {
            mTitleView = (TextView) itemView;
        }
    }

    /**
     * Same pattern as above: the layout root is cast directly to ScheduleTable.
     */
    static class ScheduleTableViewHolder {
        private ScheduleTable mTable;

        @FindBugsSuppressWarnings("BC_UNCONFIRMED_CAST")
        public ScheduleTableViewHolder(View itemView) {
            mTable = (ScheduleTable) itemView;
        }
    }


}
