/*
 * Lays out events as one flat list: an optional featured row holding a horizontal list of featured
 * events, then a header and its events for each of the live, upcoming and past groups that has
 * any. mData must already hold the events in live, upcoming, past order. setupIndexes turns the
 * three group sizes into header positions. getItemViewType and getEventItem use those positions to
 * tell headers from events and to map rows back to mData. Tapping an event opens its details
 * screen.
 */
package wip.android.nowlive.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.data.Event;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.ui.events.EventDetailsActivity;
import wip.android.nowlive.ui.widget.SquareLayout;

/**
 * Recycler view adapter
 * display featured flag events & categorize events based on their status live, upcoming & past
 */
@Deprecated
public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Represent of featured events list
     */
    public static final int VIEW_TYPE_FEATURED = 0;

    /**
     * Categories TextView representing of (live|upcoming|past) events
     */
    public static final int VIEW_TYPE_CATEGORY = 1;

    public static final int VIEW_TYPE_REGULAR = 2;

    /**
     * Marks a row that is not present; no adapter position is -1, so it never matches.
     */
    private static final int SECTION_INDEX_INVALID = -1;

    private List<Event> mData;
    private List<Event> mFeaturedEvents;

    /**
     * Adapter positions of the featured row and the three headers, all filled by setupIndexes.
     */
    private int mFeaturedIndex = SECTION_INDEX_INVALID;
    private int mLiveSectionIndex = SECTION_INDEX_INVALID;
    private int mUpcomingSectionIndex = SECTION_INDEX_INVALID;
    private int mPastSectionIndex = SECTION_INDEX_INVALID;

    /**
     * number of category section + featured
     */
    private int mNonEventItemsCount;
    /**
     * Only read when an event view is created, so it affects only views made after it is set.
     */
    private int mOrientation = LinearLayout.VERTICAL;

    public EventListAdapter(List<Event> items, boolean showFeatured) {
        mData = items;

        if (showFeatured) {
            // Featured events are read from the database once, here. Without showFeatured the list
            // stays null and no featured row is added.
            mFeaturedEvents = DatabaseManager.getInstance().filterByFeaturedFlag(true);
        }
    }

    /**
     * Each header comes after every header and event before it. With featured, live 2, upcoming 3
     * and past 1, the featured row is at 0 and the live header at 1. The upcoming header is at 2 +
     * 2 = 4 and the past header at 3 + 2 + 3 = 8, giving 4 non-event rows. Calls add to the count
     * and indexes without resetting them, so before the first call every row counts as an event.
     */
    public void setupIndexes(int liveCount, int upcomingCount, int pastCount) {
        if (mFeaturedEvents != null && !mFeaturedEvents.isEmpty()) {
            mFeaturedIndex = 0;
            mNonEventItemsCount++;
        }
        if (liveCount > 0) {
            mLiveSectionIndex = mNonEventItemsCount;
            mNonEventItemsCount++;
        }
        if (upcomingCount > 0) {
            mUpcomingSectionIndex = mNonEventItemsCount + liveCount;
            mNonEventItemsCount++;
        }
        if (pastCount > 0) {
            mPastSectionIndex = mNonEventItemsCount + liveCount + upcomingCount;
            mNonEventItemsCount++;
        }
    }

    public void setEventLayoutOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        final Context context = parent.getContext();

        if (viewType == VIEW_TYPE_FEATURED) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.single_recycler_view, parent, false);
            // The featured list is handed over only when the holder is created, and binding leaves
            // it alone.
            vh = new FeaturedEventsViewHolder(view, mFeaturedEvents);
        } else if (viewType == VIEW_TYPE_CATEGORY) {
            // category view type
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.events_category, parent, false);
            // Headers are not clickable and get no click listener.
            view.setClickable(false);
            vh = new CategoryViewHolder(view);
        } else {
            // regular event
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.event_item, parent, false);
            ((SquareLayout)view).setOrientation(mOrientation);
            // The root of event_item is cast to SquareLayout above so the orientation can be
            // applied.
            vh = new EventViewHolder(view);

            final RecyclerView.ViewHolder holder = vh;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // The position is -1 while the data set changes; such taps are dropped.
                    Event event = position >= 0 ? getEventItem(position) : null;
                    if (event != null) {
                        Intent detailsIntent = EventDetailsActivity
                                .newIntent(event.getId(), context);
                        // Opening details from a details screen finishes that screen first, so the
                        // new one replaces it instead of stacking on top.
                        if (context instanceof EventDetailsActivity) {
                            ((EventDetailsActivity) context).finish();
                        }
                        context.startActivity(detailsIntent);
                    }
                }
            });
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeaturedEventsViewHolder) {
            // featured list is set up by its view holder
        } else if (holder instanceof CategoryViewHolder) {
            ((CategoryViewHolder)holder).categoryTitle.setText(getCategoryText(position));
        } else {
            // regular event
            Event event = getEventItem(position);
            if (event != null && holder instanceof EventViewHolder) {
                String imageUrl = event.getImageThumb();
                // Events with a thumbnail show the image; the others show their name as text.
                if (!TextUtils.isEmpty(imageUrl)) {
                    ((EventViewHolder)holder).setImageBackground(imageUrl);
                } else {
                    ((EventViewHolder)holder).setLabel(event.getName());
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are recognized only by their stored positions, so these must agree with the
        // order of mData.
        if (position == mFeaturedIndex) {
            // featured event list
            return VIEW_TYPE_FEATURED;
        } else if (position == mLiveSectionIndex || position == mPastSectionIndex
                || position == mUpcomingSectionIndex) {
            return VIEW_TYPE_CATEGORY;
        } else {
            return VIEW_TYPE_REGULAR;
        }
    }

    /**
     * @param adapterPosition index of item in adapter
     * @return Event item at position
     */
    private Event getEventItem(int adapterPosition) {
        int eventIndex;
        // An absent section has index -1, so its comparison fails and the next branch is tried.
        // With featured and live 2 only there are 2 non-event rows, and position 2 gives 2 - 2 =
        // 0.
        if (adapterPosition < mUpcomingSectionIndex) {
            // The offsets count headers not yet passed: the upcoming header and, when there is
            // one, the past header. With featured plus live 2, upcoming 3, past 1 there are 4
            // non-event rows. Position 2 gives 2 - 4 + 2 = 0, position 5 gives 5 - 4 + 1 = 2, and
            // position 9 gives 9 - 4 = 5. Without past events position 2 gives 2 - 3 + 1 = 0.
            eventIndex = adapterPosition - mNonEventItemsCount
                    + (mPastSectionIndex == SECTION_INDEX_INVALID ? 1 : 2);
        } else if (adapterPosition < mPastSectionIndex) {
            // upcoming items section
            eventIndex = adapterPosition - mNonEventItemsCount + 1;
        } else {
            // past items section
            eventIndex = adapterPosition - mNonEventItemsCount;
        }

        return mData.get(eventIndex);
    }

    @StringRes
    private int getCategoryText(int position) {
        // Any header that is neither live nor upcoming gets the past title.
        return (position == mLiveSectionIndex)
                ? R.string.txt_live_events
                : (position == mUpcomingSectionIndex)
                ? R.string.txt_upcoming_events
                : R.string.txt_previous_events;
    }

    @Override
    public int getItemCount() {
        int eventCount = (mData == null ? 0 : mData.size());
        // The featured row and headers count only after setupIndexes; in the example there, 6
        // events give 10 rows.
        return eventCount + mNonEventItemsCount;
    }

    static class FeaturedEventsViewHolder extends RecyclerView.ViewHolder {

        public FeaturedEventsViewHolder(View itemView, List<Event> featuredEvents) {
            super(itemView);

            Context context = itemView.getContext();
            RecyclerView eventsList = (RecyclerView) itemView.findViewById(R.id.recycler);
            // Inside the row, the featured events scroll horizontally in their own adapter, with a
            // minimum height taken from resources.
            eventsList.setMinimumHeight((int) context.getResources()
                    .getDimension(R.dimen.featured_events_min_height));
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            eventsList.setLayoutManager(layoutManager);
            FeaturedEventsAdapter adapter = new FeaturedEventsAdapter();
            adapter.addData(featuredEvents);
            eventsList.setAdapter(adapter);
        }
    }


    static class EventViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView label;

        public EventViewHolder(View itemView) {
            super(itemView);

            // Both views are looked up once, and binding picks which one is visible.
            image = (ImageView) itemView.findViewById(R.id.event_icon);
            label = (TextView) itemView.findViewById(R.id.event_name);
        }

        void setImageBackground(String url) {
            // Picasso loads the image into the view. Both visibilities are set on each bind
            // because holders are reused between rows with and without thumbnails.
            Picasso.with(image.getContext()).load(url).into(image);

            image.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
        }

        void setLabel(String name) {
            // The reverse of setImageBackground: the name shows and the image is hidden.
            label.setText(name);

            image.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryTitle;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryTitle = (TextView) itemView.findViewById(R.id.category_title);
        }
    }
}
