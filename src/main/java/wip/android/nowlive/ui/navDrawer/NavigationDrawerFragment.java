/*
 * Builds the side-drawer menu as a vertical RecyclerView list and connects it to the host
 * activity's DrawerLayout and toolbar toggle. onCreateView fills the list from getMenu and
 * registers this fragment as the adapter's selection callback, so a tap closes the drawer and is
 * then forwarded to the host activity captured in onAttach. The host must call setup before the
 * drawer methods have any effect: until the DrawerLayout is stored, isDrawerOpen reports false and
 * openDrawer and closeDrawer do nothing. While attached, the fragment listens to the default
 * shared preferences and rebuilds the first menu entry when the stored user email changes.
 */
package wip.android.nowlive.ui.navDrawer;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.BuildConfig;
import wip.android.nowlive.R;
import wip.android.nowlive.adapters.NavigationDrawerAdapter;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.util.NowlivePrefsManager;

public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private DrawerLayout mDrawerLayout;
    /**
     * Parent of the view found in setup by the fragment id, i.e. the drawer panel; it is the child
     * passed to every DrawerLayout open, close and isDrawerOpen call.
     */
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    /**
     * Set in onAttach and cleared in onDetach; selectItem checks for null, so selections arriving
     * while detached are dropped after the drawer closes.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private RecyclerView mDrawerList;

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerList = (RecyclerView) view.findViewById(R.id.drawerList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(layoutManager);
        // The menu from getMenu always holds eight entries, and a change of email only rebuilds
        // the user entry, so the list size is fixed.
        mDrawerList.setHasFixedSize(true);
        List<DrawerItem> navigationItems = getMenu();
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(navigationItems);
        // The adapter reports clicks to this fragment rather than to the activity, so the drawer
        // can be closed before the host is told.
        adapter.setNavigationDrawerCallbacks(this);
        mDrawerList.setAdapter(adapter);
        return view;
    }

    public boolean isDrawerOpen() {
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mActionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public void onNavigationDrawerItemSelected(DrawerItem item) {
        selectItem(item);
    }

    /**
     * Entry order is account entry first, six fixed links, version last. The FAQ entry uses the
     * help string, and entries built with the two-argument constructor get icon 0, meaning no
     * icon.
     */
    public List<DrawerItem> getMenu() {
        List<DrawerItem> items = new ArrayList<>();
        Resources res = getResources();
        items.add(getUserItem());
        items.add(new DrawerItem(DrawerItem.ID_HOME, res.getString(R.string.txt_home), R.drawable.icon_home));
        items.add(new DrawerItem(DrawerItem.ID_MY_EVENTS, res.getString(R.string.txt_my_events), R.drawable.icon_ticket));
        items.add(new DrawerItem(DrawerItem.ID_FAQ, res.getString(R.string.txt_help)));
        items.add(new DrawerItem(DrawerItem.ID_FEEDBACK, res.getString(R.string.txt_feedback)));
        items.add(new DrawerItem(DrawerItem.ID_TERMS, res.getString(R.string.txt_terms_of_service)));
        items.add(new DrawerItem(DrawerItem.ID_PRIVACY, res.getString(R.string.txt_privacy_policy)));
        items.add(getVersionItem());
        return items;
    }

    /**
     * A non-empty stored email produces an ID_USER_ACCOUNT entry titled with that email; a null or
     * empty one produces an ID_LOGIN entry inviting account creation. Both use the same icon.
     * Needs the fragment attached, since it calls getActivity.
     */
    private DrawerItem getUserItem() {
        String email = NowlivePrefsManager.getUserEmail(getActivity().getApplicationContext());
        return !TextUtils.isEmpty(email) ? new DrawerItem(DrawerItem.ID_USER_ACCOUNT, email, R.drawable.icon_face) :
                new DrawerItem(DrawerItem.ID_LOGIN, getResources().getString(R.string.txt_create_account), R.drawable.icon_face);
    }

    /**
     * Only this entry gets right-side text, so hasRightSideText is true for it alone among the
     * menu entries built here.
     */
    private DrawerItem getVersionItem() {
        final DrawerItem versionItem = new DrawerItem(DrawerItem.ID_VERSION, getResources().getString(R.string.txt_version_tag));
        versionItem.setRightSideText(BuildConfig.VERSION_NAME);
        return versionItem;
    }

    /**
     * fragmentId is this fragment's id in the activity layout; its parent view is taken as the
     * drawer panel, so the fragment must already be in that layout.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = (View) getActivity().findViewById(fragmentId).getParent();
        mDrawerLayout = drawerLayout;

        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // A drawer event can arrive after the fragment is detached, when getActivity
                // returns null; the check avoids calling into a missing activity.
                if (isAdded())
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Every opening of the drawer is recorded as a tracking event, before the menu
                // refresh.
                WoopraTrackerUtils.trackEvent("mobile_header_menu");

                if (isAdded())
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Deferred to the layout's message queue so the toggle's indicator is synced after the
        // current setup pass, once the drawer's open or closed state is settled.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });

        // The toggle must receive drawer events both to animate its indicator and to run the
        // overridden open and close handlers above.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    /**
     * The drawer is closed before the host is notified, so the host handles the selection with the
     * drawer already closing.
     */
    private void selectItem(DrawerItem item) {
        closeDrawer();

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(item);
        }
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the required interface.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        // Paired with the unregister call in onDetach so preference changes reach this fragment
        // only while it is attached.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can adjust to the new configuration; relies on setup having
        // created the toggle.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Requires onCreateView to have run, since it reads the adapter from the list view; the user
     * entry is rebuilt from the current stored email.
     */
    public void reloadUserItem() {
        final NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) mDrawerList.getAdapter();
        adapter.reloadUserItem(getUserItem());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the stored email matters; every other preference key is ignored.
        if (NowlivePrefsManager.PREF_KEY_USER_EMAIL.equals(key)) {
            reloadUserItem();
        }
    }

    /**
     * One menu entry: the ID constants tell the host which entry was chosen, an icon of 0 means
     * none, and the right-side text stays null unless set.
     */
    public static class DrawerItem {
        public static final int ID_LOGIN = 0;
        public static final int ID_USER_ACCOUNT = 1;
        public static final int ID_HOME = 2;
        public static final int ID_MY_EVENTS = 3;
        public static final int ID_FAQ = 4;
        public static final int ID_SUPPORT = 5;
        public static final int ID_FEEDBACK = 6;
        public static final int ID_TERMS = 7;
        public static final int ID_PRIVACY = 8;
        public static final int ID_VERSION = 9;

        private String mTitle;
        private int mId;
        private int mIcon;
        private String mRightSideText;

        public DrawerItem(int id, String title, int iconId) {
            mId = id;
            mTitle = title;
            mIcon = iconId;
        }

        public DrawerItem(int id, String title) {
            this(id, title, 0);
        }

        public int getIcon() {
            return mIcon;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getId() {
            return mId;
        }

        public void setRightSideText(String rightSideText) {
            mRightSideText = rightSideText;
        }

        public String getRightSideText() {
            return mRightSideText;
        }

        public boolean hasRightSideText() {
            return mRightSideText != null;
        }
    }

}
