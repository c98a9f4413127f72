/*
 * Lists one event's channels in a RecyclerView and connects that list to the player. The adapter
 * is built on first request from the event's sorted channels in the database, looked up by the id
 * that newInstance puts in the arguments. onAttach registers the adapter with PlayerManager for
 * render-mode and URL-selection changes and gives it the parent fragment as callbacks. onDetach
 * undoes all three.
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

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.BasePlayerDrawerAdapter;
import wip.android.nowlive.adapters.MultiChannelListAdapter;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.util.Log;

public class MultiChannelFragment extends Fragment{
    /**
     * Prefixed with the class name to keep it distinct from other keys in the arguments Bundle.
     */
    private static final String ARGS_KEY_EVENT_ID = MultiChannelFragment.class.getName() + "#ARGS_KEY_EVENT_ID";
    private MultiChannelListAdapter mAdapter;

    public static MultiChannelFragment newInstance(String eventId) {
        MultiChannelFragment frag = new MultiChannelFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_EVENT_ID, eventId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.single_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView channelListView = (RecyclerView) view.findViewById(R.id.recycler);
        channelListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        channelListView.setAdapter(getAdapter());
    }

    private List<Channel> getChannelList() {
        String eventId = getEventId();
        Event event = DatabaseManager.getInstance().getEventById(eventId);
        // Null when the id matches no stored event, which makes createAdapter return null.
        return event != null ? event.getSortedChannelList() : null;
    }

    private String getEventId() {
        String eventId = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_KEY_EVENT_ID)) {
            eventId = args.getString(ARGS_KEY_EVENT_ID);
        } else {
            Log.e(MultiChannelFragment.class.getSimpleName(),
                    "Please use newInstance() call for creating a fragment instance with a valid event id");
        }
        return eventId;
    }


    /**
     * Cached after the first build, so every caller gets the same instance, including the drawer
     * pager, which calls this before the fragment is attached. A null result is not cached, so
     * later calls repeat the lookup.
     */
    public BasePlayerDrawerAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }
        return mAdapter;
    }

    private MultiChannelListAdapter createAdapter() {
        List<Channel> channels = getChannelList();
        return channels != null ? new MultiChannelListAdapter(channels) : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is null when the event is missing, and then nothing is registered.
        if (getAdapter() != null) {
            PlayerManager.getInstance().addOnRenderModeChangeListener(getAdapter());
            PlayerManager.getInstance().addOnUrlSelectedListener(getAdapter());
            // Callbacks are set only when the parent fragment implements PlayerDrawerCallbacks, as
            // happens when a drawer holds this fragment as a child.
            if (getParentFragment() instanceof PlayerDrawerCallbacks) {
                getAdapter().setCallbacks((PlayerDrawerCallbacks) getParentFragment());
            }
        }
    }

    @Override
    public void onDetach() {
        if (getAdapter() != null) {
            PlayerManager.getInstance().removeOnRenderModeChangeListener(getAdapter());
            PlayerManager.getInstance().removeOnUrlSelectedListener(getAdapter());
            // Clearing the callbacks stops the adapter from calling a parent this fragment no
            // longer belongs to.
            getAdapter().setCallbacks(null);
        }
        super.onDetach();
    }

}
