/*
 * Fetches the event list from the REST service, saves it to the local database on a background
 * thread, then tells the current callback and any attached loader. queryEvents stores the
 * callback, signals the start of loading, clears the cancel flag and sends the request with the
 * stored auth token. A success starts SaveEventsTask, which refreshes the database unless
 * cancelled; its post-execute step reports success and asks the loader to reload. The instance
 * also listens to default preferences and re-queries when the user info changes. mIsCancelled is
 * shared by the REST callback, the task and cancelTask.
 */
package wip.android.nowlive.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.List;

import retrofit.client.Response;

import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.EventsResponse;
import wip.android.nowlive.ui.events.EventsLoader;
import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.NowlivePrefsManager;

/**
 * Manages queries and updates of events.
 * <p/>
 * Set up singleton instance using {@link #initInstance(Context)} and release it using {@link #releaseInstance()}.
 * The instance can be retrieved using {@link #getInstance()}.
 * <p/>
 * Use {@link #queryEvents(Callback)} to trigger the query and provide a callback to be notified when operation
 * finished.
 * <p/>
 * Use {@link #attachLoader(wip.android.nowlive.ui.events.EventsLoader)} to be notified about db changes.
 */
public class EventsManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = EventsManager.class.getSimpleName();

    /**
     * Null until initInstance runs and again after releaseInstance, so getInstance returns null
     * outside that window.
     */
    private static EventsManager sInstance;

    /**
     * Held for the instance's whole lifetime and used for preferences, the auth token and the
     * database refresh.
     */
    private final Context mContext;
    /**
     * Only one callback is held, and each queryEvents call replaces it, so an earlier caller stops
     * receiving results.
     */
    private Callback mCallback;
    private EventsLoader mEventsLoader;

    private SaveEventsTask mSaveEventsTask;
    /**
     * Set only by cancelTask and cleared at the start of every queryEvents. It is read in the REST
     * success handler and in the background save, so a released manager does not write to the
     * database.
     */
    private boolean mIsCancelled = false;

    /* ~Singleton~ */

    public static EventsManager getInstance() {
        return sInstance;
    }

    /**
     * A second call while an instance exists does nothing, so the context from the first call is
     * kept.
     */
    public static void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventsManager(context);
        }
    }

    /**
     * The matching unregister happens only in onDestroy, which releaseInstance reaches.
     */
    private EventsManager(Context context) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /* ~API~ */

    public void removeCallback() {
        mCallback = null;
    }

    /**
     * The flag is set first, so a REST success that arrives later skips the save; then any save
     * task that has not finished is interrupted.
     */
    private void cancelTask() {
        mIsCancelled = true;
        if (mSaveEventsTask != null && mSaveEventsTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSaveEventsTask.cancel(true);
        }
    }

    private void onDestroy() {
        cancelTask();
        removeCallback();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void queryEvents(Callback callback) {
        mCallback = callback;
        if (mCallback != null) {
            mCallback.onStartLoading();
        }
        // Clearing the flag lets a query made after cancelTask save again. With a null callback
        // the query and the save still run; only the notifications are skipped.
        mIsCancelled = false;
        String token = NowlivePrefsManager.getAuthToken(mContext);
        RestClient.getApiService().eventsList(token, mEventsListCallback);
    }

    public void attachLoader(EventsLoader loader) {
        Log.d("EventsManager", "attachLoader : ");
        mEventsLoader = loader;
    }

    public void detachLoader() {
        Log.d("EventsManager", "detachLoader : ");
        mEventsLoader = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the user-info key triggers a re-query, and it reuses the current callback, so with
        // no callback the refresh runs silently.
        if (NowlivePrefsManager.PREF_KEY_USER_INFO.equals(key)) {
            Log.d("EventsManager", "onSharedPreferenceChanged : user info changed, re-query");
            queryEvents(mCallback);
        }
    }

    /**
     * Does nothing when no loader is attached; otherwise the loader reloads from the database.
     */
    public void scheduleDbRefresh() {
        if (mEventsLoader != null) {
            mEventsLoader.onContentChanged();
        }
    }

    /* ~Rest callbacks~ */

    private final RestCallback<EventsResponse> mEventsListCallback = new RestCallback<EventsResponse>() {
        @Override
        public void failure(RestError restError) {
            // On failure nothing is written and the loader is not told; only the callback hears of
            // it.
            Log.e(TAG, "failure : " + restError.getMessage());
            if (mCallback != null) {
                mCallback.failure();
            }
        }

        @Override
        public void success(EventsResponse eventsResponse, Response response) {
            Log.d(TAG, "success web: " + mIsCancelled + " " + eventsResponse.getResult().getEvents().size() + " "
                    + eventsResponse.getResult().getEvents());
            // A cancelled manager drops the response, and neither the callback nor the loader is
            // notified.
            if (!mIsCancelled) {
                // Each success replaces the stored task, so cancelTask can reach only the latest
                // one. The thread-pool executor lets the save run in parallel instead of queuing
                // behind other AsyncTasks.
                mSaveEventsTask = new SaveEventsTask();
                mSaveEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventsResponse);
            }
        }
    };

    /* ~Helper Classes~ */

    private class SaveEventsTask extends AsyncTask<EventsResponse, Void, Void> {
        @Override
        protected Void doInBackground(EventsResponse... params) {
            // The success handler passes exactly one response, so only the first parameter is
            // read.
            EventsResponse response = params[0];
            // The flag is checked again because cancelTask can run between success and this
            // background step. An empty list is saved too, so events the server no longer lists
            // are dropped (the user's own events are kept).
            if (!mIsCancelled) {
                List<Event> events = response.getResult().getEvents();
                DatabaseManager.getInstance().refreshEvents(events, mContext);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If cancelTask cancelled the task, AsyncTask calls onCancelled instead, so neither
            // the callback nor the loader is notified.
            if (mCallback != null) {
                mCallback.success();
            }
            scheduleDbRefresh();
        }
    }

    /**
     * onStartLoading fires before the request is sent, success fires after the save task finishes,
     * and failure fires on a REST failure.
     */
    public interface Callback {
        void onStartLoading();

        void success();

        void failure();
    }

    public static void releaseInstance() {
        if (sInstance != null) {
            // onDestroy runs before the field is cleared so that the preference listener is
            // removed and any save is cancelled; a later initInstance then builds a fresh manager.
            sInstance.onDestroy();
            sInstance = null;
        }
    }
}
