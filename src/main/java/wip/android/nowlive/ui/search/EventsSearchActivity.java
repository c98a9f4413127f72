/*
 * Live search screen that filters stored events by the text typed into the toolbar search view and
 * lists the matches. Each text change cancels the previous query task, updates a hint that quotes
 * the query, and for non-empty text starts a new database query on the serial executor; empty text
 * clears the list. A separate task started in onCreate downloads per-event view counts on the
 * thread pool, keeps them in mViewsMap and hands them to the adapter, and query tasks copy counts
 * from that map onto each event. onDestroy cancels both tasks.
 */
package wip.android.nowlive.ui.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.EventsResultAdapter;
import wip.android.nowlive.base.BaseActivity;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.trackers.WoopraJsonParser;
import wip.android.nowlive.trackers.WoopraReportFetcher;
import wip.android.nowlive.ui.widget.EventsSearchView;

public class EventsSearchActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener {

    private QueryEventsTask mQueryTask;
    private FetchViewsTask mFetchViewsTask;
    private EventsResultAdapter mAdapter;
    /**
     * Starts empty, so queries run before the download finishes attach no counts; it is replaced
     * by the parsed download result.
     */
    private Map<String, String> mViewsMap = new HashMap<>();
    private View mNoResultsView;
    private TextView mResultsHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_search);
        setupToolbar();
        RecyclerView resultsView = (RecyclerView) findViewById(R.id.results_list);
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new EventsResultAdapter();
        resultsView.setAdapter(mAdapter);
        mNoResultsView = findViewById(R.id.empty);
        mResultsHint = (TextView) findViewById(R.id.results_hint);
        mFetchViewsTask = new FetchViewsTask();
        // Run on the thread pool so the download does not wait behind query tasks queued on the
        // serial executor.
        mFetchViewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // The cast requires the search menu item to declare an EventsSearchView as its action
        // view.
        final EventsSearchView searchView = (EventsSearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setImeVisibility(true);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setQueryHint(getString(R.string.txt_search_hint));
        return true;
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        boolean handled = false;
        cancelRunningQueries();
        updateResultsHint(query);

        if (!TextUtils.isEmpty(query)) {
            performSearch(query);
            handled = true;
        } else {
            clearList(false);
        }

        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the search view's default handling; searching
        // already happens on every text change.
        return false;
    }

    private void performSearch(String query) {
        mQueryTask = new QueryEventsTask();
        // The serial executor runs query tasks one after another, and cancel(true) on the previous
        // task keeps stale results from being shown.
        mQueryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, query);
    }

    @Override
    public boolean onClose() {
        cancelRunningQueries();
        toggleNoResultsView(false);
        clearList(false);
        // Returning false lets the search view go on with its default close handling after the
        // list is cleared.
        return false;
    }

    private void cancelRunningQueries() {
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
        }
    }

    /**
     * showNoResView is true only when a finished query returned nothing; clearing for empty text
     * or close hides the no-results view.
     */
    private void clearList(boolean showNoResView) {
        mAdapter.clearData();
        toggleNoResultsView(showNoResView);
    }

    @Override
    protected void onDestroy() {
        cancelRunningQueries();
        if (mFetchViewsTask != null) {
            mFetchViewsTask.cancel(true);
        }
        super.onDestroy();
    }

    private void toggleNoResultsView(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        mNoResultsView.setVisibility(visibility);
    }

    private void updateResultsHint(String query) {
        if (!TextUtils.isEmpty(query)) {
            if (!mResultsHint.isShown()) {
                mResultsHint.setVisibility(View.VISIBLE);
            }

            // For a query such as a<b, the escaped form a&lt;b is inserted, so the text appears
            // literally instead of being read as markup.
            final String hint = getString(R.string.txt_event_results_hint, TextUtils.htmlEncode(query));
            // The query is inserted, escaped, into the hint string, which is parsed as HTML for
            // styling.
            mResultsHint.setText(Html.fromHtml(hint));

        } else {
            mResultsHint.setVisibility(View.GONE);
        }
    }

    private class FetchViewsTask extends AsyncTask<Void, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(Void... params) {
            String result = WoopraReportFetcher.downloadEventsViews(getApplicationContext());
            return WoopraJsonParser.parseEventsViewsResult(result);
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // Counts are also pushed to the adapter, which may already hold results from queries
            // that ran before the download finished.
            super.onPostExecute(result);
            mViewsMap = result;
            if (mAdapter != null) {
                mAdapter.refreshViewsCount(result);
            }
        }
    }

    private class QueryEventsTask extends AsyncTask<String, Void, List<Event>> {
        @Override
        protected List<Event> doInBackground(String... params) {
            // params[0] is the query text passed in performSearch; this runs off the main thread.
            List<Event> events = DatabaseManager.getInstance().filterEventsByText(params[0]);
            for (Event event : events) {
                event.setViewsFromReport(mViewsMap);
            }
            return events;
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            super.onPostExecute(events);
            // A cancelled task's results are discarded; a null or empty result clears the list and
            // shows the no-results view.
            if (!isCancelled()) {
                if (events != null && !events.isEmpty()) {
                    toggleNoResultsView(false);
                    mAdapter.addEvents(events);
                } else {
                    clearList(true);
                }
            }
        }
    }
}
