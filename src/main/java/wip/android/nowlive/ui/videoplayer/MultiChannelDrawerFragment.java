/*
 * Shows an event's content in a drawer as tabs: a channel list, past-day VODs and a schedule, each
 * present only if the event has that content. onViewCreated loads the event by the id given to
 * newInstance, builds a PagerAdapter over the child fragment manager and wires up the tab strip,
 * which logs a tracking event on each page change. The PagerAdapter assigns tab indices in a fixed
 * order. When both the channel and VOD tabs exist, it keeps their list adapters, so that
 * onVideoSelected in single render mode can refresh the tab that is not on screen.
 */
package wip.android.nowlive.ui.videoplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.R;
import wip.android.nowlive.adapters.BasePlayerDrawerAdapter;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.player.UrlWrapper;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.widget.NonSwipeableViewPager;
import wip.android.nowlive.ui.widget.SlidingTabLayout;
import wip.android.nowlive.util.Log;

/**
 * Fragment wrapper for list of single recycle view wrapped with tabs. *
 */
public class MultiChannelDrawerFragment extends PlayerDrawerFragment {
    private static final String ARGS_KEY_EVENT_ID = MultiChannelDrawerFragment.class.getName() + "#ARGS_KEY_EVENT_ID";

    private PagerAdapter mPagerAdapter;
    private NonSwipeableViewPager mViewPager;


    public static MultiChannelDrawerFragment newInstance(String eventId) {
        MultiChannelDrawerFragment frag = new MultiChannelDrawerFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_EVENT_ID, eventId);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_channel_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String eventId = getEventId();
        // Without an event id nothing is set up, and mViewPager and mPagerAdapter stay null.
        if (!TextUtils.isEmpty(eventId)) {
            mViewPager = (NonSwipeableViewPager) view.findViewById(R.id.view_pager);

            Event event = DatabaseManager.getInstance().getEventById(eventId);
            // getChildFragmentManager makes the tab fragments children of this one, so their
            // getParentFragment returns this drawer.
            mPagerAdapter = new PagerAdapter(getChildFragmentManager(), event);
            mViewPager.setAdapter(mPagerAdapter);

            SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
            tabLayout.setViewPager(mViewPager);
            tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // A position that matches no tab leaves the name null, and it is still passed
                    // to the tracker.
                    String lorbelixEventName = null;
                    if (position == mPagerAdapter.getChannelTabIndex()) {
                        lorbelixEventName = "mobile_event_today";
                    } else if (position == mPagerAdapter.getScheduleTabIndex()) {
                        lorbelixEventName = "mobile_event_schedule";
                    } else if (position == mPagerAdapter.getVodTabIndex()) {
                        lorbelixEventName = "mobile_event_prev_days";
                    }
                    WoopraTrackerUtils.trackEventScreenEvent(lorbelixEventName);
                }
            });

            // A single tab needs no strip. Otherwise the pager opens on the VOD tab when the
            // playing URL comes from the event's VOD list, and on tab 0 in all other cases.
            if (mPagerAdapter.getCount() == 1) {
                tabLayout.setVisibility(View.GONE);
            } else if (shouldHighlightVodTab(event)) {
                mViewPager.setCurrentItem(mPagerAdapter.getVodTabIndex());
            }
        }
    }

    @Override
    public void onVideoSelected(UrlWrapper urlWrapper) {
        super.onVideoSelected(urlWrapper);
        // A selection in one list changes which item the other list must mark, so the adapter
        // behind the tab that is not on screen is redrawn. This happens only in single render
        // mode.
        if (PlayerManager.getInstance().isSingleRenderMode()) {
            int currentItem = mViewPager.getCurrentItem();
            mPagerAdapter.notifyUrlSelected(currentItem);
        }
    }

    /**
     * True only for an event that plays VODs and whose VOD list holds PlayerManager's current
     * primary URL.
     */
    private boolean shouldHighlightVodTab(Event event) {
        return event != null && event.isPlayVods()
                && event.isUrlFromVodList(PlayerManager.getInstance().getPrimaryUrl());
    }

    /**
     * Logs and returns null when the fragment was not created through newInstance's arguments.
     */
    private String getEventId() {
        String eventId = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_KEY_EVENT_ID)) {
            eventId = args.getString(ARGS_KEY_EVENT_ID);
        } else {
            Log.e(MultiChannelDrawerFragment.class.getSimpleName(),
                    "Please use newInstance() call for creating a fragment instance with a valid event id");
        }
        return eventId;
    }

    static class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Marks a tab the event does not have; no real position equals it.
         */
        static final int INVALID_INDEX = -1;
        private String mEventId;
        private int mChannelTabIndex = INVALID_INDEX;
        private int mVodTabIndex = INVALID_INDEX;
        private int mScheduleTabIndex = INVALID_INDEX;
        private int mTabsCount = 0;
        private List<BasePlayerDrawerAdapter> mDrawerAdapters;

        /**
         * Indices follow a fixed order and count only the tabs that are present. For example,
         * channels, VODs and a schedule give channel 0, VOD 1, schedule 2 and a count of 3. An
         * event with only a schedule gives schedule 0 and a count of 1.
         */
        public PagerAdapter(FragmentManager fm, Event event) {
            super(fm);
            if (event != null) {
                mEventId = event.getId();
                if (!event.getChannelList().isEmpty()) {
                    mChannelTabIndex = mTabsCount;
                    mTabsCount++;
                }
                if (event.isPlayVods()) {
                    mVodTabIndex = mTabsCount;
                    mTabsCount++;
                }
                // This check runs before the schedule is counted, so the list exists only when
                // both channel and VOD tabs exist, at indices 0 and 1. It is filled with two nulls
                // so that set() at those positions works.
                if (mTabsCount == 2) {
                    mDrawerAdapters = new ArrayList<>(mTabsCount);
                    mDrawerAdapters.add(null);
                    mDrawerAdapters.add(null);
                }
                if (event.hasSchedule()) {
                    mScheduleTabIndex = mTabsCount;
                    mTabsCount++;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == mVodTabIndex) {
                VodDrawerListFragment vodFragment = VodDrawerListFragment.newInstance(mEventId);
                fragment = vodFragment;
                if (mDrawerAdapters != null) {
                    mDrawerAdapters.set(position, vodFragment.getAdapter());
                }
            } else if (position == mScheduleTabIndex) {
                fragment = ScheduleFragment.newInstance(mEventId);
            } else {
                MultiChannelFragment multiChannelFragment = MultiChannelFragment.newInstance(mEventId);
                if (mDrawerAdapters != null) {
                    mDrawerAdapters.set(position, multiChannelFragment.getAdapter());
                }
                fragment = multiChannelFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment the manager restored (e.g. after rotation) skips getItem, so the adapter
            // of the fragment in use is recorded here as well.
            Object fragment = super.instantiateItem(container, position);
            if (mDrawerAdapters != null && fragment instanceof MultiChannelFragment) {
                mDrawerAdapters.set(position, ((MultiChannelFragment) fragment).getAdapter());
            } else if (mDrawerAdapters != null && fragment instanceof VodDrawerListFragment) {
                mDrawerAdapters.set(position, ((VodDrawerListFragment) fragment).getAdapter());
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the application's resources; a position that matches no tab gets an
            // empty title.
            return (position == mChannelTabIndex) ? BuildInfo.sApplication.getResources().getString(R.string.txt_today)
                    : (position == mVodTabIndex) ? BuildInfo.sApplication.getResources().getString(R.string
                    .txt_past_days) : (position == mScheduleTabIndex) ? BuildInfo.sApplication.getResources().getString(
                    R.string.txt_schedule) : "";
        }

        public int getChannelTabIndex() {
            return mChannelTabIndex;
        }

        public int getScheduleTabIndex() {
            return mScheduleTabIndex;
        }

        public int getVodTabIndex() {
            return mVodTabIndex;
        }

        @Override
        public int getCount() {
            return mTabsCount;
        }

        public void notifyUrlSelected(int currentItem) {
            if (mDrawerAdapters != null) {
                int backAdapterIndex = INVALID_INDEX;
                // Maps the visible tab to the other list tab: channel 0 refreshes VOD 1, and VOD 1
                // refreshes channel 0. The schedule tab, or any other position, stays at
                // INVALID_INDEX and refreshes nothing.
                if (currentItem == mVodTabIndex) {
                    backAdapterIndex = mChannelTabIndex;
                } else if (currentItem == mChannelTabIndex) {
                    backAdapterIndex = mVodTabIndex;
                }
                if (backAdapterIndex != INVALID_INDEX) {
                    mDrawerAdapters.get(backAdapterIndex).notifyDataSetChanged();
                }
            }
        }
    }
}
