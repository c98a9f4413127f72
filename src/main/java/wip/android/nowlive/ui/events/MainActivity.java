/*
 * Shows events in a two-column grid. onPostSetContentView sets up the database and events manager
 * singletons, wires the drawer and starts an event query with this activity as callback. On
 * success or failure, FetchEventsTask reads non-featured events from the local database off the
 * main thread. It then sorts them by category, counts live, upcoming and past entries, and hands
 * the list and counts to EventListAdapter. Drawer picks open login or account screens for a
 * result, or web pages as separate activities. A successful result repeats the query.
 */
package wip.android.nowlive.ui.events;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.List;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.NowLiveApplication;
import wip.android.nowlive.R;
import wip.android.nowlive.adapters.EventListAdapter;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.ui.WebViewActivity;
import wip.android.nowlive.ui.account.EditAccountActivity;
import wip.android.nowlive.ui.account.LoginActivity;
import wip.android.nowlive.ui.navDrawer.NavigationDrawerCallbacks;
import wip.android.nowlive.ui.navDrawer.NavigationDrawerFragment;
import wip.android.nowlive.util.Log;

@Deprecated
public class MainActivity extends BaseToolbarActivity implements NavigationDrawerCallbacks, EventsManager.Callback {
    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int REQ_CODE_INVALID = -1;
    private static final int REQ_CODE_LAUNCH_LOGIN = 0;
    private static final int REQ_CODE_LAUNCH_EDIT_ACCOUNT = 1;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private ProgressBar mProgressBar;
    private RecyclerView mEventsList;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void onPostSetContentView() {
        // The database and events manager are set up before the query below uses
        // EventsManager.getInstance.
        DatabaseManager.initInstance(getApplicationContext());
        EventsManager.initInstance(getApplicationContext());
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), getToolbar());
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mEventsList = (RecyclerView)findViewById(R.id.events_list);
        // The grid has two columns. Regular event rows take one column, and every other view type
        // from the adapter spans both. Span lookups only happen once FetchEventsTask has set the
        // adapter.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mEventsList.getAdapter().getItemViewType(position);
                // regular rows take a single column, all others the full row
                if (viewType == EventListAdapter.VIEW_TYPE_REGULAR) {
                    return 1;
                }else {
                    return 2;
                }
            }
        });
        mEventsList.setLayoutManager(gridLayoutManager);
        // The progress bar shows from the start of the query until FetchEventsTask.onPostExecute
        // hides it.
        EventsManager.getInstance().queryEvents(this);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNavigationDrawerItemSelected(NavigationDrawerFragment.DrawerItem item) {
        Intent intent = null;
        int reqCode = REQ_CODE_INVALID;
        final int itemId = item.getId();
        // item ids as defined by the navigation drawer
        switch (itemId) {
            case NavigationDrawerFragment.DrawerItem.ID_LOGIN:
                intent = new Intent(this, LoginActivity.class);
                reqCode = REQ_CODE_LAUNCH_LOGIN;
                break;

            case NavigationDrawerFragment.DrawerItem.ID_USER_ACCOUNT:
                intent = new Intent(this, EditAccountActivity.class);
                reqCode = REQ_CODE_LAUNCH_EDIT_ACCOUNT;
                break;

            // Home, My Events and Feedback have no case here, so selecting them does nothing.
            case NavigationDrawerFragment.DrawerItem.ID_FAQ:
                intent = WebViewActivity.getWebViewActivityIntent(BuildInfo.getInstance().getFaqUrl(), this);
                break;

            case NavigationDrawerFragment.DrawerItem.ID_SUPPORT:
                intent = WebViewActivity.getWebViewActivityIntent(BuildInfo.getInstance().getSupportUrl(), this);
                break;

            case NavigationDrawerFragment.DrawerItem.ID_TERMS:
                intent = WebViewActivity.getWebViewActivityIntent(BuildInfo.getInstance().getTermsUrl(), this);
                break;

            case NavigationDrawerFragment.DrawerItem.ID_PRIVACY:
                intent = WebViewActivity.getWebViewActivityIntent(BuildInfo.getInstance().getPrivacyUrl(), this);
                break;
        }
        if (intent != null) {
            if (reqCode == REQ_CODE_INVALID) {
                startActivity(intent);
            }else {
                startActivityForResult(intent, reqCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed before back is allowed to leave the screen.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQ_CODE_LAUNCH_LOGIN:
            case REQ_CODE_LAUNCH_EDIT_ACCOUNT:
                // On success the drawer's user item is reloaded, and the query runs again with the
                // progress bar shown until the new list arrives.
                if (resultCode == RESULT_OK) {
                    mNavigationDrawerFragment.reloadUserItem();
                    // reload events
                    EventsManager.getInstance().queryEvents(this);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void success() {
        fetchEvents();
    }

    @Override
    public void failure() {
        fetchEvents();
    }

    @Override
    public void onStartLoading() {

    }

    private void fetchEvents() {
        new FetchEventsTask().execute();
    }

    /**
     * The database read runs in doInBackground off the main thread. Sorting, counting and setting
     * the adapter happen in onPostExecute on the main thread.
     */
    private class FetchEventsTask extends AsyncTask<Void, Void, List<Event>> {

        @Override
        protected List<Event> doInBackground(Void... voids) {
            return DatabaseManager.getInstance().filterByFeaturedFlag(false);
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            super.onPostExecute(events);
            Log.d("FetchEventsTask", "success db: " + events);
            // Example: categories LIVE, PAST, LIVE, UPCOMING give counts 2, 1, 1, passed as
            // setupIndexes(2, 1, 1). An event in any other category is counted in none of them.
            Collections.sort(events, new Event.SortByCategory());
            int liveCount = 0;
            int upcomingCount = 0;
            int pastCount = 0;
            for (Event event : events) {
                if (Event.Category.LIVE.equals(event.getCategory())) {
                    ++liveCount;
                }else if (Event.Category.UPCOMING.equals(event.getCategory())) {
                    ++upcomingCount;
                }else if (Event.Category.PAST.equals(event.getCategory())) {
                    ++pastCount;
                }
            }
            EventListAdapter adapter = new EventListAdapter(events, true);
            adapter.setupIndexes(liveCount, upcomingCount, pastCount);
            mEventsList.setAdapter(adapter);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a finishing activity cleans up application state; otherwise only the events
        // manager's callback is removed.
        if (isFinishing()) {
            // we want to destroy
            ((NowLiveApplication)getApplication()).cleanup();
        }else {
            // just remove the callback
            EventsManager.getInstance().removeCallback();
        }
    }
}
