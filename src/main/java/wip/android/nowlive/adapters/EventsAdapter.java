/*
 * Shows events in a RecyclerView, one row per event, where each row shows a local thumb resource,
 * a thumb loaded from a URL, or (in dev builds only) the event name. The list comes in through
 * addEvents and is read by position, both when a row is bound and when it is tapped. A tap first
 * records an analytics event chosen by the source given to setSource. It then opens the event's
 * details URL through the system, or the in-app details screen when there is no URL.
 */
package wip.android.nowlive.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.events.EventDetailsActivity;
import wip.android.nowlive.util.NowLiveConstants;

/**
 * Events adapter
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {
    /**
     * Source tags for setSource; they decide which tracking call a tap makes.
     */
    public static final String SRC_EVENTS_SCREEN = "SRC_EVENTS_SCREEN";
    public static final String SRC_OTHER_EVENTS = "SRC_OTHER_EVENTS";

    /**
     * This is the caller's list object itself. It is null until addEvents is called and again
     * after removeItems.
     */
    private List<Event> mData;
    private String mSource;

    /**
     * Replaces the whole list rather than appending to it, then redraws every row.
     */
    public void addEvents(List<Event> items) {
        mData = items;
        notifyDataSetChanged();
    }

    /**
     * Read only when a row is tapped; any value other than the two SRC_ constants, null included,
     * leaves taps untracked.
     */
    public void setSource(String source) {
        mSource = source;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.event_item, parent, false);
        final EventViewHolder vh = new EventViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so a row that moved after
                // binding still opens the right event. It is -1 while the data set changes; such
                // taps are dropped.
                int position = vh.getAdapterPosition();
                Event event = position >= 0 ? mData.get(position) : null;
                if (event != null) {
                    trackEventClick();

                    final Intent detailsIntent;
                    // With a details URL the event opens as an ACTION_VIEW intent on that URI, so
                    // the system picks the app that handles it.
                    if (!TextUtils.isEmpty(event.getDetailsUrl())) {
                        detailsIntent = new Intent(Intent.ACTION_VIEW);
                        detailsIntent.setData(Uri.parse(event.getDetailsUrl()));
                    } else {
                        detailsIntent = EventDetailsActivity.newIntent(event.getId(), context);
                        // When this list sits inside an event details screen, that screen is
                        // finished first, so the new details screen replaces it instead of
                        // stacking on top.
                        if (context instanceof EventDetailsActivity) {
                            ((EventDetailsActivity) context).finish();
                        }
                    }
                    context.startActivity(detailsIntent);
                }
            }
        });
        return vh;
    }

    /**
     * The home events screen tracks a plain event and the other-events list tracks an event-screen
     * event; any other source records nothing.
     */
    private void trackEventClick() {
        if (SRC_EVENTS_SCREEN.equals(mSource)) {
            WoopraTrackerUtils.trackEvent("mobile_home_events");
        } else if (SRC_OTHER_EVENTS.equals(mSource)) {
            WoopraTrackerUtils.trackEventScreenEvent("mobile_event_others");
        }
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        final Event event = mData.get(position);
        // A null entry leaves the holder untouched, so a recycled row keeps whatever it showed
        // before.
        if (event != null) {
            holder.setBackground(event);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which covers the time before addEvents and after
        // removeItems.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Because mData is the caller's list, clearing it also empties that list for its other
     * holders; the count drops to zero afterwards.
     */
    public void removeItems() {
        if (mData != null) {
            mData.clear();
            mData = null;
        }
    }

    /**
     * Each setter sets the visibility of both views, so a row shows the image or the label, never
     * both.
     */
    static class EventViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView label;

        public EventViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.event_icon);
            label = (TextView) itemView.findViewById(R.id.event_name);
        }

        void setImageBackground(String url) {
            // Picasso rejects an empty path; null just leaves the image empty.
            Picasso.with(image.getContext()).load(TextUtils.isEmpty(url) ? null : url).into(image);
            image.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
        }

        void setLabel(String name) {
            label.setText(name);
            image.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        }

        /**
         * A local resource thumb wins. In dev builds only, an empty URL shows the name instead.
         * Otherwise the URL is loaded, and an empty one leaves the image empty.
         */
        void setBackground(Event event) {
            // Local event image thumb
            int thumbId = event.getImageThumbId();
            // A positive id is taken as a drawable resource; zero or below falls back to the thumb
            // URL.
            if (thumbId > 0) {
                image.setImageResource(thumbId);
                image.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
            } else {
                String imageUrl = event.getImageThumb();
                // Outside dev builds an empty URL still goes to setImageBackground, which leaves
                // the image blank instead of showing the name.
                if (TextUtils.isEmpty(imageUrl) && NowLiveConstants.isDevBuild()) {
                    setLabel(event.getName());
                } else {
                    setImageBackground(imageUrl);
                }
            }
        }
    }
}
