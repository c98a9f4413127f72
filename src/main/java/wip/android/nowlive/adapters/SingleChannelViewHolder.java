/*
 * Holds one feed row for the player drawer: an icon loaded with Picasso, and a toggle image that
 * is hidden while the row is selected.
 */
package wip.android.nowlive.adapters;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import wip.android.nowlive.R;

public class SingleChannelViewHolder extends BasePlayerDrawerAdapter.BasePlayerDrawerViewHolder {

    ImageView mFeedIcon;
    ImageView mToggle;

    public SingleChannelViewHolder(View itemView) {
        super(itemView);
        mFeedIcon = (ImageView) itemView.findViewById(R.id.feed_icon);
        mToggle = (ImageView) itemView.findViewById(R.id.ic_toggle);
    }

    @Override
    public void setSelected(boolean isSelected) {
        itemView.setSelected(isSelected);
        // INVISIBLE, not GONE, keeps the toggle's space so the row does not shift when its
        // selection changes.
        int visibility = isSelected ? View.INVISIBLE : View.VISIBLE;
        mToggle.setVisibility(visibility);
    }

    public void setFeedIcon(String url) {
        // Picasso loads the icon asynchronously, and the URL is passed to it unchecked.
        Picasso.with(itemView.getContext()).load(url).into(mFeedIcon);
    }
}
