/*
 * Shows one titled category of events as a horizontal list. After inflation it finds its title
 * view and RecyclerView. setTitle shows the title and records which category this is.
 * loadEventsList sizes the list to the event thumbnail height and feeds an EventsAdapter whose
 * source tag is chosen from that title. setTitle has to come before the first loadEventsList,
 * because the source is fixed when the adapter is created.
 */
package wip.android.nowlive.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.adapters.EventsAdapter;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.util.EventSizeComputer;

public class EventsCategoryView extends LinearLayout {
    private TextView mCategoryTitleView;
    private RecyclerView mEventsListView;
    private int mTitleResId;

    public EventsCategoryView(Context context) {
        super(context);
    }

    public EventsCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventsCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EventsCategoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCategoryTitleView = (TextView) findViewById(R.id.category_title);
        mEventsListView = (RecyclerView) findViewById(R.id.events_list);
    }

    /**
     * The resource id is kept because getScreenSource derives the adapter source from it.
     */
    public void setTitle(int titleResId) {
        mTitleResId = titleResId;
        mCategoryTitleView.setText(titleResId);
    }

    public void loadEventsList(List<Event> eventsList) {
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mEventsListView.setLayoutManager(layoutManager);
        ViewGroup.LayoutParams layoutParams = mEventsListView.getLayoutParams();

        // The list height is set to the thumbnail size, so one row of thumbnails fills it.
        layoutParams.height = EventSizeComputer.getEventThumbSize();
        mEventsListView.setLayoutParams(layoutParams);

        // An existing adapter is reused and keeps the source it was created with; only a newly
        // created adapter takes its source from the current title.
        EventsAdapter adapter = (EventsAdapter) mEventsListView.getAdapter();
        if (adapter == null) {
            adapter = new EventsAdapter();
            adapter.setSource(getScreenSource());
        }
        adapter.addEvents(eventsList);
        mEventsListView.setAdapter(adapter);
    }

    /**
     * The three events-screen titles map to one source and the other-events title to another. Any
     * other id, including the default 0 before setTitle, yields null.
     */
    private String getScreenSource() {
        String screenSource = null;
        switch (mTitleResId) {
            case R.string.txt_live_events:
            case R.string.txt_previous_events:
            case R.string.txt_upcoming_events:
                screenSource = EventsAdapter.SRC_EVENTS_SCREEN;
                break;
            case R.string.txt_other_events:
                screenSource = EventsAdapter.SRC_OTHER_EVENTS;
                break;
        }
        return screenSource;
    }

    /**
     * Clears the adapter's items but leaves it attached, so a later loadEventsList reuses it.
     */
    public void cleanup() {
        EventsAdapter adapter = (EventsAdapter) mEventsListView.getAdapter();
        if (adapter != null) {
            adapter.removeItems();
        }
    }
}
