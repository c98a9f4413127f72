/*
 * Shows featured events as rows sized to a computed featured image size. Each row shows the
 * event's featured image, or in dev builds only the name on a coloured background when there is no
 * image URL. addData replaces the list after cleanUp clears the previous one. A tap is always
 * tracked, and it opens the details screen when the row still maps to an event.
 */
package wip.android.nowlive.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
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
import wip.android.nowlive.util.EventSizeComputer;
import wip.android.nowlive.util.NowLiveConstants;

public class FeaturedEventsAdapter extends RecyclerView.Adapter<FeaturedEventsAdapter.FeaturedEventViewHolder>{

    /**
     * The caller's list object; cleanUp clears it and then drops it.
     */
    private List<Event> mFeaturedEvents;

    @Override
    public FeaturedEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.featured_event, parent, false);
        final FeaturedEventViewHolder vh = new FeaturedEventViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is -1 while the data set changes; such taps open nothing.
                int position = vh.getAdapterPosition();
                Event event = position >= 0 ? mFeaturedEvents.get(position) : null;
                // Tracking happens before the null check, so a tap during a data change is still
                // counted.
                WoopraTrackerUtils.trackEvent("mobile_home_featured_event");
                if (event != null) {
                    Intent detailsIntent = EventDetailsActivity.newIntent(event.getId(), context);
                    context.startActivity(detailsIntent);
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(FeaturedEventViewHolder holder, int position) {
        // Entries go to setupView without a null check, and setupView reads the event at once, so
        // the list must not hold nulls.
        final Event event = mFeaturedEvents.get(position);
        holder.setupView(event);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which covers the time before addData.
        return mFeaturedEvents != null ? mFeaturedEvents.size() : 0;
    }

    /**
     * Empties the caller's list as well, because it is the same object.
     */
    public void cleanUp() {
        if (mFeaturedEvents != null) {
            mFeaturedEvents.clear();
            mFeaturedEvents = null;
        }
    }

    /**
     * cleanUp runs first, so the old list is emptied before the new one is shown;
     * notifyDataSetChanged then redraws all rows.
     */
    public void addData(List<Event> events) {
        cleanUp();
        mFeaturedEvents = events;
        notifyDataSetChanged();
    }

    static class FeaturedEventViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView eventName;
        ImageView imageBg;

        public FeaturedEventViewHolder(View itemView) {
            super(itemView);
            /**
             * Resize featured event to the computed featured image size, when one is available.
             */
            context = itemView.getContext();
            // When no size is available, the row keeps the size from its layout.
            Point size = EventSizeComputer.getFeaturedEventImageSize();
            if (size != null) {
                // The layout params exist here because the view was inflated against its parent
                // with attachToRoot false.
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = size.x;
                params.height = size.y;
                itemView.setLayoutParams(params);
            }
            eventName = (TextView) itemView.findViewById(R.id.event_name);
            imageBg = (ImageView) itemView.findViewById(R.id.image_bg);
        }

        void setupView(Event event) {
            String bgUrl = event.getImageFeatured();
            // Only dev builds show the name on a separator-coloured background when there is no
            // featured image. Other builds pass the URL to Picasso, and an empty one leaves the
            // image empty.
            if (TextUtils.isEmpty(bgUrl) && NowLiveConstants.isDevBuild()) {
                eventName.setText(event.getName());
                eventName.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(context.getResources().getColor(R.color.views_separator));

            } else {
                // The name is hidden in this branch, so only the image shows.
                setImageBackground(bgUrl);
                eventName.setVisibility(View.GONE);
            }
        }

        void setImageBackground(String url) {
            // Picasso rejects an empty path; null just leaves the image empty.
            Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url).into(imageBg);
        }
    }
}
