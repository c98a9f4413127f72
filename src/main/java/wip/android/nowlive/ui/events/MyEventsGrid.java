/*
 * Feeds the my-events grid. Each cell is a newly inflated event_item showing the event's name and
 * thumbnail. Tapping a cell sends a tracking event and opens that event's details activity through
 * the adapter's context.
 */
package wip.android.nowlive.ui.events;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.widget.SquareLayout;

public class MyEventsGrid extends BaseAdapter {
    private List<Event> events = null;
    private Context mContext;

    public MyEventsGrid(Context c, List<Event> events){
        mContext = c;
        this.events = events;
    }

    @Override
    public int getCount() {
        // Requires a non-null event list.
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a fresh cell.
        grid = inflater.inflate(R.layout.event_item, null);
        ((SquareLayout)grid).setOrientation(LinearLayout.VERTICAL);
        final Event currentEvent = events.get(position);
        TextView eventNameView = (TextView)grid.findViewById(R.id.event_name);
        eventNameView.setText(currentEvent.getName());
        ImageView imageView = (ImageView)grid.findViewById(R.id.event_icon);
        String thumb = currentEvent.getImageThumb();
        // Picasso rejects an empty path; null just leaves the image empty.
        Picasso.with(mContext).load(TextUtils.isEmpty(thumb) ? null : thumb).into(imageView);

        grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WoopraTrackerUtils.trackEvent("mobile_my_events_events");
                // The details activity starts from the adapter's context. MyEventsFragment passes
                // its activity, so no new-task flag is needed.
                Intent detailsIntent = EventDetailsActivity.newIntent(currentEvent.getId(), mContext);
                mContext.startActivity(detailsIntent);
            }
        });
        return grid;
    }
}
