/*
 * Shows social posts in a RecyclerView. Each row shows either the post's image or its text, plus
 * an optional user icon, the user name and a share button that starts a share activity. Data
 * arrives only through addItems, which swaps in the whole list and redraws every row. The adapter
 * reports zero rows until addItems is first called.
 */
package wip.android.nowlive.adapters;

import android.content.Context;
import android.content.Intent;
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
import wip.android.nowlive.rest.model.SocialItem;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.util.ActivityIntentUtils;

public class SocialItemAdapter  extends RecyclerView.Adapter<SocialItemAdapter.SocialItemViewHolder> {

    /**
     * Null until addItems runs.
     */
    private List<SocialItem> mItems;

    /**
     * Replaces the list instead of appending to it, keeping the caller's reference;
     * notifyDataSetChanged rebinds every visible row.
     */
    public void addItems(List<SocialItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public SocialItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context is captured for the click listener, which uses it to build and
        // start the share intent.
        final Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.social_item, parent, false);
        final SocialItemViewHolder vh = new SocialItemViewHolder(view);
        // Only the share button is clickable. The item is read at click time from the holder's
        // current position, so a recycled holder shares what it now shows. A null item, or a tap
        // while the position is unknown (-1, e.g. right after addItems), sends nothing.
        vh.mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = vh.getAdapterPosition();
                final SocialItem item = position >= 0 ? mItems.get(position) : null;
                if (item != null) {
                    WoopraTrackerUtils.trackEventScreenEvent("mobile_event_social_opts");
                    Intent shareIntent = ActivityIntentUtils.getShareIntent(item, context);
                    // Sends the share event first, then launches the share intent through the
                    // captured context.
                    context.startActivity(shareIntent);
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SocialItemViewHolder holder, int position) {
        // A null entry skips setup, so the recycled row keeps its previous content.
        final SocialItem item = mItems.get(position);
        if (item != null) {
            holder.setup(item);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 before addItems or after it is given null.
        return mItems == null ? 0 : mItems.size();
    }

    static class SocialItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Cached from the row view for Picasso loads in setup.
         */
        Context mContext;
        ImageView mImageView;
        TextView mTextView;
        ImageView mUserIconView;
        TextView mUserNameView;
        View mBtnShare;

        public SocialItemViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            mImageView = (ImageView) itemView.findViewById(R.id.icon);
            mTextView = (TextView) itemView.findViewById(R.id.text);
            mUserIconView = (ImageView) itemView.findViewById(R.id.user_icon);
            mUserNameView = (TextView) itemView.findViewById(R.id.user_name);
            mBtnShare = itemView.findViewById(R.id.iv_share);
        }

        void setup(SocialItem item) {
            String imageUrl = item.getImageUrl();
            // The image wins over the text. With an empty or null image URL the text is shown;
            // otherwise the image loads and the text is hidden, even when the post has text.
            if (TextUtils.isEmpty(imageUrl)) {
                mTextView.setText(item.getText());
                mTextView.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
            } else {
                Picasso.with(mContext).load(imageUrl).into(mImageView);
                mTextView.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
            }
            String userIcon = item.getUserIcon();
            // An empty or null icon URL hides the user icon entirely. The name below is set on
            // every bind.
            if (!TextUtils.isEmpty(userIcon)) {
                mUserIconView.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(userIcon).into(mUserIconView);
            } else {
                mUserIconView.setVisibility(View.GONE);
            }
            mUserNameView.setText(item.getUserName());
        }
    }

}
