/*
 * Shows the recorded videos (VODs) of one event as a vertical list in the player drawer. The event
 * id travels in the arguments that newInstance sets. The adapter is built lazily from the event's
 * VOD list, read through DatabaseManager, and then cached. While attached, the adapter listens to
 * PlayerManager for render-mode and URL-selection events and gets the parent fragment as its
 * callbacks; onDetach undoes these registrations.
 */
package wip.android.nowlive.ui.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.BasePlayerDrawerAdapter;
import wip.android.nowlive.adapters.VodDrawerListAdapter;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.data.Vod;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.util.Log;

public class VodDrawerListFragment extends Fragment {
    /**
     * Prefixing the key with the class name keeps it apart from any other entries in the arguments
     * bundle.
     */
    private final static String ARGS_KEY_EVENT_ID = VodDrawerListFragment.class.getName() +
            "#ARGS_KEY_EVENT_ID";
    /**
     * Stays null while the event or its VOD list cannot be found, so each later getAdapter call
     * queries the database again.
     */
    private VodDrawerListAdapter mAdapter;

    /**
     * A utility method for creating the fragment with the required event id argument bundled
     * with it.
     * @param eventId the id of the event which the adapter will require
     * @return a new instance of VodDrawerListFragment
     */
    public static VodDrawerListFragment newInstance(String eventId) {
        VodDrawerListFragment frag = new VodDrawerListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_EVENT_ID, eventId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.single_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView vodListView = (RecyclerView) view.findViewById(R.id.recycler);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        vodListView.setLayoutManager(layoutManager);
        // onAttach runs before this, so getAdapter normally returns the instance already
        // registered with PlayerManager; a null adapter leaves the list empty.
        vodListView.setAdapter(getAdapter());
    }

    private Collection<Vod> getVodList() {
        final String eventId = getEventId();
        final Event event = DatabaseManager.getInstance().getEventById(eventId);
        // An event lookup that finds nothing yields null rather than an empty collection, and
        // createAdapter turns that into a null adapter.
        return event != null ? event.getVodList() : null;
    }

    private String getEventId() {
        String eventId;
        final Bundle args = getArguments();
        // Arguments are missing when the fragment was built with the plain constructor; the error
        // is logged and null returned instead of throwing.
        if (args!= null && args.containsKey(ARGS_KEY_EVENT_ID)) {
            eventId = args.getString(ARGS_KEY_EVENT_ID);
        } else {
            Log.e(VodDrawerListFragment.class.getSimpleName(), "Please use newInstance() call " +
                "for creating a fragment instance with a valid event id");
            eventId = null;
        }
        return eventId;
    }

    public BasePlayerDrawerAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }
        return mAdapter;
    }

    private VodDrawerListAdapter createAdapter() {
        final Collection<Vod> vods = getVodList();
        return vods != null ? new VodDrawerListAdapter(vods) : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The view does not exist yet at attach time, so this call is what first builds the
        // adapter and reads the event from the database.
        if (getAdapter() != null) {
            PlayerManager.getInstance().addOnRenderModeChangeListener(getAdapter());
            PlayerManager.getInstance().addOnUrlSelectedListener(getAdapter());

            // Callbacks are set only when the enclosing fragment implements PlayerDrawerCallbacks.
            if(getParentFragment() instanceof PlayerDrawerCallbacks) {
                getAdapter().setCallbacks((PlayerDrawerCallbacks)getParentFragment());
            }
        }
    }

    @Override
    public void onDetach() {
        if (getAdapter() != null) {
            PlayerManager.getInstance().removeOnRenderModeChangeListener(getAdapter());
            PlayerManager.getInstance().removeOnUrlSelectedListener(getAdapter());
            getAdapter().setCallbacks(null);
        }
        super.onDetach();
    }
}
