/*
 * Home screen that lists events in live, upcoming and past sections plus a horizontal featured
 * row. onCreate asks EventsManager to query events, and both its success and its failure callbacks
 * start loader 0. That loader's EventsLoader reads the events, and onLoadFinished splits them into
 * four lists and fills each view, hiding any view whose list is empty. The toolbar activity's
 * progress indicator is shown from onStartLoading and hidden once the results are displayed.
 */
package wip.android.nowlive.ui.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.FeaturedEventsAdapter;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.search.EventsSearchActivity;
import wip.android.nowlive.ui.widget.EventsCategoryView;
import wip.android.nowlive.util.EventSizeComputer;

public class EventsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Event>>,
        EventsManager.Callback {

	private FeaturedEventsAdapter mFeaturedEventsAdapter;
	private RecyclerView mFeaturedEventsView;
	private EventsCategoryView mLiveEventsContainer;
	private EventsCategoryView mUpcomingEventsContainer;
	private EventsCategoryView mPastEventsContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is only started from success or failure, so the screen is filled from the
		// loader whichever way the query ends.
		EventsManager.getInstance().queryEvents(this);
	}

	private BaseToolbarActivity getToolbarActivity() {
		// Returns null when the host is not a BaseToolbarActivity, and every caller checks for
		// that before toggling progress.
		return getActivity() instanceof BaseToolbarActivity ? (BaseToolbarActivity) getActivity() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_events, container, false);
		mLiveEventsContainer = (EventsCategoryView) root.findViewById(R.id.live_events_container);
		mLiveEventsContainer.setTitle(R.string.txt_live_events);
		mUpcomingEventsContainer = (EventsCategoryView) root.findViewById(R.id.upcoming_events_container);
		mUpcomingEventsContainer.setTitle(R.string.txt_upcoming_events);
		mPastEventsContainer = (EventsCategoryView) root.findViewById(R.id.past_events_container);
		mPastEventsContainer.setTitle(R.string.txt_previous_events);
		mFeaturedEventsView = (RecyclerView) root.findViewById(R.id.featured_events_list);
		// Makes the host call onCreateOptionsMenu, which adds the search action.
		setHasOptionsMenu(true);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_search:
				WoopraTrackerUtils.trackEvent("mobile_header_search");
				Intent searchIntent = new Intent(getActivity(), EventsSearchActivity.class);
				startActivity(searchIntent);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void setupFeaturedEvents(List<Event> events) {
		// An empty list hides the row and clears the adapter but leaves it attached, so the next
		// non-empty load reuses it.
		if (events.isEmpty()) {
			mFeaturedEventsView.setVisibility(View.GONE);
			if (mFeaturedEventsAdapter != null) {
				mFeaturedEventsAdapter.cleanUp();
			}
		} else {
			// The layout manager, the thumb-sized height and the adapter are set up on the first
			// non-empty load into this view, including a view made anew for this fragment.
			if (mFeaturedEventsView.getAdapter() == null) {
				LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
				mFeaturedEventsView.setLayoutManager(layoutManager);
				ViewGroup.LayoutParams params = mFeaturedEventsView.getLayoutParams();
				// The row height is set to the thumbnail size so that one row of thumbnails fits.
				params.height = EventSizeComputer.getEventThumbSize();
				mFeaturedEventsView.setLayoutParams(params);
				mFeaturedEventsAdapter = new FeaturedEventsAdapter();
				mFeaturedEventsView.setAdapter(mFeaturedEventsAdapter);
			}
			// Runs on every non-empty load, including loads after the adapter was first set up.
			mFeaturedEventsAdapter.addData(events);
			mFeaturedEventsView.setVisibility(View.VISIBLE);
		}
	}

	private void setupEventsView(EventsCategoryView container, List<Event> data) {
		// Same rule as the featured row: a non-empty list is shown and loaded, an empty one is
		// cleaned up and hidden.
		if (!data.isEmpty()) {
			container.setVisibility(View.VISIBLE);
			container.loadEventsList(data);
		} else {
			container.cleanup();
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<List<Event>> onCreateLoader(int i, Bundle bundle) {
		// Uses the application context, because a loader can outlive the activity that created it.
		return new EventsLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<List<Event>> listLoader, List<Event> eventList) {
		final List<Event> liveEvents = new ArrayList<>();
		final List<Event> upcomingEvents = new ArrayList<>();
		final List<Event> pastEvents = new ArrayList<>();
		final List<Event> featured = new ArrayList<>();

		// Featured wins over category, so a featured live event appears only in the featured row.
		// Events whose category is none of the three are not shown.
		for (Event event : eventList) {
			if (event.isFeatured()) {
				featured.add(event);
			} else if (Event.Category.LIVE.equals(event.getCategory())) {
				liveEvents.add(event);
			} else if (Event.Category.UPCOMING.equals(event.getCategory())) {
				upcomingEvents.add(event);
			} else if (Event.Category.PAST.equals(event.getCategory())) {
				pastEvents.add(event);
			}
		}

		setupEventsView(mLiveEventsContainer, liveEvents);
		setupEventsView(mUpcomingEventsContainer, upcomingEvents);
		setupEventsView(mPastEventsContainer, pastEvents);
		setupFeaturedEvents(featured);

		// Hides the progress indicator that onStartLoading showed.
		if (getToolbarActivity() != null) {
			getToolbarActivity().toggleProgressVisibility(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Event>> listLoader) {
		// These fields stay null if the view was never created.
		if (mLiveEventsContainer != null) {
			mLiveEventsContainer.cleanup();
		}
		if (mUpcomingEventsContainer != null) {
			mUpcomingEventsContainer.cleanup();
		}
		if (mPastEventsContainer != null) {
			mPastEventsContainer.cleanup();
		}
		if (mFeaturedEventsAdapter != null) {
			mFeaturedEventsAdapter.cleanUp();
		}
	}

	@Override
	public void success() {
		if (isAdded()) {
			// initLoader with id 0 reuses an existing loader, so a later callback does not create
			// a second one.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void failure() {
		// Failure still loads, so whatever is already stored is shown.
		if (isAdded()) {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onStartLoading() {
		if (getToolbarActivity() != null) {
			getToolbarActivity().toggleProgressVisibility(true);
		}
	}
}
