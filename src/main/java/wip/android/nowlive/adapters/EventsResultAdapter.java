/*
 * Lists search-result events, each row showing an icon, a name, a text and an optional views
 * count. addEvents replaces the list, addEvent appends an event unless an equal one is present,
 * clearData empties the list, and refreshViewsCount updates the counts from a report map. A tap
 * finishes the hosting activity and opens the event's details screen. After each bind, the text's
 * line limit is fitted to the height the text view gets in layout.
 */
package wip.android.nowlive.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.events.EventDetailsActivity;

public class EventsResultAdapter extends RecyclerView.Adapter<EventsResultAdapter.EventsResultViewHolder>{

    /**
     * Starts as an empty list so that addEvent works before addEvents; addEvents may later swap in
     * the caller's list.
     */
    List<Event> mEvents = new ArrayList<>();

    /**
     * The previous list is cleared in place, which also empties it for anyone else holding it,
     * before the new list is taken as it is.
     */
    public void addEvents(List<Event> events){
        if(mEvents != null) {
            mEvents.clear();
        }
        mEvents = events;
        notifyDataSetChanged();
    }

    /**
     * Duplicates are found with Event.equals and ignored. A new event has no equal before it is
     * added, so indexOf gives the new last index; with 3 events, the insert is reported at
     * position 3.
     */
    public void addEvent(Event event){
        if(!mEvents.contains(event)){
            mEvents.add(event);
            notifyItemInserted(mEvents.indexOf(event));
        }
    }

    @Override
    public EventsResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.event_result_item, parent, false);
        final EventsResultViewHolder vh = new EventsResultViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is -1 while the results are replaced; such taps are dropped.
                int position = vh.getAdapterPosition();
                Event event = position >= 0 ? mEvents.get(position) : null;
                if(event != null){
                    WoopraTrackerUtils.trackEvent("mobile_search_results_events");
                    // Finishing the host means the results screen is not left underneath the
                    // details screen.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    context.startActivity(EventDetailsActivity.newIntent(event.getId(), context));
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(EventsResultViewHolder holder, int position) {
        final Event event = mEvents.get(position);
        if(event != null){
            holder.display(event);
        }
    }

    @Override
    public int getItemCount() {
        // A null list, possible if addEvents was given null, counts as empty.
        return mEvents == null ? 0 : mEvents.size();
    }

    public void clearData(){
        if(mEvents != null){
            mEvents.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Every event updates its own count from the map, then all rows redraw so the views labels
     * show the new values.
     */
    public void refreshViewsCount(Map<String, String> viewsMap) {
        if(mEvents != null){
            for(Event event : mEvents) {
                event.setViewsFromReport(viewsMap);
            }
        }
        notifyDataSetChanged();
    }

    static class EventsResultViewHolder extends RecyclerView.ViewHolder {

        ImageView mEventIcon;
        TextView mEventName;
        TextView mEventText;
        TextView mViews;

        public EventsResultViewHolder(View itemView) {
            super(itemView);

            mEventIcon = (ImageView) itemView.findViewById(R.id.event_icon);
            mEventName = (TextView) itemView.findViewById(R.id.event_name);
            mEventText = (TextView) itemView.findViewById(R.id.event_text);
            mViews = (TextView) itemView.findViewById(R.id.event_views);
        }

        void display(Event event){
            final Context context = itemView.getContext();

            String thumb = event.getImageThumb();
            // Picasso rejects an empty path; null just leaves the icon empty.
            Picasso.with(context).load(TextUtils.isEmpty(thumb) ? null : thumb).into(mEventIcon);
            mEventName.setText(event.getName());
            mEventText.setText(event.getText());

            String lorbelixViews = event.getLorbelixViews();
            // INVISIBLE rather than GONE keeps the label's space, so rows with and without a count
            // line up the same.
            if (!TextUtils.isEmpty(lorbelixViews)) {
                mViews.setText(context.getString(R.string.txt_views, lorbelixViews));
                mViews.setVisibility(View.VISIBLE);
            } else {
                mViews.setVisibility(View.INVISIBLE);
            }

            // Posted so that it runs after layout, when the text view has a real height.
            mEventText.post(new Runnable(){
                @Override
                public void run() {
                    // A zero height or line height is skipped, which also avoids dividing by zero.
                    if(mEventText.getHeight() > 0 && mEventText.getLineHeight() > 0){
                        int height = mEventText.getHeight();
                        int lineHeight = mEventText.getLineHeight();
                        // Integer division drops any partial line; a height of 90 with a line
                        // height of 20 gives 4 lines.
                        int maxLines = height / lineHeight;
                        mEventText.setMaxLines(maxLines);
                    }
                }
            });
        }
    }
}
