/*
 * Turns a list of drawer items into RecyclerView rows that all share one layout, and forwards row
 * taps to a callbacks object set after construction. A row's position alone picks its background:
 * index 0 gets the user-account style, indices 1 and 2 the dark style, and every later index the
 * light style. Binding shows or hides the icon, the right-side text and the settings container for
 * each item. reloadUserItem writes a new item into slot 0 of the shared list and rebinds only that
 * row.
 */
package wip.android.nowlive.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wip.android.nowlive.R;
import wip.android.nowlive.ui.navDrawer.NavigationDrawerCallbacks;
import wip.android.nowlive.ui.navDrawer.NavigationDrawerFragment;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType. onCreateViewHolder ignores them, so here they only
     * choose the background, and they make RecyclerView keep holders of each type in separate
     * pools.
     */
    static final int VIEW_TYPE_USER_ACCOUNT = 0;
    static final int VIEW_TYPE_DARK_ITEM = 1;
    static final int VIEW_TYPE_LIGHT_ITEM = 2;

    /**
     * Position bounds for the background styles; the dark section is inclusive at both ends, so it
     * covers positions 1 and 2.
     */
    static final int USER_ITEM_INDEX = 0;
    static final int DARK_SECTION_START_INDEX = 1;
    static final int DARK_SECTION_END_INDEX = 2;

    /**
     * Kept by reference, not copied, so reloadUserItem writes into the caller's list.
     */
    private List<NavigationDrawerFragment.DrawerItem> mData;
    /**
     * Null until setNavigationDrawerCallbacks is called; taps are ignored while it is null.
     */
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;

    public NavigationDrawerAdapter(List<NavigationDrawerFragment.DrawerItem> data) {
        mData = data;
    }

    public NavigationDrawerCallbacks getNavigationDrawerCallbacks() {
        return mNavigationDrawerCallbacks;
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every view type inflates the same layout; only the background set in onBindViewHolder
        // tells the types apart.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.drawer_list_item, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.itemView.setClickable(true);
        // Bound once per holder. The item is looked up at click time from the holder's current
        // adapter position, so a recycled holder selects the item it now shows. Clicks do nothing
        // while no callbacks are set or while the position is unknown (-1).
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationDrawerCallbacks != null && viewHolder.getAdapterPosition() >= 0) {
                    // The adapter position indexes straight into mData, so the list and the
                    // adapter must not get out of step.
                    NavigationDrawerFragment.DrawerItem item = mData.get(viewHolder.getAdapterPosition());
                    mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(item);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        NavigationDrawerFragment.DrawerItem item = mData.get(position);
        viewHolder.textView.setText(item.getTitle());
        int iconResId = item.getIcon();
        // A resource id of 0 or less means no icon; GONE removes the icon's space from the row.
        if (iconResId > 0) {
            viewHolder.imageView.setImageResource(iconResId);
            viewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
        }
        // Each branch sets visibility both ways because a recycled holder keeps whatever state the
        // previous item left on it.
        if (item.hasRightSideText()) {
            viewHolder.textViewRight.setText(item.getRightSideText());
            viewHolder.textViewRight.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewRight.setVisibility(View.GONE);
        }
        // The user account item is the only one that reveals the settings container.
        if (item.getId() == NavigationDrawerFragment.DrawerItem.ID_USER_ACCOUNT) {
            viewHolder.settingsContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.settingsContainer.setVisibility(View.GONE);
        }
        // Reapplied on every bind for the same reason, since a holder can move between the user,
        // dark and light positions.
        viewHolder.itemView.setBackgroundResource(getBackgroundDrawable(position));
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty drawer.
        return mData != null ? mData.size() : 0;
    }

    /**
     * Goes through getItemViewType, so position 2 gives the dark background and position 3 the
     * light one.
     */
    private int getBackgroundDrawable(int position) {
        int viewType = getItemViewType(position);
        int background;
        switch (viewType) {
            case VIEW_TYPE_USER_ACCOUNT:
                background = R.drawable.drawer_background_user_item;
                break;
            case VIEW_TYPE_DARK_ITEM:
                background = R.drawable.drawer_dark_list_item_background;
                break;
            default:
                background = R.drawable.drawer_light_list_item_background;
        }
        return background;
    }

    @Override
    public int getItemViewType(int position) {
        // Light is the default. Position 0 becomes the user account, 1 and 2 dark, and any other,
        // for example 5, stays light. The choice ignores the item's id.
        int viewType = VIEW_TYPE_LIGHT_ITEM;
        if (position == USER_ITEM_INDEX) {
            viewType = VIEW_TYPE_USER_ACCOUNT;
        } else if (position >= DARK_SECTION_START_INDEX && position <= DARK_SECTION_END_INDEX) {
            viewType = VIEW_TYPE_DARK_ITEM;
        }
        return viewType;
    }

    /**
     * Looks up the child views once per inflated row so that binding does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public TextView textViewRight;
        public ImageView imageView;
        public View settingsContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            textViewRight = (TextView) itemView.findViewById(R.id.text_right);
            settingsContainer = itemView.findViewById(R.id.settings_container);
        }
    }

    /**
     * The list must already hold an element at index 0 and must support set. notifyItemChanged
     * limits the rebind to that single row.
     */
    public void reloadUserItem(NavigationDrawerFragment.DrawerItem item) {
        mData.set(USER_ITEM_INDEX, item);
        notifyItemChanged(USER_ITEM_INDEX);
    }
}
