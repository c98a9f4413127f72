/*
 * Shows the channel schedule of one event in an expandable list, with the first group expanded.
 * The event id is passed in the arguments by newInstance and resolved through the database each
 * time the view is created.
 */
package wip.android.nowlive.ui.videoplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.ScheduleListAdapter;
import wip.android.nowlive.data.Channel;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.util.Log;

public class ScheduleFragment extends Fragment {
    /**
     * Prefixed with the class name so the key cannot clash with other argument keys.
     */
    private static final String ARGS_KEY_EVENT_ID = ScheduleFragment.class.getName() + "#ARGS_KEY_EVENT_ID";

    public static ScheduleFragment newInstance(String eventId) {
        ScheduleFragment frag = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_EVENT_ID, eventId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.schedule_list);
        List<Channel> channels = getChannelList();
        // If the id is missing or no event is found, the list is left without an adapter.
        if (channels != null) {
            listView.setAdapter(new ScheduleListAdapter(channels));
            listView.expandGroup(0);
        }
    }

    private List<Channel> getChannelList() {
        String eventId = getEventId();
        // A null event, such as one with an unknown id, gives a null list rather than an empty
        // one.
        Event event = DatabaseManager.getInstance().getEventById(eventId);
        return event != null ? event.getSortedChannelList() : null;
    }

    /**
     * Logs and returns null when the fragment was built without newInstance.
     */
    private String getEventId() {
        Bundle args = getArguments();
        String result;
        if (args != null && args.containsKey(ARGS_KEY_EVENT_ID)) {
            result = args.getString(ARGS_KEY_EVENT_ID);
        } else {
            Log.e(ScheduleFragment.class.getSimpleName(), "Please use newInstance() call for creating a fragment instance with a valid event id");
            result = null;
        }
        return result;
    }
}
