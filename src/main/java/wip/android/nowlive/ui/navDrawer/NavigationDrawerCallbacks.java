package wip.android.nowlive.ui.navDrawer;

/**
 * Callbacks interface that all activities using this fragment must implement.
 */
public interface NavigationDrawerCallbacks {

    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(NavigationDrawerFragment.DrawerItem item);
}
