package wip.android.nowlive.ui.videoplayer;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import wip.android.nowlive.player.UrlWrapper;

/**
 * Base of the player's left drawer. Video picks and drag starts from its lists are passed on to
 * the hosting activity when it implements PlayerDrawerCallbacks.
 */
public abstract class PlayerDrawerFragment extends Fragment implements PlayerDrawerCallbacks {

    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;

    /**
     * Must run before openDrawer and closeDrawer. It needs the fragment attached so that
     * getActivity() returns the host.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    /**
     * Returns false until setup has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onVideoSelected(UrlWrapper url) {
        if (getActivity() instanceof PlayerDrawerCallbacks) {
            ((PlayerDrawerCallbacks) getActivity()).onVideoSelected(url);
        }
    }

    @Override
    public void onDragStarted() {
        if (getActivity() instanceof PlayerDrawerCallbacks) {
            ((PlayerDrawerCallbacks) getActivity()).onDragStarted();
        }
    }
}
