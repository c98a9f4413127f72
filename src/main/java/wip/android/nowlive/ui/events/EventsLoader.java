/*
 * Loads all events from the local database on a background thread, sorts them by category and
 * caches the list so that a restart delivers it immediately. It attaches itself to EventsManager
 * when created and detaches on reset.
 */
package wip.android.nowlive.ui.events;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Collections;
import java.util.List;

import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.util.Log;

public class EventsLoader extends AsyncTaskLoader<List<Event>> {

	/**
	 * The last delivered list. Null means nothing has been loaded yet or the loader was reset, and
	 * onStartLoading then forces a load.
	 */
	private List<Event> mEvents;

	public EventsLoader(Context context) {
		super(context);
		Log.d("EventsLoader", "EventsLoader : create loader");
		EventsManager.getInstance().attachLoader(this);
	}

	@Override
	public List<Event> loadInBackground() {
		// The cache is only written by deliverResult on the main thread, so a reset during the
		// load is not undone here.
		List<Event> events = DatabaseManager.getInstance().getAllEvents();

		Log.d("EventsLoader", "success db: " + events.size() + " " + events);

		// Sorts in place, so the list returned by DatabaseManager is itself reordered.
		Collections.sort(events, new Event.SortByCategory());
		return events;
	}

	@Override
	public void deliverResult(List<Event> data) {
		// Cached even while stopped, so the next start can deliver it without reloading.
		mEvents = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mEvents != null) {
			deliverResult(mEvents);
		}

		// Reloads when a content change was flagged or nothing is cached; otherwise only the
		// cached list is delivered.
		if (takeContentChanged() || mEvents == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Cancels a running background load but keeps the cache.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Clearing the cache makes the next start load from the database again.
		mEvents = null;
		Log.d("EventsLoader", "onReset :");
		EventsManager.getInstance().detachLoader();
	}
}
