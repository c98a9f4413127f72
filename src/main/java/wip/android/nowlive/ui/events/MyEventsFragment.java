/*
 * Shows the signed-in user's events in a grid. Once the view exists, it reads the cached user from
 * prefs and requests fresh user info with the stored auth token. On success, the result replaces
 * the cached user in prefs. On success or failure, the progress indicator is hidden and the grid
 * is filled from the local database's my-events list. The progress indicator belongs to the host
 * activity and is driven only when that host is a BaseToolbarActivity.
 */
package wip.android.nowlive.ui.events;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.rest.model.UserResponse;
import wip.android.nowlive.util.NowlivePrefsManager;

public class MyEventsFragment extends Fragment {
    private GridView grid;
    private User mUser = null;
    private Context mAppContext;
    /**
     * The fragment holds one callback for its requests, and it may run after the fragment is
     * detached. setupUi therefore checks isAdded, and toggleProgressVisibility tolerates a missing
     * activity.
     */
    private RestCallback<UserResponse> mGetUserCallback = new RestCallback<UserResponse>() {
        @Override
        public void failure(RestError restError) {
            // we are doomed, just continue
            toggleProgressVisibility(false);
            setupUi();
        }

        @Override
        public void success(UserResponse userResponse, Response response) {
            toggleProgressVisibility(false);
            // The fetched user replaces the cached one in prefs, also when the fragment has been
            // detached meanwhile; the application context outlives it.
            mUser = userResponse.getResult().getUser();
            // save to prefs
            NowlivePrefsManager.saveUserInfo(mAppContext, mUser);
            setupUi();
        }
    };
    public MyEventsFragment() {
        // Required empty public constructor
    }
    public static MyEventsFragment newInstance() {
        return new MyEventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        grid = (GridView) view.findViewById(R.id.my_events_grid);
        // mAppContext must be set before fetchUserInfo starts the request whose callback writes to
        // prefs with it.
        mAppContext = getActivity().getApplicationContext();
        // The cached user supplies the id for the request; EventsScreen adds this fragment only
        // when getUserInfo returns a user.
        mUser = NowlivePrefsManager.getUserInfo(getActivity());
        fetchUserInfo();
    }

    private void fetchUserInfo() {
        toggleProgressVisibility(true);
        final String authToken = NowlivePrefsManager.getAuthToken(getActivity());
        RestClient.getApiService().getUserInfo(mUser.getId(), authToken, mGetUserCallback);
    }
    private void setupUi() {
        // The grid is built only while the fragment is attached, because it needs getActivity()
        // for the adapter.
        if (isAdded()) {
            // The grid shows the database's my-events list; the fetched user is not read here.
            List<Event> eventsList = DatabaseManager.getInstance().getMyEvents();
            MyEventsGrid gridAdapter = new MyEventsGrid(getActivity(), eventsList);
            grid.setAdapter(gridAdapter);
        }
    }
    /**
     * Returns null when the fragment is detached or hosted by any other activity type, so callers
     * skip the progress toggle.
     */
    private BaseToolbarActivity getToolbarActivity() {
        BaseToolbarActivity activity;
        if (getActivity() instanceof BaseToolbarActivity) {
            activity = (BaseToolbarActivity)getActivity();
        }else {
            activity = null;
        }
        return activity;
    }
    private void toggleProgressVisibility(boolean show) {
        if (getToolbarActivity() != null) {
            getToolbarActivity().toggleProgressVisibility(show);
        }
    }
}
