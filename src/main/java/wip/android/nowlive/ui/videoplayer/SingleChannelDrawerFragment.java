/*
 * Drawer that lists the sorted feeds of one channel in a vertical RecyclerView, with the channel
 * id passed through newInstance. The adapter is built once and registered with the shared
 * PlayerManager for render-mode and playing-URL changes, so it follows the player. It is
 * unregistered in onDetach. If the channel cannot be found, no adapter is built and the list stays
 * empty.
 */
package wip.android.nowlive.ui.videoplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.SingleChannelListAdapter;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.util.Log;

public class SingleChannelDrawerFragment extends PlayerDrawerFragment {
    private static final String ARGS_KEY_CHANNEL_ID = SingleChannelDrawerFragment.class.getName() + "#ARGS_KEY_CHANNEL_ID";

    public static SingleChannelDrawerFragment newInstance(String channelId) {
        SingleChannelDrawerFragment frag = new SingleChannelDrawerFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_CHANNEL_ID, channelId);
        frag.setArguments(args);
        return frag;
    }

    private SingleChannelListAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_channel_drawer, container, false);
        RecyclerView channelList = (RecyclerView) view.findViewById(R.id.recycler);
        channelList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The channel is looked up here only to decide whether to attach an adapter; createAdapter
        // looks it up again.
        String channelId = getChannelId();
        Channel channel = DatabaseManager.getInstance().getChannelById(channelId);
        if (channel != null) {
            channelList.setAdapter(getAdapter());
        }

        return view;
    }

    private String getChannelId() {
        Bundle args = getArguments();
        String result;
        if (args != null && args.containsKey(ARGS_KEY_CHANNEL_ID)) {
            result = args.getString(ARGS_KEY_CHANNEL_ID);
        } else {
            Log.e(SingleChannelDrawerFragment.class.getSimpleName(), "Please use newInstance() call for creating a fragment instance with a valid channel id");
            result = null;
        }
        return result;
    }

    /**
     * Can return null when the channel is not found; mAdapter then stays null, so the next call
     * retries the lookup.
     */
    public SingleChannelListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }
        return mAdapter;
    }

    @Nullable
    private SingleChannelListAdapter createAdapter() {
        String channelId = getChannelId();
        Channel channel = DatabaseManager.getInstance().getChannelById(channelId);
        SingleChannelListAdapter adapter = null;
        if (channel != null) {
            adapter = new SingleChannelListAdapter(channel.getSortedFeeds());
            adapter.setCallbacks(this);
            PlayerManager.getInstance().addOnRenderModeChangeListener(adapter);
            PlayerManager.getInstance().addOnUrlSelectedListener(adapter);
        }
        return adapter;
    }

    /**
     * Unregisters before super.onDetach so the shared PlayerManager stops holding and calling this
     * drawer's adapter.
     */
    @Override
    public void onDetach() {
        if (mAdapter != null) {
            PlayerManager.getInstance().removeOnRenderModeChangeListener(mAdapter);
            PlayerManager.getInstance().removeOnUrlSelectedListener(mAdapter);
        }
        super.onDetach();
    }
}
