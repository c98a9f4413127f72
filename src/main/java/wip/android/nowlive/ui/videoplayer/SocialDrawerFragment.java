/*
 * Drawer that shows social items in a vertical RecyclerView. Items pushed through refreshItemsList
 * reach the adapter and are also stored in the fragment arguments. onViewCreated reloads the
 * stored list into a fresh adapter. The host must call setup with the drawer's container id and
 * its DrawerLayout before openDrawer or closeDrawer; until then isDrawerOpen returns false.
 * Opening and closing are each recorded as tracker screen events.
 */
package wip.android.nowlive.ui.videoplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.SocialItemAdapter;
import wip.android.nowlive.rest.model.SocialItem;
import wip.android.nowlive.trackers.WoopraTrackerUtils;

public class SocialDrawerFragment extends Fragment {
    /**
     * Arguments key under which the latest list is stored for reloading in getSocialItemsList.
     */
    private static final String ARGS_KEY_SOCIAL_LIST = SocialDrawerFragment.class.getName() + "#ARGS_KEY_SOCIAL_LIST";

    public static SocialDrawerFragment newInstance() {
        return new SocialDrawerFragment();
    }

    private SocialItemAdapter mAdapter;
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView socialList = (RecyclerView) view.findViewById(R.id.recycler);
        socialList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter comes with each view, so earlier items return only through the list stored
        // in the arguments.
        mAdapter = new SocialItemAdapter();
        socialList.setAdapter(mAdapter);

        List<SocialItem> items = getSocialItemsList();

        if (items != null) {
            mAdapter.addItems(items);
        }
    }

    /**
     * Needs the view to have been created, since mAdapter is set in onViewCreated.
     */
    public void refreshItemsList(ArrayList<SocialItem> socialItems) {
        Bundle args = getArguments();
        if (args == null) {
            // Attached, so a view made anew (e.g. after rotation) shows the stored list.
            args = new Bundle();
            setArguments(args);
        }
        // Replaces any list stored earlier under the same key.
        args.putParcelableArrayList(ARGS_KEY_SOCIAL_LIST, socialItems);
        mAdapter.addItems(socialItems);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * The id is looked up in the activity's views, so this needs an attached fragment whose
     * activity content is already set.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    /**
     * Requires setup to have run.
     */
    public void openDrawer() {
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_social");
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        WoopraTrackerUtils.trackEventScreenEvent("mobile_event_social_dismiss");
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Returns null when no list has been stored yet, which onViewCreated treats as nothing to
     * show.
     */
    private List<SocialItem> getSocialItemsList() {
        Bundle args = getArguments();
        return args != null && args.containsKey(ARGS_KEY_SOCIAL_LIST) ? args.getParcelableArrayList(ARGS_KEY_SOCIAL_LIST) : null;
    }
}
